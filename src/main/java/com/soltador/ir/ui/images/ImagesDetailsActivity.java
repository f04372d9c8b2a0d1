/*
 * Shows ImagesDetailsFragment as the activity's whole content and passes it the launching intent's
 * extras as its arguments.
 */
package com.soltador.ir.ui.images;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ImagesDetailsActivity extends SherlockFragmentActivity {

    private static final String TAG = "ImagesDetailsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so the lookup finds it and no second copy is added on top.
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = new ImagesDetailsFragment();
            // Extras such as the category and position keys reach the fragment's onCreateView this
            // way.
            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, fragment, TAG);
            fragmentTransaction.commit();
        }
    }

}
