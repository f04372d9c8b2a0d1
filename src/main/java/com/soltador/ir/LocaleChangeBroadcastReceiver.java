package com.soltador.ir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltador.ir.gcm.ServerRegistrationIntentService;

/**
 * Class handling locale change broadcasts
 */
public class LocaleChangeBroadcastReceiver extends BroadcastReceiver {

	/**
	 * This will be called once the locale has been changed. Will register with
	 * the server again so that messages will be received for the new locale.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The work is handed to the service under a wake lock, because a receiver's work ends when
		// onReceive returns.
		Intent registerIntent = new Intent(ServerRegistrationIntentService.ACTION_REGISTER);
		ServerRegistrationIntentService.runIntentInServiceWithWakeLock(
				context.getApplicationContext(),
				registerIntent);
	}

}
