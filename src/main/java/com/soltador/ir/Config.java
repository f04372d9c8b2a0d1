/*
 * Holds the data and push-server URLs, each overridable by a system property read at class load,
 * and the push sender id.
 */
package com.soltador.ir;

public class Config {
	public static final String DATA_BASE_URL = System.getProperty("ir.data.base.url", "http://api.irdata.example/app/company/");

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String GCM_SERVER_URL = System.getProperty("ir.gcm.server.url", "http://pushserver.example/push/api_1");
}
