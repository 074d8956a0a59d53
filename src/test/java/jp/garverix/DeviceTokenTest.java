/*
 * Tests the device-token send against a local PointServer that knows only member M001. With a kept
 * netShopId, MainActivity stores the installation's token on the server and logs success at loop
 * count 0. isResponseBodyTrue passes "ok" in UpdStatus and fails "error" in InsStatus, UpdStatus
 * or an unknown tag. A refused token is reported to the listener exactly once.
 */
package jp.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		// Started once for the whole class; the cpapi.url system property gives the base URL, and
		// the server's port is taken from it.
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
		// Runs AsyncTask work on the calling thread, so the send has finished by the time setup
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(NCMBInstallation.getCurrentInstallation().getDeviceToken(), server.deviceToken("M001"));
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
				.anyMatch(log -> log.msg.equals("onSendDeviceTokenListener isSuccess=true loopCount=0")));
	}

	@Test
	public void errorInAnyStatusIsAFailure() throws Exception {
		// isResponseBodyTrue is private, so the test reaches it by reflection.
		Method check = SendDeviceTokenAsyncTask.class.getDeclaredMethod("isResponseBodyTrue", String.class);
		check.setAccessible(true);
		SendDeviceTokenAsyncTask task = new SendDeviceTokenAsyncTask();
		assertEquals(true, check.invoke(task, "<Result><UpdStatus>ok</UpdStatus></Result>"));
		for (String tag : new String[] {"InsStatus", "UpdStatus", "Dummy"}) {
			assertEquals(false, check.invoke(task, "<Result><" + tag + ">error</" + tag + "></Result>"));
		}
	}

	@Test
	public void refusedTokenIsReportedOnceWhenTheTriesEndOrTheWaitIsCancelled() throws Exception {
		List<String> told = new ArrayList<String>();
		OnSendDeviceTokenListener tell = (isSuccess, loopCount) -> told.add(isSuccess + " " + loopCount);
		SendDeviceTokenAsyncTask last = new SendDeviceTokenAsyncTask();
		last.setListener(tell);
		// With loopCount preset to 5, the refusal is reported once and carries that count, as
		// "false 5".
		last.loopCount = 5;
		last.doInBackground("M404", "token");
		assertEquals(Arrays.asList("false 5"), told);

		told.clear();
		SendDeviceTokenAsyncTask cancelled = new SendDeviceTokenAsyncTask();
		cancelled.setListener(tell);
		// The interrupt cancels the wait between tries, so the task reports once with "false 1"
		// and the thread ends within the 10 s join.
		Thread thread = new Thread(() -> cancelled.doInBackground("M404", "token"));
		thread.start();
		thread.interrupt();
		thread.join(10 * 1000);
		assertFalse(thread.isAlive());
		assertEquals(Arrays.asList("false 1"), told);
		// M404 is unknown to the server, so no token was stored for it.
		assertEquals(null, server.deviceToken("M404"));
	}
}
