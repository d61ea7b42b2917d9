/*
 * Serial console page: text typed in the command box is sent to the service with a trailing
 * newline, and bytes the service hands to UsbHandler are appended to the log view, which then
 * scrolls to the bottom. The fragment attaches its handler when the activity is created and again
 * each time its page becomes active, because the settings page sets its own handler on the same
 * service. The log can be cleared or written to a file on external storage. The save menu item
 * appears only once write permission is granted.
 */
package org.nordevia.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

import org.nordevia.R;
import org.nordevia.service.UsbService;

public class CLIFragment extends BaseFragment {
    /**
     * Pairs the permission request in onCreateView with its result in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 1;

    private EditText mCLIText;
    private EditText mCommandText;
    private ScrollView mScroll;
    private UsbHandler mHandler;

    public static CLIFragment newInstance() {
        return new CLIFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created in onCreate, so it is bound to the main thread and handleMessage can touch views
        // directly.
        mHandler = new UsbHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cli, container, false);

        mCLIText = rootView.findViewById(R.id.text);
        mCommandText = rootView.findViewById(R.id.editText);
        mScroll = rootView.findViewById(R.id.scrollView);

        mCommandText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends; other actions return false so the editor handles
                // them. Empty input or a missing service leaves the text in place but still
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UsbService service = getService();
                    if (service != null && mCommandText.getText().length() > 0) {
                        // Appending a newline submits the line, as pressing Enter would on a
                        // terminal.
                        String command = mCommandText.getText().toString() + "\n";
                        service.write(command.getBytes());
                        mCommandText.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        // From API 23 storage permission must be requested at runtime; on older versions
        // isStoragePermissionGranted simply returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isStoragePermissionGranted()) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        }

        return rootView;
    }

    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UsbService service = getService();
        if (service != null) {
            service.setHandler(mHandler);
            service.write("#\n".getBytes());
        }
    }

    @Override
    public void onActiveStateChanged(boolean active) {
        if (active) {
            UsbService service = getService();
            if (service != null) {
                service.setHandler(mHandler);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cli, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Keeps save hidden until permission is granted; onRequestPermissionsResult invalidates
        // the menu so this runs again and shows the item.
        if (!isStoragePermissionGranted()) {
            MenuItem menuItem = menu.findItem(R.id.item_save_to_file);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_clear:
                // Clearing leaves a "# " prompt so the log still looks like a console.
                mCLIText.getText().clear();
                mCLIText.getText().append("# ");
                break;

            case R.id.item_save_to_file:
                showSaveToFileDialog();
                break;
        }
        // Returns false even for the items it handled.
        return false;
    }

    private void showSaveToFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Enter file name");
        Date date = new Date();
        final EditText input = new EditText(getContext());
        // Slashes and dots in the locale's short date and colons in the medium time become
        // underscores, so the default name contains no path separator or colon. The user may edit
        // the name before saving.
        input.setText(String.format("BFL_%s_%s.TXT",
                DateFormat.getDateInstance(DateFormat.SHORT).format(date).replaceAll("[./]", "_"),
                DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date).replaceAll(":", "_")
        ));
        builder.setView(input);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveToFile(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void saveToFile(String filename) {
        String state = Environment.getExternalStorageState();
        // Requires mounted external storage; otherwise a toast is the only report.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(getContext(), "Can't save file " + filename, Toast.LENGTH_SHORT).show();
            return;
        }
        File sdcard = Environment.getExternalStorageDirectory();
        // The file goes in the root of external storage and overwrites any file with the same
        // name.
        File file = new File(sdcard, filename);

        // Writes the whole log as bytes in the platform default charset. The stream is closed even
        // when a write fails, and any exception is printed and toasted as a failure.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(mCLIText.getText().toString().getBytes());
            outputStream.flush();
            outputStream.close();
            Toast.makeText(getContext(), "Saved to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Can't save file " + filename, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // Only the first result is checked because a single permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private class UsbHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UsbService.MESSAGE_FROM_SERIAL_PORT) {
                byte[] buffer = (byte[]) msg.obj;
                // Each chunk is decoded on its own with the platform default charset and appended
                // after the existing log.
                mCLIText.append(new String(buffer));
                // Posting lets the scroll run after the appended text has been laid out, so
                // fullScroll reaches the new bottom.
                mScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        mScroll.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }
}
