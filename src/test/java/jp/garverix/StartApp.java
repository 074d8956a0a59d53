/*
 * Drives one start of the app from Splash through MainActivity. It prints how the intent resolves,
 * the extras MainActivity received, the WebView's URL, the number of listed shops and the device
 * token stored for the member. Member id M001 is put in preferences before launch so that
 * MainActivity sends a token. The local point server is stopped in finally, even when a step
 * throws.
 */
package jp.garverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cpapi.PointServer;

/**
 * The start command of the README: starts the app under Robolectric from Splash, as the launcher
 * or a deep link given as -Dlink=garverix://open?url=… would, against the stand-in point service
 * with a kept member id, and prints what MainActivity then shows. Surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PointServer server = new PointServer(System.getProperty("cpapi.url"), "M001");
		try {
			Application app = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("netShopId", "M001").commit();
			String link = System.getProperty("link");
			// Without -Dlink a launcher intent is built; with it, a VIEW intent on that URI is
			// built, matching what the launcher or a link would send.
			Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.setPackage(app.getPackageName());
			System.out.println(intent.getAction() + " " + (link == null ? "" : link) + " opens " + app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

			Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
			// Lets Splash's delayed start run so that the MainActivity intent can be read back.
			ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(splash).getNextStartedActivity();
			// Set before MainActivity is built, so its token send runs inline and has finished
			// before the token is printed.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

			System.out.println("MainActivity started with:");
			for (String key : next.getExtras().keySet()) {
				System.out.println("  " + key + " = " + next.getExtras().get(key));
			}
			System.out.println("WebView loads: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
			ListView shopList = main.findViewById(R.id.shopList);
			// No adapter means showShops returned early, for lack of permission or location, and
			// that case is printed as 0.
			System.out.println("Shops listed: " + (shopList.getAdapter() == null ? 0 : shopList.getCount()));
			System.out.println("Device token that the point service holds for M001: " + server.deviceToken("M001"));
		} finally {
			server.stop();
		}
	}
}
