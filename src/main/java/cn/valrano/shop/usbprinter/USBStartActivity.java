/*
 * Short-lived activity that keeps the screen on, starts USBPrintService on every resume and then
 * finishes. When it was opened by a system USB attach intent, it first forwards the attached
 * device to the app in its own broadcast.
 */
package cn.valrano.shop.usbprinter;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;

import cn.valrano.shop.R;

public class USBStartActivity extends Activity {
	/**
	 * 广播
	 */
	public static final String ACTION_USB_DEVICE_ATTACHED = "com.example.ACTION_USB_DEVICE_ATTACHED";
	final String TAG = "USBStartActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start);
		// 设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service is started on every resume, whether or not the intent is a USB attach.
		startService(new Intent(this, USBPrintService.class));
		Intent usbIntent = this.getIntent();
		Log.w(TAG, "USBStartActivity");
		if (usbIntent != null
				&& UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(usbIntent
						.getAction())) {
			Log.w(TAG, "ACTION_USB_DEVICE_ATTACHED");
			Parcelable device = usbIntent
					.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			final Intent usbBroadcast = new Intent(ACTION_USB_DEVICE_ATTACHED);
			// The device extra is passed on as received; if the system intent lacked it, receivers
			// get null.
			usbBroadcast.putExtra(UsbManager.EXTRA_DEVICE, device);
			sendBroadcast(usbBroadcast);
		}
		// Finishes in every case, so the activity never stays on screen after one resume.
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
