/*
 * Main screen: it sets up the NCMB helper, loads a page into the WebView when the launching intent
 * carries a URL, lists shops near the device, then sends the device token in the background. The
 * shop list depends on location permission: without it, showShops requests permission and returns,
 * and onRequestPermissionsResult calls showShops again after a grant.
 */
package jp.garverix;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.nifcloud.mbaas.core.NCMBInstallation;

import jp.garverix.db.DatabaseOpenHelper;

public class MainActivity extends Activity implements OnSendDeviceTokenListener {
	private static final String TAG = "MainActivity";

	// 店舗一覧キャッシュのブランドID
	private static final int BRAND_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		NCMBHelper.init(this);

		setContentView(R.layout.activity_main);

		// The extra is optional; without it the WebView loads nothing.
		String webUrl = getIntent().getStringExtra("webUrl");
		if (webUrl != null) {
			WebView webView = findViewById(R.id.webView);
			// A plain WebViewClient keeps link navigation inside this WebView instead of opening
			// an external browser.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(webUrl);
		}

		showShops();
		sendDeviceToken();
	}

	// 端末の最終位置から近い順に店舗を表示
	private void showShops() {
		SQLiteDatabase db = DatabaseOpenHelper.getInstance(this).getWritableDatabase();
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Android 12以降は詳細な位置情報をおおよその位置情報と一緒に求める
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
			// The shop list is not built here; it is built in onRequestPermissionsResult once
			// access is granted.
			return;
		}
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The GPS fix is tried first and the network fix is the fallback; if neither is cached, no
		// adapter is set and the list stays empty.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			return;
		}
		List<String> rows = new ArrayList<String>();
		for (Shop shop : ShopListFactory.get(BRAND_ID, location, db)) {
			// Each row fills the shop_row string resource with the shop ID and its distance from
			// the same location used to fetch the list.
			rows.add(getString(R.string.shop_row, shop.getShopId(), shop.distanceFrom(location)));
		}
		ListView shopList = findViewById(R.id.shopList);
		shopList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first entry is checked, which is fine location by request order; an empty
		// array, as from a cancelled dialog, shows nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			showShops();
		}
	}

	// 会員登録済みならデバイストークンを送信
	private void sendDeviceToken() {
		// A stored netShopId marks a registered member; with no ID or no device token, nothing is
		// sent.
		String netShopId = PreferenceManager.getDefaultSharedPreferences(this).getString("netShopId", null);
		String deviceToken = NCMBInstallation.getCurrentInstallation().getDeviceToken();
		if (netShopId != null && deviceToken != null) {
			SendDeviceTokenAsyncTask task = new SendDeviceTokenAsyncTask();
			task.setListener(this);
			// The task takes the member ID, the token, then the "start" string, in that order.
			task.execute(netShopId, deviceToken, "start");
		}
	}

	@Override
	public void onSendDeviceTokenListener(boolean isSuccess, int loopCount) {
		// The outcome and the loop count reported by the task are only logged.
		Log.i(TAG, "onSendDeviceTokenListener isSuccess=" + isSuccess + " loopCount=" + loopCount);
	}
}
