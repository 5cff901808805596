package com.ixlatra.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.ixlatra.mobil.stubs.Launcher;
import com.ixlatra.mobil.stubs.ShadowCynexActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CynexActivityTest {
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    static CynexInputView inputView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CynexInputView) return (CynexInputView) content.getChildAt(i);
        }
        throw new AssertionError("no CynexInputView in the content view");
    }

    @Test
    public void startOpensPatcherActivityWithTheEngineRunning() throws Exception {
        Activity activity = Launcher.launch();

        assertEquals(PatcherActivity.class, activity.getClass());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        CynexInputView input = inputView(activity);
        assertTrue(input.isAttachedToWindow());
        assertEquals(1, input.getLayoutParams().width);
        assertEquals(1, input.getLayoutParams().height);
        assertEquals(Math.round(activity.getWindowManager().getDefaultDisplay().getRefreshRate()),
                ShadowCynexActivity.displayRate);
        assertTrue(ShadowCynexActivity.displayRate > 0);
    }
}
