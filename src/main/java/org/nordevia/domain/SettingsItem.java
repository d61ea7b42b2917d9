/*
 * Holds one parsed setting: its name, current value and the original value it is compared against,
 * plus either an inclusive numeric range or a list of allowed values depending on its type.
 */
package org.nordevia.domain;

import java.io.Serializable;
import java.util.List;

public class SettingsItem implements Serializable {
	private String mName;
	private String mValue;
	private String mValueOrig;
	private Type mType;
	private int mRangeStart;
	private int mRangeEnd;
	private List<String> mValues;

	public Type getType() {
		return mType;
	}

	public void setType(Type type) {
		mType = type;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getValueOrig() {
		return mValueOrig;
	}

	public void setValueOrig(String value) {
		mValueOrig = value;
	}

	/**
	 * Uses equals on mValue, so a value must be set first; the adapter colours the name blue while
	 * this is true.
	 */
	public boolean isChanged() {
		return !mValue.equals(mValueOrig);
	}

	public int getRangeStart() {
		return mRangeStart;
	}

	public void setRange(int start, int end) {
		mRangeStart = start;
		mRangeEnd = end;
	}

	public int getRangeEnd() {
		return mRangeEnd;
	}

	public List<String> getValues() {
		return mValues;
	}

	public void setValues(List<String> values) {
		mValues = values;
	}

	@Override
	public String toString() {
		return mName + " = " + mValue + " " + mType + " r: " + mRangeStart + "-" + mRangeEnd + " v: " + mValues;
	}

	public enum Type {
		RANGE,
		VALUE
	}
}
