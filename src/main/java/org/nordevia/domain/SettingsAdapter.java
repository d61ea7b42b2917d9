/*
 * Shows a list of settings in a RecyclerView, drawing each one either as a numeric field checked
 * against its range or as a spinner of allowed choices. Items come in through addItem into a full
 * list and a visible list that filter rebuilds from it. Edits are written straight into the shared
 * SettingsItem objects and reported through the listener, and a name turns blue while its item's
 * value differs from the original.
 */
package org.nordevia.domain;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.nordevia.R;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

	private List<SettingsItem> mData = new ArrayList<>();
	/**
	 * Every item added, in insertion order; filter rebuilds mData from here, and getItems hands
	 * this list out itself rather than a copy.
	 */
	private List<SettingsItem> mUnfilteredData = new ArrayList<>();

	private Context mContext;

	/**
	 * Held weakly so the adapter does not keep the listener alive; once it is collected, value
	 * changes are simply not reported.
	 */
	private WeakReference<ValueChangeListener> mListenerRef;

	public SettingsAdapter(Context context, ValueChangeListener listener) {
		mContext = context;
		mListenerRef = new WeakReference<>(listener);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.settings_item_layout, parent, false);

		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final SettingsItem item = mData.get(position);
		holder.mNameText.setText(item.getName());

		// Rows are recycled, so both inputs are hidden first and only the one matching this item's
		// type is shown again.
		holder.mSpinner.setVisibility(View.GONE);
		holder.mEditText.setVisibility(View.GONE);

		holder.mNameText.setTextColor(item.isChanged() ? Color.BLUE : Color.BLACK);

		// Listeners are set again on every bind so they capture the current item, replacing those
		// left by whatever item the recycled row showed before.
		switch (item.getType()) {
			case RANGE:
				holder.mNameText.setText(String.format("%s\nRange: %s - %s",
						item.getName(),
						String.valueOf(item.getRangeStart()),
						String.valueOf(item.getRangeEnd())));

				holder.mEditText.setVisibility(View.VISIBLE);
				holder.mEditText.setText(item.getValue());

				holder.mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							checkNumber(holder.mEditText, item);
							holder.mNameText.setTextColor(item.isChanged() ? Color.BLUE : Color.BLACK);
							return true;
						}
						return false;
					}
				});

				holder.mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean focused) {
						// Losing focus also commits, so a value typed without pressing Done is
						// still checked and saved.
						if (!focused) {
							checkNumber(holder.mEditText, item);
							holder.mNameText.setTextColor(item.isChanged() ? Color.BLUE : Color.BLACK);
						}
					}
				});

				break;

			case VALUE:
				holder.mSpinner.setVisibility(View.VISIBLE);

				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(mContext,
						R.layout.spinner_item, item.getValues());
				holder.mSpinner.setAdapter(spinnerAdapter);

				int pos = item.getValues().indexOf(item.getValue());
				holder.mSpinner.setSelection(pos);

				holder.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						item.setValue(item.getValues().get(i));
						onItemValueChanged(item);
						holder.mNameText.setTextColor(item.isChanged() ? Color.BLUE : Color.BLACK);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) { }
				});

				break;
		}
	}

	/**
	 * Clamps the typed number into the item's inclusive range and writes it back to both the field
	 * and the item: with range 0-100, typing 150 stores "100", typing -3 stores "0", and
	 * non-numeric text keeps the old value. If the stored value itself is not an integer, the
	 * outer catch leaves everything unchanged.
	 */
	private void checkNumber(EditText editText, SettingsItem item) {
		try {
			int oldValue = Integer.parseInt(item.getValue());
			int value = oldValue;

			try {
				value = Integer.parseInt(editText.getText().toString());
			}
			catch (NumberFormatException e) {
				value = oldValue;
			}

			if (value < item.getRangeStart())
				value = item.getRangeStart();

			if (value > item.getRangeEnd())
				value = item.getRangeEnd();

			editText.setText(String.valueOf(value));
			item.setValue(String.valueOf(value));

			// Reported even when the clamped value equals the old one.
			onItemValueChanged(item);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void onItemValueChanged(SettingsItem item) {
		ValueChangeListener listener = mListenerRef.get();

		if (listener != null)
			listener.onItemValueChanged(item);
	}

	/**
	 * Matches names case-insensitively by substring, so "baud" keeps "Baud rate". Null or empty
	 * text restores all items and returns true; otherwise the result tells whether anything
	 * matched.
	 */
	public boolean filter(String value) {
		mData.clear();

		if (value == null || "".equals(value)) {
			mData.addAll(mUnfilteredData);
			notifyDataSetChanged();
			return true;
		}

		for (SettingsItem item : mUnfilteredData) {
			if (item.getName().toLowerCase().contains(value.toLowerCase()))
				mData.add(item);
		}

		notifyDataSetChanged();

		return !mData.isEmpty();
	}

	public void clear() {
		mUnfilteredData.clear();
		mData.clear();
		notifyDataSetChanged();
	}

	/**
	 * Added to both lists regardless of any active filter, so the new item shows until filter runs
	 * again.
	 */
	public void addItem(SettingsItem item) {
		mData.add(item);
		mUnfilteredData.add(item);
		notifyDataSetChanged();
	}

	public List<SettingsItem> getItems() {
		return mUnfilteredData;
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView mNameText;
		public EditText mEditText;
		public Spinner mSpinner;

		public ViewHolder(View v) {
			super(v);

			mNameText = v.findViewById(R.id.name);
			mEditText = v.findViewById(R.id.editText);
			mSpinner = v.findViewById(R.id.spinner);
		}
	}

	public interface ValueChangeListener {
		void onItemValueChanged(SettingsItem item);
	}
}
