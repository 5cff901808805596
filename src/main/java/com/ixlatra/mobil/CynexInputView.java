/*
 * Turns soft keyboard edits into plain appended text plus backspace and Enter key codes for a
 * Sink. The inner Connection receives the IME calls and routes them through replaceComposing, type
 * and backspace. Two pieces of state are shared: shadow, a copy of everything sent so far that the
 * IME can read back, and composing, the tail still being composed, which has already been sent.
 * reset clears both, and the activity calls it before restarting input.
 */
package com.ixlatra.mobil;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class CynexInputView extends View {
    public interface Sink { void text(String s); void key(int code); }
    private final Sink sink;
    private String composing = "";
    private final StringBuilder shadow = new StringBuilder();

    public CynexInputView(Context ctx, Sink s) { super(ctx); this.sink = s; setFocusable(true); setFocusableInTouchMode(true); }

    public void reset() { composing = ""; shadow.setLength(0); }

    @Override public boolean onCheckIsTextEditor() { return true; }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // The cursor starts at 0, matching the empty shadow left by reset.
        outAttrs.initialSelStart = outAttrs.initialSelEnd = 0;
        return new Connection();
    }

    private class Connection extends BaseInputConnection {
        Connection() { super(CynexInputView.this, false); }

        @Override public boolean commitText(CharSequence text, int newCursorPosition) {
            String s = (text == null) ? "" : text.toString();
            // A committed newline removes any composing text first and then sends the Enter code
            // 13.
            if (s.equals("\n")) { replaceComposing(""); sink.key(13); return true; }
            replaceComposing(s); // committed text replaces the composing text
            // Cleared after the replacement so the committed text is final and a later composition
            // cannot erase it.
            composing = "";
            return true;
        }

        @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
            replaceComposing(text == null ? "" : text.toString());  // for prediction like ğ
            return true;
        }

        @Override public boolean setComposingRegion(int start, int end) {
            int max = shadow.length();
            start = Math.max(0, Math.min(start, max));
            end = Math.max(start, Math.min(end, max));
            // Clamped to shadow. For example, with 5 characters, start 3 and end 9 become end 5,
            // so the last two characters become composing and the next setComposingText rewrites
            // them.
            composing = shadow.substring(start, end);
            return true;
        }

        @Override public boolean finishComposingText() { composing = ""; return true; }

        // delete length from the editor, in chars
        @Override public boolean deleteSurroundingText(int before, int after) {
            // Composing text is erased first. The after count is ignored, because
            // getTextAfterCursor reports nothing past the cursor.
            if (!composing.isEmpty()) { replaceComposing(""); composing = ""; }
            // The chars within shadow become one backspace code per code point, any beyond it one
            // each.
            int len = shadow.length(), from = Math.max(0, len - Math.max(0, before));
            backspace(shadow.codePointCount(from, len) + Math.max(0, before) - (len - from));
            return true;
        }

        @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
            if (!composing.isEmpty()) { replaceComposing(""); composing = ""; }
            backspace(Math.max(0, before)); // one backspace code per code point
            return true;
        }

        @Override public CharSequence getTextBeforeCursor(int n, int flags) {
            int len = shadow.length();
            // With shadow "hello" and n of 3 this returns "llo"; an n larger than the text returns
            // all of it.
            int from = Math.max(0, len - Math.max(0, n));
            return shadow.substring(from); // lets the editor see the recently typed text
        }

        @Override public CharSequence getTextAfterCursor(int n, int flags) { return ""; }

        @Override public boolean performEditorAction(int editorAction) {
            replaceComposing("");
            composing = "";
            sink.key(13);
            return true;
        }

        @Override public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Key downs are handled here. The matching key ups are swallowed below, so super
                // never dispatches them as a second event.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) { composing = ""; backspace(1); return true; }
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    composing = ""; sink.key(13); return true;
                }
                int unicode = event.getUnicodeChar(event.getMetaState());
                if (unicode >= 32) { composing = ""; type(new String(Character.toChars(unicode))); return true; }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                int kc = event.getKeyCode();
                if (kc == KeyEvent.KEYCODE_DEL || kc == KeyEvent.KEYCODE_ENTER || kc == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || event.getUnicodeChar(event.getMetaState()) >= 32)
                    return true;
            }
            return super.sendKeyEvent(event);
        }
    }

    private void replaceComposing(String newComposing) {
        // Keeps the shared prefix. Going from "gu" to "gü" gives common 1, so one backspace
        // removes u and only ü is typed.
        int common = 0, max = Math.min(composing.length(), newComposing.length());
        while (common < max && composing.charAt(common) == newComposing.charAt(common)) common++;
        // A shared high surrogate stays with its pair, so no half character is typed.
        if (common > 0 && Character.isHighSurrogate(composing.charAt(common - 1))) common--;
        // Counts code points, so a character made of two chars is removed with one backspace code.
        backspace(composing.codePointCount(common, composing.length()));
        type(newComposing.substring(common));
        composing = newComposing;
    }

    private void type(String s) { if (s.isEmpty()) return; sink.text(s); shadow.append(s); }

    private void backspace(int n) {
        for (int i = 0; i < n; i++) {
            // A code is sent for every step, even once shadow is empty, so the receiver still
            // deletes text it already held.
            sink.key(8); // backspace character code
            if (shadow.length() > 0) shadow.setLength(shadow.offsetByCodePoints(shadow.length(), -1));
        }
    }
}
