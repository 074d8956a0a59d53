/*
 * Shows the splash screen, then opens MainActivity and forwards the launch intent's extras.
 * onCreate records a push-notification open and takes url, coordinateId and itemId from a VIEW
 * intent's query, or url from a push extra. After 750 ms it starts MainActivity with these values
 * and runMasterDownload set to true, then finishes; onDestroy cancels that pending start.
 * splashViewCallback plays a bundled movie on a surface and, when playback completes, starts
 * MainActivity with the same extras.
 */
package jp.garverix;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.nifcloud.mbaas.core.NCMBPush;

public class Splash extends Activity {
	private static final String TAG = "Splash";
	private String itemId = null;
	private String coordinateId = null;
	private String webUrl = null;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// プッシュ通知開封でアプリが起動した場合に備えて初期化
		NCMBHelper.init(this);

		NCMBPush.trackAppOpened(getIntent());

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
		    Uri uri = intent.getData();

		    if (uri != null) {
		        webUrl = uri.getQueryParameter("url");
				coordinateId = uri.getQueryParameter("coordinateId");
				itemId = uri.getQueryParameter("itemId");
			}
    	}

		// A deep link's url query parameter takes precedence; the push extra url is read only when
		// the deep link gave none.
		if (webUrl == null) {
			// プッシュ通知からのイベント
			webUrl = intent.getStringExtra("url");
		}

		setContentView(R.layout.splash_image);

		handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Splash.this, MainActivity.class);
				// All original extras are copied first, so the explicit keys below overwrite any
				// that share a name.
				intent.putExtras(getIntent());

				intent.putExtra("webUrl", webUrl);
				intent.putExtra("itemId", itemId);
				intent.putExtra("coordinateId", coordinateId);
				intent.putExtra("runMasterDownload", true);

				Bundle bundle = intent.getExtras();
				try {
					// If there are no extras or a value is null, the NullPointerException ends the
					// logging loop and the activity still starts.
					for (String key: bundle.keySet()) {
						Object object = bundle.get(key);
						Log.d(TAG, String.format("postDelayed run intent %s %s (%s)", key, object.toString(), object.getClass().getName()));
					}
				} catch (NullPointerException e) {
					Log.d(TAG, "postDelayed run intent no data");
				}

				startActivity(intent);

				// スプラッシュ終了
				finish();

			}
		}, 750);

	}

	// 再生成や終了の後にメイン画面を開かない
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/*
	 *
	 * スプラッシュ画面のCallback
	 *
	 */
	private final SurfaceHolder.Callback splashViewCallback = new SurfaceHolder.Callback() {
		private MediaPlayer mp;

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.launch_movie);
			try {
				mp = new MediaPlayer();
				// Any exception while setting up or preparing the player is only printed, so no
				// completion listener is set and this path then does not start MainActivity.
				mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
				mp.setDataSource(Splash.this, uri);
                mp.setDisplay(surfaceHolder);
                mp.prepare();
				mp.start();
				
				// 終了Listener
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						// インテントのnewとstart
						Intent startIntent = new Intent(Splash.this, MainActivity.class);
						startIntent.putExtras(getIntent());
						startIntent.putExtra("webUrl", webUrl);
						startIntent.putExtra("itemId", itemId);
						startIntent.putExtra("coordinateId", coordinateId);
						startIntent.putExtra("runMasterDownload", true);
						startActivity(startIntent);
						// スプラッシュ終了
						Splash.this.finish();

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int arg1, int arg2, int arg3) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			if (null != mp) {
				// Releases the player when its surface goes away; setting mp to null makes a
				// second call do nothing.
				mp.release();
				mp = null;
			}

		}
	};
	
	// 戻るキーを無効にする
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Consuming only the down event of the back key is enough to ignore it during the splash;
		// all other keys and actions go to the default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			if(keyCode == KeyEvent.KEYCODE_BACK){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
