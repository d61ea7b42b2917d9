/*
 * Stand-in for the com.felhr.usbserial library, which no registry here serves (see README.md):
 * the line settings and the read callback that UsbService uses. The constants are the codes of the
 * USB CDC line coding.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
	int DATA_BITS_8 = 8;
	int STOP_BITS_1 = 0;
	int PARITY_NONE = 0;
	int FLOW_CONTROL_OFF = 0;

	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}
}
