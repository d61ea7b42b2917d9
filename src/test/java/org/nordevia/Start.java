/*
 * The start: runs the app under Robolectric, its host here, with the stand-in board plugged in
 * (see README.md). It reads lines from standard input, types each one into the CLI page's command
 * box, presses Done and prints what the console log shows after it; it ends at the end of input.
 */
package org.nordevia;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.BoardUsbManager.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        Host host = new Host();
        host.connect();
        TextView log = host.log();
        host.waitForPrompt(0);
        System.out.print(log.getText());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            int printed = log.length();
            host.type(line);
            host.waitForPrompt(printed);
            System.out.print(log.getText().subSequence(printed, log.length()));
        }
        System.out.println();
    }
}
