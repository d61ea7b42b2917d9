/*
 * Base for fragments that reach the USB service through their host and are told when their page
 * becomes active.
 */
package org.nordevia.ui;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import org.nordevia.service.UsbService;

public class BaseFragment extends Fragment {

    @Nullable
    protected UsbService getService() {
        // The cast requires a MainActivity host.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && activity.getUsbService() != null) {
            return activity.getUsbService();
        }
        return null;
    }

    public void onActiveStateChanged(boolean active) {

    }
}
