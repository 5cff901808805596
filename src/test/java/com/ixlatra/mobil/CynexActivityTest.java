/*
 * Robolectric tests that launch the app through Launcher and drive CynexActivity's Java side:
 * keys, back, display mode choice, keyboard, vibration, links, clipboard, device id and messages.
 * Each test checks what ShadowCynexActivity recorded of the engine calls, or what Android's
 * shadows report. start() clears the recorded calls after launch, so a test sees only the calls it
 * caused. The helpers start() and inputView() are shared with CynexInputViewTest. setModes must
 * run before the launch whenever the start-up mode choice is under test.
 */
package com.ixlatra.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.window.WindowOnBackInvokedDispatcher;
import com.ixlatra.mobil.stubs.Launcher;
import com.ixlatra.mobil.stubs.ShadowCynexActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CynexActivityTest {
    /**
     * The test masks the decor view's visibility with these six flags, so other bits set by the
     * platform do not affect the comparison.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * The engine receives calls during start-up, such as the display rate report. Clearing them
     * here lets the expected call lists start empty.
     */
    static CynexActivity start() throws Exception {
        CynexActivity activity = (CynexActivity) Launcher.launch().get();
        ShadowCynexActivity.calls.clear();
        return activity;
    }

    /**
     * Only direct children of the content view are searched. The test fails if the activity added
     * no input view there.
     */
    static CynexInputView inputView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CynexInputView) return (CynexInputView) content.getChildAt(i);
        }
        throw new AssertionError("no CynexInputView in the content view");
    }

    /**
     * Gives the default display these modes, the first being the current one, with ids counting up
     * from the returned one. A negative rate stands for a mode of another resolution.
     */
    private static int setModes(float... rates) {
        Display.Mode cur = ShadowDisplay.getDefaultDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        Display.Mode[] modes = new Display.Mode[rates.length];
        for (int i = 0; i < rates.length; i++) {
            // A negative rate halves both sides. For example, setModes(60, 90, -100) with current
            // id k gives k at 60 Hz full size, k+1 at 90 Hz and k+2 at 100 Hz half size.
            int size = rates[i] < 0 ? 2 : 1;
            modes[i] = new Display.Mode(cur.getModeId() + i, w / size, h / size, Math.abs(rates[i]));
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        // The first new mode reuses the current id, so the returned id is that of the first rate.
        return cur.getModeId();
    }

    /**
     * Checks several things after launch: the launcher resolves to PatcherActivity, the screen is
     * kept on, the immersive flags are set, the input view is attached at 1×1 pixel and a positive
     * display rate reached the engine.
     */
    @Test
    public void startOpensPatcherActivityWithTheEngineRunning() throws Exception {
        Activity activity = Launcher.launch().get();

        assertEquals(PatcherActivity.class, activity.getClass());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        // Clearing the flags acts like the system bars coming back. Regaining focus must set the
        // flags again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        CynexInputView input = inputView(activity);
        assertTrue(input.isAttachedToWindow());
        assertEquals(1, input.getLayoutParams().width);
        assertEquals(1, input.getLayoutParams().height);
        // The engine takes an int, so the display's float rate is compared after rounding.
        assertEquals(Math.round(activity.getWindowManager().getDefaultDisplay().getRefreshRate()),
                ShadowCynexActivity.displayRate);
        assertTrue(ShadowCynexActivity.displayRate > 0);
    }

    @Test
    public void hardwareKeysReachTheEngineAsText() throws Exception {
        CynexActivity activity = start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // This constructor makes an ACTION_MULTIPLE event that carries a whole string, which must
        // reach the engine as one text call.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "çok",
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter adds no entry here, so only the two text calls are expected.
        assertEquals(List.of("text a", "text çok"), ShadowCynexActivity.calls);
    }

    @Test
    public void backReachesTheEngine() throws Exception {
        // With this setting, back is routed through the window's OnBackInvokedDispatcher, and the
        // test invokes its top callback directly.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        CynexActivity activity = start();
        ((WindowOnBackInvokedDispatcher) activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher()).getTopCallback().onBackInvoked();
        assertEquals(1, ShadowCynexActivity.backs);
    }

    @Test
    public void refreshRateSetsTheModeAndTheDisplayRateIsReported() throws Exception {
        int first = setModes(60f, 90f, 120f);
        ActivityController<? extends Activity> controller = Launcher.launch();
        CynexActivity activity = (CynexActivity) controller.get();

        // Of 60, 90 and 120 Hz, 90 is nearest to 100 (10 away against 20), so mode first+1 is
        // preferred. The reported rate stays at 60 because the current mode does not change.
        activity.setPreferredRefreshRate(100);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        assertEquals(first + 1, lp.preferredDisplayModeId);
        assertEquals(90f, lp.preferredRefreshRate, 0f);
        assertEquals(60, ShadowCynexActivity.displayRate);

        ShadowCynexActivity.calls.clear();
        // Resuming reports the rate again, even though it has not changed.
        controller.pause().resume();
        assertEquals(List.of("rate 60"), ShadowCynexActivity.calls);
        // Changing the supported modes makes the display manager signal a change, which the
        // activity answers with another report.
        setModes(60f, 90f);
        assertEquals(List.of("rate 60", "rate 60"), ShadowCynexActivity.calls);
    }

    @Test
    public void modeChoiceKeepsUnderTheCapOnTheSameResolution() throws Exception {
        int first = setModes(60f, 90f, 120f, 144f, -100f);
        CynexActivity activity = start();
        // The start asks for the highest: 144 Hz is over the cap.
        assertEquals(first + 2, activity.getWindow().getAttributes().preferredDisplayModeId);
        // 100 Hz of another resolution is skipped.
        activity.setPreferredRefreshRate(100);
        assertEquals(first + 1, activity.getWindow().getAttributes().preferredDisplayModeId);
        // 75 Hz is as close to 60 as to 90: the earlier mode stays.
        activity.setPreferredRefreshRate(75);
        assertEquals(first, activity.getWindow().getAttributes().preferredDisplayModeId);
        // A negative request gets the same choice as start-up: the highest mode on the same
        // resolution that is under the cap.
        activity.setPreferredRefreshRate(-1);
        assertEquals(first + 2, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void showKeyboardFocusesTheInputViewAndShowsOrHidesTheKeyboard() throws Exception {
        CynexActivity activity = start();
        CynexInputView input = inputView(activity);
        InputConnection ic = input.onCreateInputConnection(new EditorInfo());
        // Text committed beforehand checks that showing the keyboard empties the buffer, as the
        // empty text before the cursor shows.
        ic.commitText("eski", 1);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);

        activity.showKeyboard(true);
        assertTrue(input.isFocused());
        assertEquals("", ic.getTextBeforeCursor(10, 0));
        assertTrue(shadowOf(imm).isSoftInputVisible());

        activity.showKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyToCharGivesTheKeyMapsCharacter() throws Exception {
        CynexActivity activity = start();
        // The character comes from the virtual keyboard's key map, and META_SHIFT_ON gives the
        // upper case.
        assertEquals('a', activity.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_A, 0));
        assertEquals('A', activity.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_A,
                KeyEvent.META_SHIFT_ON));
    }

    @Test
    public void vibrateRunsTheVibrator() throws Exception {
        CynexActivity activity = start();
        activity.vibrate(40);
        // The duration in milliseconds is passed to the vibrator unchanged.
        assertEquals(40, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void openUrlStartsAViewIntent() throws Exception {
        CynexActivity activity = start();
        activity.openUrl("https://example.com/yama");
        // openUrl must start an ACTION_VIEW activity whose data is the parsed URL.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/yama"), started.getData());
    }

    @Test
    public void clipboardGivesBackWhatWasSet() throws Exception {
        CynexActivity activity = start();
        activity.setClipboard("kopya");
        // A value set through setClipboard must come back unchanged from getClipboard.
        assertEquals("kopya", activity.getClipboard());
    }

    @Test
    public void deviceIdIsAndroidId() throws Exception {
        CynexActivity activity = start();
        // The id is read from Settings.Secure.ANDROID_ID when it is requested, so putting it after
        // launch is enough.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "c0ffee");
        assertEquals("c0ffee", activity.getCynexDeviceId());
    }

    @Test
    public void showMessageToastsTitleAndMessage() throws Exception {
        CynexActivity activity = start();
        activity.showMessage("Hata", "bağlantı yok");
        assertEquals("Hata: bağlantı yok", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers the empty fallbacks: an unset clipboard and a null ANDROID_ID both give "", and an
     * empty title drops the ": " joiner so only the message is toasted.
     */
    @Test
    public void emptyValuesFallBack() throws Exception {
        CynexActivity activity = start();
        assertEquals("", activity.getClipboard());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", activity.getCynexDeviceId());
        activity.showMessage("", "bağlantı yok");
        assertEquals("bağlantı yok", ShadowToast.getTextOfLatestToast());
    }
}
