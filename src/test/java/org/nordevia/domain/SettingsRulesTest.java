/*
 * The rules the settings jobs rest on: how SettingsParser builds items from the board's lines, how
 * SettingsAdapter filters by name, and when a SettingsItem counts as changed.
 */
package org.nordevia.domain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric supplies the application Context that SettingsAdapter needs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
	private final List<SettingsItem> mItems = new ArrayList<>();
	/**
	 * The parser calls back once for each item it completes, and the tests collect them here in
	 * order.
	 */
	private final SettingsParser mParser = new SettingsParser(new SettingsParser.ItemReadyListener() {
		@Override
		public void onItemReady(SettingsItem item) {
			mItems.add(item);
		}
	});

	@Test
	public void parserDeliversOnlyItemsCompletedByAnAllowedLine() {
		// Traced: "a = b = 5" is split at its last " = " and completed by a negative range; "lone"
		// and "bad" get no usable Allowed line; "x=1" lacks the spaces, so no item is made from
		// it.
		for (String line : new String[]{"a = b = 5", "Allowed range: -10 - 10", "", "lone = 1", "mode = OFF",
				"Allowed values: OFF, ON", "bad = 1", "Allowed range: low - 3", "x=1", "Allowed range: 0 - 1"}) {
			mParser.feed(line);
		}
		assertEquals(2, mItems.size());
		SettingsItem range = mItems.get(0);
		assertEquals("a = b", range.getName());
		assertEquals("5", range.getValue());
		assertEquals(SettingsItem.Type.RANGE, range.getType());
		assertEquals(-10, range.getRangeStart());
		assertEquals(10, range.getRangeEnd());
		SettingsItem values = mItems.get(1);
		assertEquals("mode", values.getName());
		assertEquals(SettingsItem.Type.VALUE, values.getType());
		assertEquals(Arrays.asList("OFF", "ON"), values.getValues());
	}

	@Test
	public void filterMatchesNamesCaseInsensitivelyAndTellsWhetherAnyMatched() {
		SettingsAdapter adapter = new SettingsAdapter(RuntimeEnvironment.getApplication(), null);
		for (String name : new String[]{"Max_Throttle", "p_roll"}) {
			SettingsItem item = new SettingsItem();
			item.setName(name);
			adapter.addItem(item);
		}
		// filter returns whether any name matched, ignoring case: "THROTTLE" matches
		// "Max_Throttle" only.
		assertTrue(adapter.filter("THROTTLE"));
		assertEquals(1, adapter.getItemCount());
		assertFalse(adapter.filter("yaw"));
		assertEquals(0, adapter.getItemCount());
		// Filtering narrows only the rows shown; getItems keeps both items.
		assertEquals(2, adapter.getItems().size());
	}

	@Test
	public void itemIsChangedWhenItsValueDiffersAsText() {
		SettingsItem item = new SettingsItem();
		item.setValueOrig("10");
		item.setValue("10");
		assertFalse(item.isChanged());
		item.setValue("010");
		// Values are compared as text, so "010" counts as changed from "10" though the numbers are
		// equal.
		assertTrue(item.isChanged());
	}
}
