/*
 * Keeps token objects inside the editable text of an auto-complete field, each one a short run of
 * text covered by a TokenSpan that draws the subclass's view in its place. Tokens enter through
 * addObject, or through replaceText, which uses the suggestion recorded by
 * convertSelectionToString or else builds one with defaultObject. In both cases insertToken writes
 * the text, attaches the span and notifies the listener. Every removal goes through a text edit:
 * TokenWatcher catches each span that an edit cuts into, deletes what is left of it, clears the
 * selection and reports it. The spans are the only store of tokens, so getObjects and the lookups
 * rebuild their order from span offsets.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Token entry field: each object is a ",, " run of text drawn as the view of getViewForObject.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {

    public enum TokenClickStyle { None, Delete, Select, SelectDeselect }

    public interface TokenListener {
        void onTokenAdded(Object token);
        void onTokenRemoved(Object token);
    }

    private SeparatorTokenizer tokenizer;
    private TokenListener listener;
    private TokenClickStyle clickStyle = TokenClickStyle.None;
    private boolean allowDuplicates = true;
    /**
     * The suggestion picked from the drop-down, stored by convertSelectionToString and used once
     * by the next replaceText; null there means the typed text goes through defaultObject.
     */
    private Object pendingObject;
    /**
     * The token last tapped under a Select style, or null; TokenWatcher clears it when that
     * token's text goes away.
     */
    private TokenSpan selectedSpan;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here, after the superclass has read its attributes, so getHint is
     * already set and the watcher sees all later edits.
     */
    private void init() {
        tokenizer = new SeparatorTokenizer(new char[]{',', ';'});
        setTokenizer(tokenizer);
        addTextChangedListener(new TokenWatcher());
        updateHint();
    }

    /**
     * Called once per token as it is inserted; the span keeps the returned view and measures and
     * draws it in place of the token's text.
     */
    protected abstract View getViewForObject(Object object);

    /**
     * Returning null makes replaceText delete the typed text instead of inserting a token.
     */
    protected abstract Object defaultObject(String completionText);

    /** Called with the tapped token under the Select styles, and with null when it is deselected. */
    public void selectObject(Object object) {
    }

    public void setTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle clickStyle) {
        this.clickStyle = clickStyle;
    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    /** A copy of the tokens in text order. */
    public List<Object> getObjects() {
        List<Object> objects = new ArrayList<Object>();
        for (TokenSpan span : sortedSpans()) {
            objects.add(span.token);
        }
        return objects;
    }

    /** Appends a token after the last one. */
    public void addObject(Object object) {
        // A null object is ignored, and so is a duplicate when allowDuplicates is off; equality
        // comes from equals, through List.contains.
        if (object == null || (!allowDuplicates && getObjects().contains(object))) return;
        // Without this, an empty unfocused field would keep its hint text, and the token would be
        // inserted at 0 in front of it.
        removeHint();
        Editable text = getText();
        TokenSpan[] spans = sortedSpans();
        // The token goes after the last token, not at the end of the text: with a token at 0..3
        // and "ab" typed after it, the new token starts at 3 and "ab" moves behind it.
        int position = spans.length > 0 ? text.getSpanEnd(spans[spans.length - 1]) : 0;
        insertToken(text, position, position, object);
    }

    public void removeObject(Object object) {
        Editable text = getText();
        // Removes every equal token, not just the first. Offsets are read again for each span
        // because earlier deletions shift them; TokenWatcher makes the listener call.
        for (TokenSpan span : sortedSpans()) {
            if (span.token.equals(object)) {
                text.delete(text.getSpanStart(span), text.getSpanEnd(span));
            }
        }
        updateHint();
    }

    protected View findTokenView(Object object) {
        for (TokenSpan span : sortedSpans()) {
            if (span.token.equals(object)) return span.view;
        }
        return null;
    }

    /** Removes the selected token; returns true if one was removed, else handled. */
    protected boolean deleteSelectedObject(boolean handled) {
        if (selectedSpan == null) return handled;
        Editable text = getText();
        // Deleting the text is enough: TokenWatcher clears selectedSpan, calls selectObject(null)
        // and reports the removal.
        text.delete(text.getSpanStart(selectedSpan), text.getSpanEnd(selectedSpan));
        return true;
    }

    protected String currentCompletionText() {
        Editable text = getText();
        int end = getSelectionEnd();
        return TextUtils.substring(text, tokenizer.findTokenStart(text, end), end);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // The framework passes the chosen item here just before replaceText, so it is kept for
        // that call.
        pendingObject = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /** Turns the typed text before the cursor into a token. */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Object object = pendingObject != null ? pendingObject : defaultObject(currentCompletionText());
        // Reset so that a later completion with no chosen item falls back to defaultObject.
        pendingObject = null;
        Editable editable = getText();
        int end = getSelectionEnd();
        // The text argument is not used; the token replaces the typed run from its start to the
        // cursor.
        int start = tokenizer.findTokenStart(editable, end);
        // A null or duplicate object still clears the typed run, so completion text that did not
        // become a token is not left behind.
        if (object != null && (allowDuplicates || !getObjects().contains(object))) {
            insertToken(editable, start, end, object);
        } else {
            editable.delete(start, end);
        }
    }

    private void insertToken(Editable text, int start, int end, Object object) {
        String token = "," + tokenizer.terminateToken("");
        text.replace(start, end, token);
        // The span is attached after the replace, so TokenWatcher never sees it inside that edit;
        // it covers exactly the inserted run.
        text.setSpan(new TokenSpan(object, getViewForObject(object)), start, start + token.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (listener != null) listener.onTokenAdded(object);
    }

    private TokenSpan[] sortedSpans() {
        final Editable text = getText();
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan a, TokenSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return spans;
    }

    /** While unfocused and empty, the hint is shown as text marked with a HintSpan. */
    private void updateHint() {
        Editable text = getText();
        CharSequence hint = getHint();
        // A focused field never shows hint text, even when empty.
        if (isFocused()) {
            removeHint();
        } else if (text.length() == 0 && !TextUtils.isEmpty(hint)) {
            text.append(hint);
            text.setSpan(new HintSpan(null, Typeface.NORMAL, (int) getTextSize(), getHintTextColors(),
                    getHintTextColors()), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void removeHint() {
        Editable text = getText();
        for (HintSpan span : text.getSpans(0, text.length(), HintSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.delete(start, end);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateHint();
    }

    /** Keeps the cursor out of tokens. */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Editable text = getText();
        if (text != null && selStart == selEnd) {
            for (TokenSpan span : text.getSpans(selStart, selStart, TokenSpan.class)) {
                // A collapsed cursor strictly inside a token moves to its end. setSelection calls
                // back here with that end, which is not strictly inside, so the recursion stops
                // there. A token at 3..6 moves cursor 4 to 6, while 3 and 6 stay.
                if (text.getSpanStart(span) < selStart && selStart < text.getSpanEnd(span)) {
                    setSelection(text.getSpanEnd(span));
                    return;
                }
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Backspace with a selected token deletes the whole token and consumes the key; otherwise
        // it edits text as usual.
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteSelectedObject(false)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (clickStyle != TokenClickStyle.None && event.getActionMasked() == MotionEvent.ACTION_UP) {
            TokenSpan span = tokenAt(event.getX(), event.getY());
            if (span != null && clickStyle == TokenClickStyle.Delete) {
                Editable text = getText();
                text.delete(text.getSpanStart(span), text.getSpanEnd(span));
                // The field may now be empty; updateHint shows the hint only if focus has left.
                updateHint();
            } else if (span != null && !(clickStyle == TokenClickStyle.SelectDeselect && span == selectedSpan)) {
                if (selectedSpan != null) selectObject(null);
                selectedSpan = span;
                selectObject(span.token);
            } else if (selectedSpan != null) {
                selectedSpan = null;
                selectObject(null);
            }
        }
        return handled;
    }

    private TokenSpan tokenAt(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) return null;
        Editable text = getText();
        x += getScrollX() - getTotalPaddingLeft();
        int line = layout.getLineForVertical((int) y + getScrollY() - getTotalPaddingTop());
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            int start = text.getSpanStart(span);
            float left = layout.getPrimaryHorizontal(start);
            // A hit needs the token's start on the touched line and x within the view's width from
            // measure(); the vertical position within the line is not checked.
            if (layout.getLineForOffset(start) == line && x >= left && x < left + span.view.getWidth()) return span;
        }
        return null;
    }

    /** Any edit that cuts into a token removes the whole token and reports it. */
    private class TokenWatcher implements TextWatcher {
        /**
         * Spans cut into by the edit in progress: filled in beforeTextChanged, drained in
         * afterTextChanged.
         */
        private List<TokenSpan> removed = new ArrayList<TokenSpan>();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (count > 0 && s instanceof Spanned) {
                Spanned text = (Spanned) s;
                for (TokenSpan span : text.getSpans(start, start + count, TokenSpan.class)) {
                    // Records only spans overlapping the replaced range, so a pure insertion
                    // records none. A token at 3..6 is recorded for a deletion of 5..7 but not of
                    // 6..8.
                    if (text.getSpanStart(span) < start + count && text.getSpanEnd(span) > start) removed.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            List<TokenSpan> spans = removed;
            // A fresh list is set before the loop because s.delete below re-enters this watcher.
            removed = new ArrayList<TokenSpan>();
            for (TokenSpan span : spans) {
                int start = s.getSpanStart(span);
                // A start of -1 means the edit removed all of the span's text and the span with
                // it; otherwise the cut leftover is deleted here.
                if (start >= 0) {
                    int end = s.getSpanEnd(span);
                    // Detached before its text is deleted, so the nested beforeTextChanged does
                    // not record it and report it twice.
                    s.removeSpan(span);
                    s.delete(start, end);
                }
                if (span == selectedSpan) {
                    selectedSpan = null;
                    selectObject(null);
                }
                // Every recorded span is reported, whether its text went in the edit or here.
                if (listener != null) listener.onTokenRemoved(span.token);
            }
        }
    }

    /** Draws a token's view in place of its text. */
    private class TokenSpan extends ReplacementSpan {
        final Object token;
        final View view;

        TokenSpan(Object token, View view) {
            this.token = token;
            this.view = view;
        }

        private void measure() {
            // Caps the view at the field's inner width; before the field has a width, the view
            // picks its own.
            int width = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
            int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Laying out sets getWidth and getHeight, which draw and tokenAt read.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            measure();
            if (fm != null) {
                // Grows the line to fit the view, giving the odd pixel to the descent: height 61
                // with ascent -30 and descent 10 gives extra 21, ascent -40, descent 21. Metrics
                // never shrink.
                int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (extra > 0) {
                    fm.ascent -= extra / 2;
                    fm.descent += extra - extra / 2;
                    fm.top = fm.ascent;
                    fm.bottom = fm.descent;
                }
            }
            // The span is as wide as the view, whatever the length of the token's text.
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            measure();
            canvas.save();
            // Centres the view in the line: top 0, bottom 80 and height 60 give an offset of 10.
            // save and restore keep the translation from reaching the rest of the text.
            canvas.translate(x, top + (bottom - top - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
    }
}
