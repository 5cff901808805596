/*
 * Hosts the native game loop in a NativeActivity and connects Android services to the library
 * loaded from cynexmobil. Soft keyboard edits arrive through a 1x1 CynexInputView, and hardware
 * key characters through dispatchKeyEvent; both reach native code as nativeOnText and nativeOnKey.
 * The refresh rate is set in two ways, as the window's preferred display mode and as a per-surface
 * frame-rate hint, and both use the shared wantedRefresh and surfaceHolder fields. The rate the
 * display really runs at is pushed to native on creation, on resume and on display changes.
 * Several public methods post their work with runOnUiThread so that a non-UI thread can call them.
 */
package com.ixlatra.mobil;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

public class CynexActivity extends NativeActivity {
    static { System.loadLibrary("cynexmobil"); }

    /**
     * These are implemented in the native library, which the static block loads when the class is
     * initialised, before any of them can run.
     */
    private static native void nativeOnText(String text);
    private static native void nativeOnKey(int code);
    private static native void nativeOnBack();
    /**
     * Receives whole hertz, rounded in reportRefreshRate.
     */
    private static native void nativeOnDisplayRate(int hz);

    private android.hardware.display.DisplayManager.DisplayListener displayListener;

    /**
     * Upper bound in hertz for any mode that chooseRefreshRate picks, so wantedRefresh never
     * exceeds it.
     */
    private static final float MAX_REFRESH = 125f;
    /**
     * Refresh rate of the last mode chooseRefreshRate applied; it stays zero until a mode is
     * found, and while it is zero applySurfaceRate does nothing.
     */
    private float wantedRefresh = 0f;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed, so the surface hint only ever
     * reaches a live surface.
     */
    private SurfaceHolder surfaceHolder;

    private CynexInputView inputView;
    private ClipboardManager clipboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // 1x1 view that receives soft keyboard input through its InputConnection
        // and forwards it to the native side.
        inputView = new CynexInputView(this, new CynexInputView.Sink() {
            @Override public void text(String s) { nativeOnText(s); }
            @Override public void key(int c) { nativeOnKey(c); }
        });
        // At 1x1 the view stays attached and focusable without covering the native surface;
        // showKeyboard later focuses it.
        addContentView(inputView, new android.view.ViewGroup.LayoutParams(1, 1));

        hideSystemBars();

        // refresh rate: choose fastest (<=MAX) mode & report display rate changes to native
        chooseRefreshRate(0f);
        android.hardware.display.DisplayManager dm =
                (android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (dm != null) {
            displayListener = new android.hardware.display.DisplayManager.DisplayListener() {
                @Override public void onDisplayChanged(int displayId) { reportRefreshRate(); }
                @Override public void onDisplayAdded(int displayId) {}
                @Override public void onDisplayRemoved(int displayId) {}
            };
            // A null handler delivers the callbacks on the calling thread's looper, which here is
            // the main thread.
            dm.registerDisplayListener(displayListener, null);
        }
        // Sends the starting rate, because the listener only fires on later changes.
        reportRefreshRate();

        // back button is handled by the native side
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> nativeOnBack());
        }
    }

    @Override
    protected void onDestroy() {
        android.hardware.display.DisplayManager dm =
                (android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE);
        // The listener is removed before super so that no display change calls reportRefreshRate
        // on a destroyed activity.
        if (dm != null && displayListener != null) dm.unregisterDisplayListener(displayListener);
        super.onDestroy();
    }

    /**
     * Sends the current rate again on every resume, so native has it after the app returns to the
     * foreground.
     */
    @Override protected void onResume() { super.onResume(); reportRefreshRate(); }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        super.surfaceCreated(h);
        surfaceHolder = h;
        applySurfaceRate();               // Android 11+: surface-level frame rate hint
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Cleared before super so that no later applySurfaceRate call uses a surface that is being
        // torn down.
        surfaceHolder = null;
        super.surfaceDestroyed(h);
    }

    // choose the mode with the same resolution whose refresh rate is closest to the wanted one
    // (or the highest one when desired <= 0)
    @SuppressWarnings("deprecation")
    private void chooseRefreshRate(float desired) {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode cur = display.getMode();
            Display.Mode best = null;
            // Example with same-resolution modes of 60, 90, 120 and 144 Hz: the cap skips 144. A
            // desired rate of 0 keeps the highest, 120. A desired rate of 100 keeps 90, since
            // |90-100|=10 beats |120-100|=20. On a tie the earlier mode stays, because the
            // comparison is strict.
            for (Display.Mode m : display.getSupportedModes()) {
                // Only modes with the current physical size count, so a switch never changes
                // resolution.
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                float r = m.getRefreshRate();
                if (r > MAX_REFRESH) continue;  // ignore above the cap (ie. 144Hz)
                if (best == null) best = m;
                else if (desired <= 0f) { if (r > best.getRefreshRate()) best = m; }
                else if (Math.abs(r - desired) < Math.abs(best.getRefreshRate() - desired)) best = m;
            }
            if (best != null) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.preferredDisplayModeId = best.getModeId();
                lp.preferredRefreshRate = best.getRefreshRate();
                // setAttributes pushes the changed mode id and rate to the window.
                getWindow().setAttributes(lp);
                wantedRefresh = best.getRefreshRate();   // <=MAX
                // If the surface already exists, the hint is refreshed at once; otherwise
                // surfaceCreated applies it.
                applySurfaceRate();
            }
        } catch (Exception ignore) {}
    }

    // Android 11+ surface-level frame rate hint with the wanted refresh rate
    private void applySurfaceRate() {
        // Surface.setFrameRate exists only from API 30. With no surface or a zero wantedRefresh
        // there is nothing to hint yet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || surfaceHolder == null || wantedRefresh <= 0f) return;
        try {
            Surface s = surfaceHolder.getSurface();
            if (s != null && s.isValid()) {
                s.setFrameRate(wantedRefresh, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
        } catch (Exception ignore) {}
    }

    private void reportRefreshRate() {
        try {
            // Reads the rate the display actually runs at, which can differ from wantedRefresh;
            // for example, 59.94 Hz is reported as 60.
            float hz = getWindowManager().getDefaultDisplay().getRefreshRate();
            nativeOnDisplayRate(Math.round(hz));
        } catch (Throwable ignore) {}
    }

    public void setPreferredRefreshRate(final int hz) {
        // Any int is accepted: zero or below picks the fastest mode under the cap, a positive
        // value picks the closest one, and the resulting rate is reported afterward.
        runOnUiThread(() -> { chooseRefreshRate(hz); reportRefreshRate(); });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again on every focus gain, so they hold after another window
        // has had focus.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // forwards typed characters to the native side
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An ACTION_MULTIPLE event with an unknown key code carries a whole string in
        // getCharacters. That string is sent as text and the event is consumed, so the base class
        // never sees it.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
            String s = event.getCharacters();
            if (s != null) nativeOnText(s);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A printable result (32 or higher) is sent as text. Control keys, keys with no
            // character and dead-key results are all below 32, so they send nothing. The event
            // still reaches super, so native also gets the raw key.
            int ch = event.getUnicodeChar(event.getMetaState());
            if (ch >= 32) nativeOnText(new String(Character.toChars(ch)));
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the character the device's key map gives for this key and modifier state, or 0 when
     * the map cannot be loaded.
     */
    public int keyToChar(int deviceId, int keyCode, int metaState) {
        try {
            KeyCharacterMap map = KeyCharacterMap.load(deviceId);
            return map.get(keyCode, metaState);
        } catch (Exception e) { return 0; }
    }

    // haptic feedback
    public void vibrate(int ms) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // A one-shot pulse of ms milliseconds at the default strength; devices without a vibrator
        // return early.
        v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    // open a link in an external app (browser)
    public void openUrl(String url) {
        runOnUiThread(() -> {
            // Failures, such as no app being able to handle the link, are swallowed.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignore) {}
        });
    }

    public void showKeyboard(boolean visible) {
        runOnUiThread(() -> {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Falls back to the decor view when inputView is absent, so both branches always have
            // a view to work on.
            View target = (inputView != null) ? inputView : getWindow().getDecorView();
            if (imm == null) return;
            if (visible) {
                // Clearing the shadow text and restarting input makes the keyboard start from an
                // empty editor rather than from earlier typed text.
                if (inputView != null) { inputView.reset(); imm.restartInput(inputView); }
                target.setFocusable(true);
                target.setFocusableInTouchMode(true);
                // The target is focused before showSoftInput. If showSoftInput still returns
                // false, toggleSoftInput forces the keyboard open.
                target.requestFocus();
                if (!imm.showSoftInput(target, android.view.inputmethod.InputMethodManager.SHOW_FORCED))
                    imm.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, 0);
            } else {
                // Hides the keyboard by window token, then drops focus from the input view.
                imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
                if (inputView != null) inputView.clearFocus();
            }
        });
    }

    // copy/paste via the system clipboard
    public void setClipboard(final String s) {
        runOnUiThread(() -> {
            // The clip label is fixed; getClipboard reads only the text.
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("cynex", s));
        });
    }
    public String getClipboard() {
        // Runs on the calling thread and returns an empty string, never null, when there is no
        // clip. Only the first item is read, and coerceToText turns non-text items such as URIs
        // into text.
        if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        CharSequence cs = clip.getItemAt(0).coerceToText(this);
        return cs != null ? cs.toString() : "";
    }

    // device id (ANDROID_ID)
    public String getCynexDeviceId() {
        String id = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // Returns an empty string instead of null when the setting is absent.
        return id != null ? id : "";
    }

    // short info toast
    public void showMessage(final String title, final String message) {
        runOnUiThread(() -> {
            // An empty title shows the message alone; otherwise the toast reads "title: message".
            String text = title.isEmpty() ? message : (title + ": " + message);
            android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show();
        });
    }
}
