/*
 * Bound service that connects to a USB serial device and relays bytes both ways. onCreate
 * registers for permission, attach and detach broadcasts and looks for a device; once permission
 * arrives the device is opened and ConnectionThread sets up the port, after which incoming data is
 * posted to the client's Handler and write sends data out while connected. Outcomes are reported
 * as broadcasts carrying the ACTION_ strings. Clients bind, call getService on the binder, then
 * setHandler before data is expected.
 */
package org.nordevia.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class UsbService extends Service {

	public static final String ACTION_USB_READY = "org.nordevia.service.USB_READY";
	public static final String ACTION_USB_PERMISSION_GRANTED = "org.nordevia.service.USB_PERMISSION_GRANTED";
	public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "org.nordevia.service.USB_PERMISSION_NOT_GRANTED";
	public static final String ACTION_USB_NOT_SUPPORTED = "org.nordevia.service.USB_NOT_SUPPORTED";
	public static final String ACTION_USB_DISCONNECTED = "org.nordevia.service.USB_DISCONNECTED";
	public static final String ACTION_NO_USB = "org.nordevia.service.NO_USB";
	public static final String ACTION_USB_DEVICE_NOT_WORKING = "org.nordevia.service.ACTION_USB_DEVICE_NOT_WORKING";
	public static final String ACTION_CDC_DRIVER_NOT_WORKING = "org.nordevia.service.ACTION_CDC_DRIVER_NOT_WORKING";

	public static final String ACTION_USB_ATTACHED  = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

	/**
	 * The what field of messages sent to the handler; their obj is the received byte array.
	 */
	public static final int MESSAGE_FROM_SERIAL_PORT = 0;

	private static final String ACTION_USB_PERMISSION = "org.nordevia.service.USB_PERMISSION";
	/**
	 * Used with 8 data bits, one stop bit, no parity and no flow control, all set together in
	 * ConnectionThread.
	 */
	private static final int BAUD_RATE = 115200;

	/**
	 * Weak so the service does not keep the client's handler alive; data arriving with no handler
	 * set, or after it is collected, is dropped.
	 */
	private WeakReference<Handler> mHandlerRef;

	private UsbDevice mDevice;
	private UsbManager mUsbManager;
	private UsbSerialDevice mSerialPort;
	private UsbDeviceConnection mConnection;

	private Context mContext;

	private ServiceBinder mBinder = new ServiceBinder();

	/**
	 * Set only after the port opens on the connection thread and cleared on detach; write and
	 * onDestroy check it before touching mSerialPort.
	 */
	private boolean mSerialPortConnected = false;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;
		mSerialPortConnected = false;

		registerReceiver();

		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		findSerialPortDevice();
	}

	public void setHandler(final Handler handler) {
		mHandlerRef = new WeakReference<>(handler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUsbReceiver);
		if (mSerialPortConnected)
			mSerialPort.close();
	}

	public void write(byte[] data) {
		if (mSerialPortConnected && mSerialPort != null)
			mSerialPort.write(data);
	}

	private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] data) {

			if (mHandlerRef != null) {
				Handler handler = mHandlerRef.get();

				if (handler != null)
					handler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, data).sendToTarget();
			}
		}
	};

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(ACTION_USB_DETACHED);
		filter.addAction(ACTION_USB_ATTACHED);
		registerReceiver(mUsbReceiver, filter);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The permission reply arrives as the broadcast of the PendingIntent made in
			// requestUserPermission.
			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
				if (granted) {
					context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
					// Opening waits for this reply because openDevice needs granted permission;
					// the serial setup then moves to a separate thread.
					mConnection = mUsbManager.openDevice(mDevice);
					if (mConnection != null) {
						new ConnectionThread().start();
					}
				} else {
					context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
				}
			} else if (intent.getAction().equals(ACTION_USB_ATTACHED)) {
				// Skipped while a port is open, so a second device does not replace the working
				// one.
				if (!mSerialPortConnected)
					findSerialPortDevice();
			} else if (intent.getAction().equals(ACTION_USB_DETACHED)) {
				context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
				if (mSerialPortConnected) {
					mSerialPort.close();
				}

				// Cleared even when no port was open, so a later attach can search again.
				mSerialPortConnected = false;
			}
		}
	};

	private void findSerialPortDevice() {
		HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();

		if (!devices.isEmpty()) {
			// Takes whichever device the map yields first; with several attached, which one is
			// chosen is not fixed.
			mDevice = devices.values().iterator().next();
			Log.d("DEVICE", "vid: " + mDevice.getVendorId() + " pid: " + mDevice.getProductId());
			requestUserPermission();
		}
		else {
			sendBroadcast(new Intent(ACTION_NO_USB));
		}
	}

	private void requestUserPermission() {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		mUsbManager.requestPermission(mDevice, pendingIntent);
	}

	public class ServiceBinder extends Binder {
		public UsbService getService() {
			return UsbService.this;
		}
	}

	private class ConnectionThread extends Thread {
		@Override
		public void run() {
			if (mConnection == null || mDevice == null)
				return;

			// Returns null when the library has no driver for the device; that case closes the
			// connection and reports not supported.
			mSerialPort = UsbSerialDevice.createUsbSerialDevice(mDevice, mConnection);

			if (mSerialPort != null) {
				if (mSerialPort.open()) {
					mSerialPortConnected = true;
					mSerialPort.setBaudRate(BAUD_RATE);
					mSerialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
					mSerialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
					mSerialPort.setParity(UsbSerialInterface.PARITY_NONE);
					mSerialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

					mSerialPort.read(mCallback);

					mContext.sendBroadcast(new Intent(ACTION_USB_READY));

				} else {
					if (mSerialPort instanceof CDCSerialDevice) {
						mContext.sendBroadcast(new Intent(ACTION_CDC_DRIVER_NOT_WORKING));
					} else {
						mContext.sendBroadcast(new Intent(ACTION_USB_DEVICE_NOT_WORKING));
					}
				}
			} else {
				mConnection.close();
				mContext.sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
			}
		}
	}
}
