/*
 * Stand-in for the flight controller board, a device that is not rebuilt here (see README.md); it
 * is on the test class path only. On its own thread it reads the lines that the app writes to the
 * USB connection and answers each as the board's CLI does: the line echoed as a terminal does,
 * then the answer, each line ending in \r\n, then the prompt. Its settings are held in memory:
 * `get` lists them, `set name = value` changes one, `save` keeps them.
 */
package org.nordevia;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class Board extends Thread {
    /** Every line received, in order. */
    public final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
    /** The values kept by the last save. */
    public final Map<String, String> mSaved = Collections.synchronizedMap(new HashMap<String, String>());

    private final ShadowUsbDeviceConnection mConnection;
    private final Map<String, String> mValues = new LinkedHashMap<>();
    private final Map<String, int[]> mRanges = new HashMap<>();
    private final Map<String, List<String>> mAllowedValues = new HashMap<>();

    public Board(UsbDeviceConnection connection) {
        super("board");
        setDaemon(true);
        mConnection = shadowOf(connection);
        mValues.put("p_roll", "40");
        mRanges.put("p_roll", new int[]{0, 200});
        mValues.put("max_throttle", "1850");
        mRanges.put("max_throttle", new int[]{1000, 2000});
        mValues.put("beeper", "ON");
        mAllowedValues.put("beeper", Arrays.asList("OFF", "ON"));
        mValues.put("gyro_lpf", "98HZ");
        mAllowedValues.put("gyro_lpf", Arrays.asList("OFF", "188HZ", "98HZ", "42HZ"));
        mSaved.putAll(mValues);
    }

    @Override
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(mConnection.getOutgoingDataStream()));
            for (String line; (line = in.readLine()) != null; ) {
                mReceived.add(line);
                mConnection.writeIncomingData((line + "\r\n" + answer(line.trim()) + "\r\n# ").getBytes());
            }
        } catch (IOException e) {
            // The connection was closed: the board is unplugged.
        }
    }

    private String answer(String line) {
        if (line.equals("#"))
            return "Entering CLI mode. Commands: get, set <name> = <value>, save\r\n";
        if (line.equals("get")) {
            StringBuilder list = new StringBuilder();
            for (String name : mValues.keySet()) {
                int[] range = mRanges.get(name);
                list.append(list.length() > 0 ? "\r\n" : "").append(name).append(" = ").append(mValues.get(name))
                        .append(range != null ? "\r\nAllowed range: " + range[0] + " - " + range[1]
                                : "\r\nAllowed values: " + String.join(", ", mAllowedValues.get(name)))
                        .append("\r\n");
            }
            return list.toString();
        }
        if (line.equals("save")) {
            mSaved.putAll(mValues);
            return "Settings saved\r\n";
        }
        Matcher set = Pattern.compile("set (\\S+) = (.+)").matcher(line);
        if (!set.matches())
            return "Unknown command: " + line + "\r\n";
        String name = set.group(1);
        String value = set.group(2);
        if (!mValues.containsKey(name))
            return "Invalid name: " + name + "\r\n";
        if (!isAllowed(name, value))
            return "Invalid value: " + value + "\r\n";
        mValues.put(name, value);
        return name + " set to " + value + "\r\n";
    }

    private boolean isAllowed(String name, String value) {
        int[] range = mRanges.get(name);
        if (range == null)
            return mAllowedValues.get(name).contains(value);
        try {
            int number = Integer.parseInt(value);
            return number >= range[0] && number <= range[1];
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
