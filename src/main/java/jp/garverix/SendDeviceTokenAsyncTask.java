/*
 * Sends the device token to the point service's updMember endpoint on a background thread and
 * reports the outcome to one listener. doInBackground builds the signed URL through ServerUtils,
 * runs a GET, and judges success from status tags in the XML reply. On failure it calls retry,
 * which sleeps and then calls doInBackground again recursively, so loopCount, isSuccess and params
 * are shared across attempts. Only the attempt that does not hand off to a retry notifies the
 * listener, so each execution reports once.
 */
package jp.garverix;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendDeviceTokenAsyncTask extends AsyncTask<String, Void, Void> {
	
	String TAG = "SendDeviceTokenAsyncTask";
	
	public OnSendDeviceTokenListener listener;
	
	public void setListener(OnSendDeviceTokenListener listener) {
		this.listener = listener;
	}
	
	// CPアプリ登録リクエスト
	String[] params;
	/**
	 * Counts the retries made so far across the recursive attempts and is passed to the listener,
	 * so 0 means the first try decided the result.
	 */
	int loopCount = 0;
    boolean isSuccess = false;
	
	@Override
	protected Void doInBackground(String... params) {
		
		// params[0] is the member id and params[1] the token; an optional params[2] is used only
		// in the log line written after a success.
		String netShopId = params[0];
		String deviceToken = params[1];
		
		// updMember
		String uri = ServerUtils.updMember(netShopId, deviceToken);
		if(uri!=null){
			Log.i(TAG+" CPAPI-updMember",uri);
		}else{
			Log.i(TAG+" CPAPI-updMember","null");
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.protocol.cookie-policy",
									CookiePolicy.BROWSER_COMPATIBILITY);
		// The connect timeout is 5 s and the read timeout is 60 s.
		httpClient.getParams().setParameter("http.connection.timeout", 5 * 1000);
		httpClient.getParams().setParameter("http.socket.timeout", 60 * 1000);
	
		HttpResponse response = null;
		try {
			HttpGet httpGet = new HttpGet(uri);
			response = httpClient.execute(httpGet);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(byteArrayOutputStream);
			String responseString = new String(byteArrayOutputStream.toByteArray(),"UTF-8");
			Log.d(TAG, "response="+responseString);
	
			// 成功チェック
			isSuccess = isResponseBodyTrue(responseString);
		} catch (Exception e) {
			// Any failure, from a network error to a missing body, is treated like an error status
			// and leads to a retry.
			Log.e(TAG, e.getMessage(), e);
			isSuccess = false;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		if (!isSuccess) {
			this.params = params;
			// A true result means a nested attempt has already notified the listener, so this
			// level must not notify again.
			if (retry()) {
				// 再送した側で結果を通知済み
				return null;
			}
		}else if(params.length>2){
			//端末情報をログ保存
			Date sendDate = new Date();
			String msg = "netShopID = " +  netShopId +"\nsend Time = " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(sendDate) + "\ndevice Token = " + deviceToken+ "\nsend Pattern = " + params[2] + ", CP" ;
		    Log.d("sendDeviceTokenStatus",msg);
		}
	    
		if (listener != null) {
			listener.onSendDeviceTokenListener(isSuccess, loopCount);
		}

		return null;
	}
	
	/**
	 * A reply fails only when InsStatus, UpdStatus or Dummy holds the text error; a missing tag
	 * yields an empty string and counts as success.
	 */
	private boolean isResponseBodyTrue(String responseBody) {
		
		// insStatus
		if(ServerUtils.searchXmlTag(responseBody,"InsStatus").equals("error")){
			Log.i(TAG,"Cross Point error.");
			return false;
		}
		// updStatus
		if(ServerUtils.searchXmlTag(responseBody,"UpdStatus").equals("error")){
			return false;
		}
		// Dummyステータス
		return !ServerUtils.searchXmlTag(responseBody,"Dummy").equals("error");

	}
	
	/**
	 * Allows up to 5 extra attempts, each after a 300 s sleep. Once loopCount reaches 5, the next
	 * failure returns false and the listener gets false with loopCount 5. An interrupt also
	 * returns false after restoring the thread's interrupt flag.
	 */
	private boolean retry() {
		
		int maxCount = 5;
		if (loopCount < maxCount) {
			loopCount++;
			try { 
				Thread.sleep(300 * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			doInBackground(params);
			return true;
		}
		return false;
	}
}
