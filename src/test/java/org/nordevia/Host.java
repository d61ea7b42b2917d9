/*
 * The host's part, done as Android and the user do it, shared by Start and the tests: plugs a USB
 * device in, lets Android create UsbService and hand its binder to bindService, starts MainActivity
 * as the launcher does, answers the USB permission prompt and joins the stand-in board to the
 * connection that UsbService opened. Robolectric's main looper runs only when idled, so waitFor
 * idles it until the app's background threads have done their part.
 */
package org.nordevia;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.nordevia.service.UsbService;
import org.nordevia.ui.CLIFragment;
import org.nordevia.ui.MainActivity;
import org.nordevia.ui.TabsFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** Keeps the connection that UsbService opens, so that the board can be joined to it. */
    @Implements(UsbManager.class)
    public static class BoardUsbManager extends ShadowUsbManager {
        static UsbDeviceConnection sConnection;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            sConnection = super.openDevice(device);
            return sConnection;
        }
    }

    public final Application mApp = RuntimeEnvironment.getApplication();
    public MainActivity mActivity;
    public ServiceController<UsbService> mService;
    public Board mBoard;

    /** Plugs in a device with one interface of the given class and a bulk endpoint each way. */
    public void plug(int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", interfaceClass, 0, 0);
        // Robolectric's UsbRequest waits until the whole buffer is filled, so the IN endpoint
        // sends one byte a packet.
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0,
                "Board", "Flight controller", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) mApp.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
    }

    /** Starts the app as the launcher does; binding the service then creates it. */
    public void start() {
        mService = Robolectric.buildService(UsbService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, UsbService.class), mService.get().onBind(null));
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mService.create();
        idle();
    }

    /** The user's answer to the USB permission prompt. */
    public void answerPermission(boolean granted) {
        mApp.sendBroadcast(new Intent("org.nordevia.service.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    /** Plugs the board in, starts the app, grants USB permission and joins the board once the tabs show. */
    public void connect() {
        plug(UsbConstants.USB_CLASS_CDC_DATA);
        start();
        answerPermission(true);
        if (!waitForTabs())
            throw new AssertionError("The tabs did not show");
        mBoard = new Board(BoardUsbManager.sConnection);
        mBoard.start();
    }

    public boolean waitForTabs() {
        return waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return content() instanceof TabsFragment;
            }
        });
    }

    public Fragment content() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContents);
    }

    /** The tab page of the given class. */
    public <T extends Fragment> T page(Class<T> pageClass) {
        FragmentManager pages = content().getChildFragmentManager();
        for (Fragment page : pages.getFragments()) {
            if (pageClass.isInstance(page))
                return pageClass.cast(page);
        }
        return null;
    }

    /** The options menu as the window builds and prepares it. */
    public Menu menu() {
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    public TextView log() {
        return page(CLIFragment.class).getView().findViewById(R.id.text);
    }

    /** Types a line into the CLI page's command box and presses Done. */
    public void type(String line) {
        EditText command = page(CLIFragment.class).getView().findViewById(R.id.editText);
        command.setText(line);
        command.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Waits until the console log has grown past the given length and ends with the prompt. */
    public boolean waitForPrompt(final int logLength) {
        return waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return log().length() > logLength && log().getText().toString().endsWith("\r\n# ");
            }
        });
    }

    /** Idles the main looper until the condition holds; false after five seconds without. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return true;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
