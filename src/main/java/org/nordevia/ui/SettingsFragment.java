/*
 * Settings page that asks the device for all settings with a get command and collects the reply
 * until the CLI prompt appears. It then parses the reply line by line off the main thread and
 * lists the resulting items, which are posted back to the main thread before the adapter receives
 * them. Edits in the list make the save menu item visible. Saving sends one set command per
 * changed item, followed by a single save.
 */
package org.nordevia.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.nordevia.R;
import org.nordevia.domain.SettingsAdapter;
import org.nordevia.domain.SettingsItem;
import org.nordevia.domain.SettingsParser;
import org.nordevia.service.UsbService;

public class SettingsFragment extends BaseFragment implements SettingsParser.ItemReadyListener, SettingsAdapter.ValueChangeListener {
    private static final String TAG = "SettingsFragment";
    private SettingsParser mParser;
    private RecyclerView mRecyclerView;
    private SettingsAdapter mAdapter;
    private UsbHandler mUsbHandler;
    private SearchView mSearchView;
    /**
     * Created in onCreate, so it posts to the main thread; onItemReady uses it because parsing
     * runs inside an AsyncTask.
     */
    private Handler mHandler;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUsbHandler = new UsbHandler();
        mHandler = new Handler();
        // The fragment is the parser's listener and receives each parsed item through onItemReady.
        mParser = new SettingsParser(this);
    }

    @Override
    public void onActiveStateChanged(boolean active) {
        if (active) {
            // Skipped until onCreateView has built the adapter. The list is emptied before the new
            // get, so the reply rebuilds it instead of being added to old rows.
            if (mAdapter != null) {
                mAdapter.clear();
                Log.d(TAG, "active");
                UsbService service = getService();
                if (service != null) {
                    service.setHandler(mUsbHandler);
                    service.write("get\n".getBytes());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mSearchView = rootView.findViewById(R.id.search);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new SettingsAdapter(getContext(), this);
        mRecyclerView.setAdapter(mAdapter);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters the same way typing does, but returns false so the search
                // view keeps its default submit handling.
                mAdapter.filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return mAdapter.filter(newText);
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean hasChanges = false;
        // Save is shown only when at least one item reports a change; onItemValueChanged
        // invalidates the menu so this reruns after each edit.
        for (SettingsItem item : mAdapter.getItems()) {
            if (item.isChanged()) {
                hasChanges = true;
                break;
            }
        }
        MenuItem item = menu.findItem(R.id.item_save);
        item.setVisible(hasChanges);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_save:
                UsbService service = getService();
                if (service != null) {
                    boolean somethingChanged = false;
                    for (SettingsItem sitem : mAdapter.getItems()) {
                        if (sitem.isChanged()) {
                            // For example, two changed items send two set lines and then one save;
                            // with none changed nothing is written. The sent value is recorded as
                            // the item's new original.
                            service.write(String.format("set %s = %s\n", sitem.getName(), sitem.getValue()).getBytes());
                            sitem.setValueOrig(sitem.getValue());
                            somethingChanged = true;
                        }
                    }
                    if (somethingChanged) {
                        service.write("save\n".getBytes());
                    }
                    // Redraws the rows so they reflect the updated originals.
                    mAdapter.notifyDataSetChanged();
                }
                return true;
        }

        return false;
    }

    @Override
    public void onItemReady(final SettingsItem item) {
        // Adapter changes must happen on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, item.toString());
                mAdapter.addItem(item);
            }
        });
    }

    @Override
    public void onItemValueChanged(SettingsItem changedItem) {
        getActivity().invalidateOptionsMenu();
    }

    private class UsbHandler extends Handler {
        private StringBuilder mSb = new StringBuilder();

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UsbService.MESSAGE_FROM_SERIAL_PORT) {
                byte[] buffer = (byte[]) msg.obj;

                // Output can arrive in several chunks, so text accumulates until it ends with the
                // prompt. The whole reply is then parsed once and the buffer starts empty again.
                mSb.append(new String(buffer));
                String text = mSb.toString();
                // the CLI prompt marks the end of the command output
                if (text.trim().endsWith("#")) {
                    new AsyncParser().execute(text);
                    mSb = new StringBuilder();
                }

            }
        }
    }

    private class AsyncParser extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Each CRLF-separated line of the reply is fed to the parser in order on the
            // AsyncTask's background thread.
            for (String line : params[0].split("\r\n")) {
                mParser.feed(line);
            }
            return null;
        }
    }
}
