package jp.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.nifcloud.mbaas.core.NCMBPush;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/** Starts Splash with the intent and returns the intent it opens MainActivity with. */
	static Intent launch(Intent intent) {
		return opened(Robolectric.buildActivity(Splash.class, intent).setup().get());
	}

	static Intent opened(Splash splash) {
		// Nothing has been started before the looper advances, so the hand-over to MainActivity is
		// delayed, not immediate.
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Advances the paused main looper by 750 ms, which is enough for the delayed start to run.
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void launchOpensMainActivityAfterSplashWithExtras() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("from", "launcher");
		Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
		assertEquals(splash.getColor(R.color.splash_background),
				((ColorDrawable) shadowOf(splash).getContentView().getBackground()).getColor());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is consumed while the splash shows and does not finish it.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(splash.isFinishing());

		Intent next = opened(splash);
		assertEquals("launcher", next.getStringExtra("from"));
		// webUrl is present but null for a plain launch, and MainActivity's null check skips
		// loading it.
		assertTrue(next.getBooleanExtra("runMasterDownload", false));
		assertTrue(next.hasExtra("webUrl"));
		assertNull(next.getStringExtra("webUrl"));
	}

	@Test
	public void deepLinkReachesSplashAndMainActivityLoadsItsUrl() {
		Intent view = new Intent(Intent.ACTION_VIEW,
				Uri.parse("garverix://open?url=https%3A%2F%2Fshop.example%2Fitem%2F5&itemId=5&coordinateId=7"));
		// setPackage limits resolution to this app, so the check shows that Splash's intent filter
		// takes the link.
		view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Splash.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);

		Intent next = launch(view);
		assertEquals("5", next.getStringExtra("itemId"));
		assertEquals("7", next.getStringExtra("coordinateId"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		WebView webView = main.findViewById(R.id.webView);
		assertEquals("https://shop.example/item/5", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pushOpenIsTrackedAndItsUrlPassedOn() {
		Intent push = new Intent().putExtra("url", "https://shop.example/news")
				.putExtra(NCMBPush.PUSH_ID, "push-1");
		Intent next = launch(push);
		assertEquals("https://shop.example/news", next.getStringExtra("webUrl"));
		assertTrue(ShadowLog.getLogsForTag("NCMBPush").stream()
				.anyMatch(log -> log.msg.equals("trackAppOpened push-1")));
	}
}
