/*
 * Stand-in for the com.felhr.usbserial library, which no registry here serves (see README.md): a
 * serial port over the bulk endpoints of a USB data interface, with only the members UsbService
 * calls. Writes are bulk transfers; reads run on their own thread through a UsbRequest, one
 * packet of the IN endpoint at a time, and each packet goes to the callback.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public abstract class UsbSerialDevice implements UsbSerialInterface {
	protected static final int TIMEOUT = 1000;

	protected final UsbDeviceConnection mConnection;
	private final UsbInterface mDataInterface;
	private UsbEndpoint mInEndpoint;
	private UsbEndpoint mOutEndpoint;
	private UsbRequest mReadRequest;

	protected UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface) {
		mConnection = connection;
		mDataInterface = dataInterface;
		for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = dataInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					mInEndpoint = endpoint;
				else
					mOutEndpoint = endpoint;
			}
		}
	}

	/**
	 * Returns a port for the device's CDC data interface, or null when it has none.
	 */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
				return new CDCSerialDevice(connection, device.getInterface(i));
		}
		return null;
	}

	public abstract boolean open();

	public abstract void setBaudRate(int baudRate);

	public abstract void setDataBits(int dataBits);

	public abstract void setStopBits(int stopBits);

	public abstract void setParity(int parity);

	public abstract void setFlowControl(int flowControl);

	/**
	 * Claims the data interface; false when it lacks a bulk endpoint either way or can't be claimed.
	 */
	protected boolean claim() {
		return mInEndpoint != null && mOutEndpoint != null && mConnection.claimInterface(mDataInterface, true);
	}

	public void write(byte[] data) {
		mConnection.bulkTransfer(mOutEndpoint, data, data.length, TIMEOUT);
	}

	public void read(final UsbReadCallback callback) {
		final UsbRequest request = new UsbRequest();
		request.initialize(mConnection, mInEndpoint);
		mReadRequest = request;
		Thread thread = new Thread("usb-serial-read") {
			@Override
			public void run() {
				ByteBuffer buffer = ByteBuffer.allocate(mInEndpoint.getMaxPacketSize());
				// A request that can't be queued any more means the port was closed.
				while (request.queue(buffer, buffer.capacity())) {
					if (mConnection.requestWait() == request && buffer.position() > 0) {
						byte[] data = new byte[buffer.position()];
						buffer.flip();
						buffer.get(data);
						callback.onReceivedData(data);
					}
					buffer.clear();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		if (mReadRequest != null)
			mReadRequest.close();
		mConnection.releaseInterface(mDataInterface);
		mConnection.close();
	}
}
