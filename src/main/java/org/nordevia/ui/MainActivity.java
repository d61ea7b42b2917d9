/*
 * Host activity that binds the USB service and swaps the main content between the connect prompt
 * and the tabbed pages, based on status broadcasts from that service. Fragments reach the service
 * through getUsbService, which stays null until the binding completes. The receiver and binding
 * set up in onCreate are released in onDestroy.
 */
package org.nordevia.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.nordevia.R;
import org.nordevia.service.UsbService;

public class MainActivity extends AppCompatActivity {
    private UsbService mUsbService;
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // USB_READY shows the tabs and USB_DISCONNECTED returns to the connect prompt.
            // Permission and support problems only show a toast, and NO_USB keeps the current
            // fragment.
            switch (intent.getAction()) {
                case UsbService.ACTION_USB_READY:
                    showFragment(TabsFragment.newInstance());
                    break;
                case UsbService.ACTION_USB_PERMISSION_NOT_GRANTED:
                    Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT).show();
                    break;
                case UsbService.ACTION_NO_USB:
                    break;
                case UsbService.ACTION_USB_DISCONNECTED:
                    showFragment(ConnectUSBFragment.newInstance());
                    break;
                case UsbService.ACTION_USB_NOT_SUPPORTED:
                    Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works because the service returns its ServiceBinder within this
            // process, which gives direct access to the service object.
            mUsbService = ((UsbService.ServiceBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUsbService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        registerReceiver();
        // BIND_AUTO_CREATE starts the service if needed; mUsbService is filled in later,
        // asynchronously, by the connection callback.
        bindService(new Intent(this, UsbService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        // Starts on the connect prompt until USB_READY arrives.
        showFragment(ConnectUSBFragment.newInstance());
    }

    @Override
    protected void onDestroy() {
        // Releases, in reverse, exactly what onCreate registered and bound.
        unregisterReceiver(mUsbReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void showFragment(Fragment fragment) {
        // Broadcasts can arrive after state has been saved, when commit would throw.
        // commitAllowingStateLoss accepts that the swap may be lost if the activity is later
        // restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContents, fragment).commitAllowingStateLoss();
    }

    public UsbService getUsbService() {
        return mUsbService;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbService.ACTION_USB_READY);
        filter.addAction(UsbService.ACTION_USB_PERMISSION_GRANTED);
        filter.addAction(UsbService.ACTION_NO_USB);
        filter.addAction(UsbService.ACTION_USB_DISCONNECTED);
        filter.addAction(UsbService.ACTION_USB_NOT_SUPPORTED);
        filter.addAction(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED);
        registerReceiver(mUsbReceiver, filter);
    }
}
