/*
 * Initialises the NCMB SDK with this app's application and client keys; MainActivity calls init
 * before it reads the installation.
 */
package jp.garverix;

import android.content.Context;

import com.nifcloud.mbaas.core.NCMB;

public class NCMBHelper {

	// NCMBのアプリケーションキーとクライアントキー
	private static final String APPLICATION_KEY = "APPLICATION_KEY_PLACEHOLDER";
	private static final String CLIENT_KEY = "CLIENT_KEY_PLACEHOLDER";

	public static void init(Context context) {
		NCMB.initialize(context, APPLICATION_KEY, CLIENT_KEY);
	}
}
