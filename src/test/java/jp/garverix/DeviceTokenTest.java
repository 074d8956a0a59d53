package jp.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.nifcloud.mbaas.core.NCMBInstallation;

import cpapi.PointServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {

	private static PointServer server;

	@BeforeClass
	public static void startPointServer() throws Exception {
		server = new PointServer(System.getProperty("cpapi.url"), "M001");
	}

	@AfterClass
	public static void stopPointServer() {
		server.stop();
	}

	@Test
	public void mainActivitySendsTheDeviceTokenOfTheKeptMember() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("netShopId", "M001").commit();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(NCMBInstallation.getCurrentInstallation().getDeviceToken(), server.deviceToken("M001"));
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
				.anyMatch(log -> log.msg.equals("onSendDeviceTokenListener isSuccess=true loopCount=0")));
	}

	@Test
	public void errorInAnyStatusIsAFailure() throws Exception {
		Method check = SendDeviceTokenAsyncTask.class.getDeclaredMethod("isResponseBodyTrue", String.class);
		check.setAccessible(true);
		SendDeviceTokenAsyncTask task = new SendDeviceTokenAsyncTask();
		assertEquals(true, check.invoke(task, "<Result><UpdStatus>ok</UpdStatus></Result>"));
		for (String tag : new String[] {"InsStatus", "UpdStatus", "Dummy"}) {
			assertEquals(false, check.invoke(task, "<Result><" + tag + ">error</" + tag + "></Result>"));
		}
	}

	@Test
	public void refusedTokenIsTriedFiveTimesMoreThenReportedAsFailure() throws Exception {
		SendDeviceTokenAsyncTask task = new SendDeviceTokenAsyncTask();
		String[] told = new String[1];
		task.setListener((isSuccess, loopCount) -> told[0] = isSuccess + " " + loopCount);
		Thread thread = new Thread(() -> task.doInBackground("M404", "token"));
		thread.start();
		// each interrupt cuts one of the 300 s waits between tries short
		while (thread.isAlive()) {
			thread.interrupt();
			thread.join(10);
		}
		assertEquals("false 5", told[0]);
		assertEquals(null, server.deviceToken("M404"));
	}
}
