/*
 * Tests how CynexInputView's InputConnection turns soft-keyboard edits into engine calls.
 * Composing, committing, deleting and editor actions become text calls and key 8 or 13 calls.
 * ShadowCynexActivity.line rebuilds the text the engine holds from these calls, so it must match
 * the view's own text before the cursor. connect() launches through CynexActivityTest.start(), so
 * the recorded calls begin empty.
 */
package com.ixlatra.mobil;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.ixlatra.mobil.stubs.ShadowCynexActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CynexInputViewTest {

    private static InputConnection connect() throws Exception {
        return CynexActivityTest.inputView(CynexActivityTest.start())
                .onCreateInputConnection(new EditorInfo());
    }

    @Test
    public void softKeyboardEditsReachTheEngine() throws Exception {
        InputConnection ic = connect();
        // Only the changed tail is sent. "gu" becomes "gü" as key 8 for the u plus text "ü", and
        // committing "gül" then sends just "l".
        ic.setComposingText("gu", 1);
        ic.setComposingText("gü", 1);
        ic.commitText("gül", 1);
        assertEquals("gül", ShadowCynexActivity.line.toString());
        assertEquals("gül", ic.getTextBeforeCursor(10, 0));

        ic.deleteSurroundingText(1, 0);
        // The down event sends key 8 and the up event sends nothing, so two deletions leave "g".
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("g", ic.getTextBeforeCursor(10, 0));
        // A committed newline becomes key 13, which ends the line "g", and the DONE action ends
        // "ok" the same way.
        ic.commitText("\n", 1);
        ic.commitText("ok", 1);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(List.of("g", "ok"), ShadowCynexActivity.lines);
        assertEquals(List.of("text gu", "key 8", "text ü", "text l", "key 8", "key 8", "key 13",
                "text ok", "key 13"), ShadowCynexActivity.calls);
    }

    @Test
    public void composingCountsCodePointsAndClampsItsRegion() throws Exception {
        InputConnection ic = connect();
        ic.setComposingText("a\uD83D\uDE00", 1);
        // The two texts share only "a", so a single key 8 removes the surrogate pair as one code
        // point before the new pair is sent.
        ic.setComposingText("a\uD83D\uDE03", 1);
        ic.finishComposingText();
        ic.commitText(" hello", 1);
        assertEquals("a\uD83D\uDE03 hello", ic.getTextBeforeCursor(20, 0));
        // The region ends past the text: "lo" becomes the composing text.
        ic.setComposingRegion(7, 99);
        // The text is 9 chars long, so the region 7..99 is clamped to 7..9. Replacing "lo" with
        // "p" sends two key 8 calls, then "p".
        ic.setComposingText("p", 1);
        assertEquals("a\uD83D\uDE03 help", ShadowCynexActivity.line.toString());
        assertEquals("a\uD83D\uDE03 help", ic.getTextBeforeCursor(20, 0));
        assertEquals(List.of("text a\uD83D\uDE00", "key 8", "text \uD83D\uDE03", "text  hello",
                "key 8", "key 8", "text p"), ShadowCynexActivity.calls);
        // Deleting counts chars, the code point variant code points: each takes one character.
        ic.finishComposingText();
        ic.commitText("\uD83D\uDE00", 1);
        // Two chars are exactly the surrogate pair just committed, so the line loses that one code
        // point.
        ic.deleteSurroundingText(2, 0);
        assertEquals("a\uD83D\uDE03 help", ShadowCynexActivity.line.toString());
        // The remaining code points are a, the pair, space, h, e, l and p: seven in all, so the
        // line becomes empty.
        ic.deleteSurroundingTextInCodePoints(7, 0);
        assertEquals("", ShadowCynexActivity.line.toString());
        assertEquals("", ic.getTextBeforeCursor(20, 0));
    }
}
