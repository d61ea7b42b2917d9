/*
 * Placeholder page shown while no USB device is ready; it only inflates its layout. MainActivity
 * shows it at start and again after USB_DISCONNECTED.
 */
package org.nordevia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.nordevia.R;

public class ConnectUSBFragment extends Fragment {
    public static ConnectUSBFragment newInstance() {
        return new ConnectUSBFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_usb, container, false);
    }
}
