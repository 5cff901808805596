/*
 * Stand-in for the game engine libcynexmobil: its four natives as a plain console. Text is
 * appended to the current line, 8 removes the last character, 13 ends the line; it keeps the last
 * display rate and a count of backs, and prints each call. Registered for every test in
 * robolectric.properties and reset after each one.
 */
package com.ixlatra.mobil.stubs;

import com.ixlatra.mobil.CynexActivity;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CynexActivity.class)
public class ShadowCynexActivity extends ShadowNativeActivity {
    public static final StringBuilder line = new StringBuilder();
    public static final List<String> lines = new ArrayList<>();
    public static final List<String> calls = new ArrayList<>();
    public static int displayRate;
    public static int backs;

    /** The engine is this class, so there is no library to load. */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void nativeOnText(String text) {
        call("text " + text);
        line.append(text);
    }

    @Implementation
    protected static void nativeOnKey(int code) {
        call("key " + code);
        if (code == 8 && line.length() > 0) {
            line.setLength(line.offsetByCodePoints(line.length(), -1));
        } else if (code == 13) {
            lines.add(line.toString());
            line.setLength(0);
        }
    }

    @Implementation
    protected static void nativeOnBack() {
        call("back");
        backs++;
    }

    @Implementation
    protected static void nativeOnDisplayRate(int hz) {
        call("rate " + hz);
        displayRate = hz;
    }

    private static void call(String what) {
        System.out.println("engine: " + what);
        calls.add(what);
    }

    @Resetter
    public static void reset() {
        line.setLength(0);
        lines.clear();
        calls.clear();
        displayRate = 0;
        backs = 0;
    }
}
