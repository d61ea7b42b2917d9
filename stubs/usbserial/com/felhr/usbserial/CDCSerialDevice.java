/*
 * Stand-in for the com.felhr.usbserial library, which no registry here serves (see README.md): a
 * USB CDC ACM port. Opening claims the data interface, raises DTR and RTS and sends the line
 * coding; each line setting sends it again with the class request SET_LINE_CODING.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class CDCSerialDevice extends UsbSerialDevice {
	/** Host to device, class request, to an interface. */
	private static final int REQUEST_TYPE = 0x21;
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	private static final int DTR_AND_RTS = 0x03;

	/** Baud rate (4 bytes, little endian), stop bits, parity, data bits: 9600 8N1 at first. */
	private final byte[] mLineCoding = {(byte) 0x80, 0x25, 0, 0, STOP_BITS_1, PARITY_NONE, DATA_BITS_8};

	CDCSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface) {
		super(connection, dataInterface);
	}

	@Override
	public boolean open() {
		if (!claim())
			return false;
		control(SET_CONTROL_LINE_STATE, DTR_AND_RTS, null);
		control(SET_LINE_CODING, 0, mLineCoding);
		return true;
	}

	@Override
	public void setBaudRate(int baudRate) {
		for (int i = 0; i < 4; i++)
			mLineCoding[i] = (byte) (baudRate >> (8 * i));
		control(SET_LINE_CODING, 0, mLineCoding);
	}

	@Override
	public void setDataBits(int dataBits) {
		setLineCoding(6, dataBits);
	}

	@Override
	public void setStopBits(int stopBits) {
		setLineCoding(4, stopBits);
	}

	@Override
	public void setParity(int parity) {
		setLineCoding(5, parity);
	}

	/**
	 * CDC ACM has no flow control request: off, the only mode used, needs nothing sent.
	 */
	@Override
	public void setFlowControl(int flowControl) {
	}

	private void setLineCoding(int index, int value) {
		mLineCoding[index] = (byte) value;
		control(SET_LINE_CODING, 0, mLineCoding);
	}

	/**
	 * Requests go to interface 0, the communication interface that comes first in a CDC ACM device.
	 */
	private void control(int request, int value, byte[] data) {
		mConnection.controlTransfer(REQUEST_TYPE, request, value, 0, data, data == null ? 0 : data.length, TIMEOUT);
	}
}
