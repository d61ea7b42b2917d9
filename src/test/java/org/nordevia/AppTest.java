/*
 * One test a job of the app, run through its own classes as the app joins them: MainActivity,
 * UsbService, the usbserial replacement and Robolectric's USB shadows, with the stand-in board
 * answering. Host does the host's part.
 */
package org.nordevia;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordevia.domain.SettingsAdapter;
import org.nordevia.ui.CLIFragment;
import org.nordevia.ui.ConnectUSBFragment;
import org.nordevia.ui.SettingsFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs each test with BoardUsbManager in place of the UsbManager shadow, so the
 * connection that UsbService opens is kept for Host.connect to hand to the board.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.BoardUsbManager.class)
public class AppTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from its own Host with
     * no activity, service or board yet.
     */
    private final Host mHost = new Host();

    @Test
    public void launchWithNoBoardKeepsTheConnectPage() {
        // Nothing is plugged in here, so there is no permission prompt to answer, yet the service
        // is still bound and the connect page stays shown.
        mHost.start();
        assertTrue(mHost.content() instanceof ConnectUSBFragment);
        assertNotNull(mHost.mActivity.getUsbService());
    }

    @Test
    public void grantShowsTheTabsAndTheBoardsPlugsAreFollowed() {
        // connect returns only after the tabs showed and the board thread is running, so log()
        // already finds the CLI page.
        mHost.connect();
        assertNotNull(mHost.log());
        // The detach broadcast goes through the app's receiver, and idle runs what it posts to the
        // main looper before content() is checked.
        mHost.mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        mHost.idle();
        assertTrue(mHost.content() instanceof ConnectUSBFragment);
        // Plugged in again: the system's attach broadcast starts the lookup.
        mHost.mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // The attach leads to a new permission request, and answering yes must bring the tabs back
        // within waitFor's five seconds.
        mHost.answerPermission(true);
        assertTrue(mHost.waitForTabs());
    }

    @Test
    public void destroyingTheServiceClosesTheOpenPort() throws InterruptedException {
        mHost.connect();
        // Waiting for the first prompt means the port is open and its read thread is running
        // before the service is torn down.
        assertTrue(mHost.waitForPrompt(0));
        // destroy runs UsbService.onDestroy, which must close the port; the board's read then ends
        // by end of stream or IOException and its run loop returns.
        mHost.mService.destroy();
        // The board stops once the app's side of the connection is released.
        mHost.mBoard.join(5000);
        // join waits at most five seconds, so a board still reading afterwards fails here instead
        // of hanging the test.
        assertFalse(mHost.mBoard.isAlive());
    }

    @Test
    public void refusedPermissionIsToasted() {
        // A CDC data interface is plugged in, so the only reason left for staying on the connect
        // page is the refused permission.
        mHost.plug(UsbConstants.USB_CLASS_CDC_DATA);
        mHost.start();
        mHost.answerPermission(false);
        assertEquals("USB Permission not granted", ShadowToast.getTextOfLatestToast());
        assertTrue(mHost.content() instanceof ConnectUSBFragment);
    }

    @Test
    public void deviceWithoutCdcDataInterfaceIsToastedAsNotSupported() {
        // A vendor-specific interface gives createUsbSerialDevice no CDC data interface, so it
        // returns null and the app must toast instead of opening a port.
        mHost.plug(UsbConstants.USB_CLASS_VENDOR_SPEC);
        mHost.start();
        mHost.answerPermission(true);
        // The toast can come from work done after the grant, so the text is polled with the looper
        // idled rather than read once.
        assertTrue(mHost.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "USB device not supported".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    @Test
    public void consoleSendsTypedLinesAndShowsTheAnswers() {
        mHost.connect();
        assertTrue(mHost.waitForPrompt(0));
        assertTrue(mHost.log().getText().toString().contains("Entering CLI mode"));
        // The empty line must reach the board as nothing, since the received list checked below
        // holds only "#" and "get".
        mHost.type("");
        // The length before "get" lets waitForPrompt tell the new prompt apart from the one
        // already at the end of the log.
        int length = mHost.log().length();
        mHost.type("get");
        assertTrue(mHost.waitForPrompt(length));
        // The expected text is the echo, then each setting's line and its Allowed line, the
        // entries split by blank lines, then "\r\n# " after the last entry's "\r\n".
        assertTrue(mHost.log().getText().toString().endsWith("get\r\np_roll = 40\r\nAllowed range: 0 - 200\r\n\r\n"
                + "max_throttle = 1850\r\nAllowed range: 1000 - 2000\r\n\r\nbeeper = ON\r\nAllowed values: OFF, ON\r\n\r\n"
                + "gyro_lpf = 98HZ\r\nAllowed values: OFF, 188HZ, 98HZ, 42HZ\r\n\r\n# "));
        // "#" is the line the app sends on connecting, which the board answers with "Entering CLI
        // mode".
        assertEquals(Arrays.asList("#", "get"), mHost.mBoard.mReceived);
        ScrollView scroll = mHost.page(CLIFragment.class).getView().findViewById(R.id.scrollView);
        // The log must be scrolled to its end: scrollY equals the text's height less the visible
        // height of the scroll view.
        assertEquals(mHost.log().getHeight() - scroll.getHeight(), scroll.getScrollY());
    }

    @Test
    public void clearLeavesThePrompt() {
        mHost.connect();
        assertTrue(mHost.waitForPrompt(0));
        shadowOf(mHost.mActivity).clickMenuItem(R.id.item_clear);
        // Clear empties the log but keeps the prompt, so the next typed line still follows "# ".
        assertEquals("# ", mHost.log().getText().toString());
    }

    @Test
    public void saveToFileShowsOnceStorageIsGrantedAndWritesTheLog() throws IOException {
        mHost.connect();
        assertTrue(mHost.waitForPrompt(0));
        // The save item stays hidden until storage permission is granted; the activity has asked
        // for it by now, and that request is read back below.
        assertFalse(mHost.menu().findItem(R.id.item_save_to_file).isVisible());
        ShadowActivity.PermissionsRequest request = shadowOf(mHost.mActivity).getLastRequestedPermission();
        shadowOf(mHost.mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow first and then feeding the result back is what the activity sees
        // when the user accepts the dialog.
        mHost.mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(mHost.menu().findItem(R.id.item_save_to_file).isVisible());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        saveLog();
        // With storage unmounted the save must fail with a toast naming the file, which starts
        // with "BFL_".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't save file BFL_"));
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        // listFiles gives null when the directory doesn't exist, which counts as no files written.
        assertEquals(0, files == null ? 0 : files.length);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveLog();
        files = Environment.getExternalStorageDirectory().listFiles();
        assertEquals(1, files.length);
        // Only the form "BFL_<part>_<part>.TXT" is checked, since the parts are made when saving.
        assertTrue(files[0].getName().matches("BFL_.+_.+\\.TXT"));
        // The file holds exactly the log text shown, and the toast gives its absolute path.
        assertEquals(mHost.log().getText().toString(), new String(Files.readAllBytes(files[0].toPath())));
        assertEquals("Saved to " + files[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    private void saveLog() {
        shadowOf(mHost.mActivity).clickMenuItem(R.id.item_save_to_file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper, so the toast and the file exist
        // when the caller checks them.
        mHost.idle();
    }

    @Test
    public void selectingSettingsListsTheBoardsItems() {
        RecyclerView list = openSettings();
        // Row 1 is max_throttle; a range setting shows its name and range in one label and its
        // value in the edit box.
        assertEquals("max_throttle\nRange: 1000 - 2000", ((TextView) row(list, 1).findViewById(R.id.name)).getText().toString());
        assertEquals("1850", ((EditText) row(list, 1).findViewById(R.id.editText)).getText().toString());
        // gyro_lpf has allowed values and no range, so row 3 shows a spinner with all four values
        // and the current one selected.
        Spinner spinner = row(list, 3).findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("98HZ", spinner.getSelectedItem());
        assertEquals(4, spinner.getCount());
    }

    @Test
    public void editClampsNumbersPicksValuesAndShowsSave() {
        RecyclerView list = openSettings();
        // Save stays hidden until a setting differs from the value the board gave.
        assertFalse(mHost.menu().findItem(R.id.item_save).isVisible());
        EditText throttle = row(list, 1).findViewById(R.id.editText);
        throttle.setText("5000");
        // 5000 is above the range end, so Done clamps it to 2000.
        throttle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("2000", throttle.getText().toString());
        throttle.setText("abc");
        throttle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Text that isn't a number leaves the last good value, here 2000.
        assertEquals("2000", throttle.getText().toString());
        throttle.requestFocus();
        throttle.setText("5");
        throttle.clearFocus();
        // Losing focus applies the value as Done does: 5 is below the range start and becomes
        // 1000.
        assertEquals("1000", throttle.getText().toString());
        // Blue marks the name of a setting whose value now differs from the board's 1850.
        assertEquals(Color.BLUE, ((TextView) row(list, 1).findViewById(R.id.name)).getCurrentTextColor());
        ((Spinner) row(list, 2).findViewById(R.id.spinner)).setSelection(0);
        // Idling lets the spinner's selection listener run, which sets beeper to index 0, "OFF".
        mHost.idle();
        assertEquals("OFF", ((SettingsAdapter) list.getAdapter()).getItems().get(2).getValue());
        assertTrue(mHost.menu().findItem(R.id.item_save).isVisible());
    }

    @Test
    public void searchKeepsTheMatchingRows() {
        RecyclerView list = openSettings();
        SearchView search = mHost.page(SettingsFragment.class).getView().findViewById(R.id.search);
        search.setQuery("THROTTLE", false);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("", false);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void saveSendsOneSetForEachChangeThenSave() {
        RecyclerView list = openSettings();
        // Nothing changed yet: nothing is sent.
        shadowOf(mHost.mActivity).clickMenuItem(R.id.item_save);
        // With no change made, this save must send nothing, as the received list checked below
        // shows.
        mHost.idle();
        EditText throttle = row(list, 1).findViewById(R.id.editText);
        throttle.setText("1500");
        throttle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((Spinner) row(list, 2).findViewById(R.id.spinner)).setSelection(0);
        mHost.idle();
        shadowOf(mHost.mActivity).clickMenuItem(R.id.item_save);
        // The board records each line before it answers, so once saved it has received them all.
        assertTrue(mHost.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "OFF".equals(mHost.mBoard.mSaved.get("beeper"));
            }
        }));
        // The set lines follow the rows' order, max_throttle before beeper, and save comes last.
        assertEquals(Arrays.asList("#", "get", "set max_throttle = 1500", "set beeper = OFF", "save"), mHost.mBoard.mReceived);
        assertEquals("1500", mHost.mBoard.mSaved.get("max_throttle"));
        // After a save the items no longer count as changed, so the save item hides again.
        assertFalse(mHost.menu().findItem(R.id.item_save).isVisible());
    }

    @Test
    public void consoleGetsTheBoardsOutputAgainAfterTheSettingsTab() {
        openSettings();
        // Tab 0 is the console; the board answers "status" with Unknown command and a prompt,
        // which the console must still show.
        tabs().getTabAt(0).select();
        int length = mHost.log().length();
        mHost.type("status");
        assertTrue(mHost.waitForPrompt(length));
    }

    /** Connects, selects the Settings tab and waits until the board's four settings are listed. */
    private RecyclerView openSettings() {
        mHost.connect();
        assertTrue(mHost.waitForPrompt(0));
        tabs().getTabAt(1).select();
        final RecyclerView list = mHost.page(SettingsFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(mHost.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Rows are laid out after the items arrive, so the holder at position 3 is awaited
                // as well, since row() reads holders directly.
                return list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null;
            }
        }));
        return list;
    }

    private TabLayout tabs() {
        // The tab strip belongs to the view of the content fragment, which is TabsFragment once
        // connected.
        return mHost.content().getView().findViewById(R.id.tabs);
    }

    private View row(RecyclerView list, int position) {
        // The holder is null for a row not laid out; callers use only rows 0 to 3, which
        // openSettings waited for.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
