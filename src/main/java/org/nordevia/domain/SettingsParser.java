/*
 * Turns text lines, fed one at a time, into SettingsItem objects. A "name = value" line opens an
 * item, and a later "Allowed range" or "Allowed values" line completes it, sets its type and hands
 * it to the listener; other lines in between are ignored.
 */
package org.nordevia.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsParser {
	private ItemReadyListener mListener;

	private SettingsItem mCurrentItem;

	public SettingsParser(ItemReadyListener listener) {
		mListener = listener;
	}

	public void feed(String line) {
		// Any line containing "=" discards an unfinished item. If the line lacks " = ", no new
		// item starts.
		if (line.contains("=")) {
			mCurrentItem = new SettingsItem();

			// The first group is greedy, so the split is at the last " = ": "a = b = c" gives name
			// "a = b" and value "c".
			Pattern pattern = Pattern.compile("(.*) = (.*)");
			Matcher matcher = pattern.matcher(line);

			if (matcher.matches()) {
				mCurrentItem.setName(matcher.group(1));
				mCurrentItem.setValue(matcher.group(2));
				mCurrentItem.setValueOrig(matcher.group(2));
			}
			else {
				mCurrentItem = null;
			}
		}
		else if (mCurrentItem != null) {
			Pattern pattern = Pattern.compile("Allowed range:(.*)-(.*)");
			Matcher matcher = pattern.matcher(line);

			if (matcher.matches()) {
				try {
					mCurrentItem.setRange(
							Integer.parseInt(matcher.group(1).trim()),
							Integer.parseInt(matcher.group(2).trim())
					);

					// If either bound fails to parse, the exception skips this and the item stays
					// open for a later line to complete.
					mCurrentItem.setType(SettingsItem.Type.RANGE);
					sendItem();
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			pattern = Pattern.compile("Allowed values:(.*)");
			matcher = pattern.matcher(line);

			if (matcher.matches()) {
				try {
					List<String> values = new ArrayList<>();
					String[] valuesArray = matcher.group(1).split(",");

					for (String s : valuesArray) {
						values.add(s.trim());
					}

					mCurrentItem.setValues(values);
					mCurrentItem.setType(SettingsItem.Type.VALUE);
					sendItem();
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clearing the item after sending means further detail lines are ignored until the next line
	 * with "=".
	 */
	private void sendItem() {
		if (mCurrentItem != null && mListener != null)
			mListener.onItemReady(mCurrentItem);

		mCurrentItem = null;
	}

	public interface ItemReadyListener {
		void onItemReady(SettingsItem item);
	}
}
