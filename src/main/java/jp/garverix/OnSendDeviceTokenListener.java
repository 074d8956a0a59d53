/*
 * Callback for the outcome of a device-token send and the loop count it reached.
 */
package jp.garverix;

public interface OnSendDeviceTokenListener {

	void onSendDeviceTokenListener(boolean isSuccess, int loopCount);
}
