/*
 * Contact token entry field: each entry is drawn as an inflated chip whose name uses mm_blue with
 * a black comma. Typed text with no suggestion becomes a Contact through defaultObject.
 * performCompletion takes the first adapter item when no row is highlighted. selectObject with a
 * contact turns that chip white and hides the keyboard. selectObject with null restores the chip
 * held in selectedToken. The input connection is wrapped so a keyboard delete goes to
 * deleteSelectedObject before any text is removed.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Contact;

// defining our own completionview in order to override a few functions.
public class ContactsCompletionView extends TokenCompleteTextView {

    /**
     * The contact whose chip is currently white. It is set by selectObject with a contact, then
     * read and cleared by selectObject(null).
     */
    private Contact selectedToken;

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(Object object) {

        Contact contact = (Contact)object;
        // Inflated with attachToRoot false, so the chip comes back detached and the parent only
        // supplies layout params.
        LinearLayout view = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        RobotoTextView name = (RobotoTextView)view.findViewById(R.id.name);

        // The comma gets its own colour through HTML markup, and Html.fromHtml turns that into a
        // span over the blue text colour. The SPANNABLE buffer keeps that span.
        String comma = "<font color='black'>,</font>";
        String convertedText = contact.getName()+comma;


        name.setTextColor(getResources().getColor(R.color.mm_blue));
        name.setText(Html.fromHtml(convertedText), TextView.BufferType.SPANNABLE);

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        int index = completionText.indexOf('@');
        if (index == -1) {
            return new Contact(completionText, completionText.replace(" ", "") + "@example.com");
        } else {
            return new Contact(completionText.substring(0, index), completionText);
        }
    }

    @Override
    public void selectObject(Object object) {

        // A contact highlights its chip. Null means the highlight is leaving, and the else branch
        // restores the previously highlighted chip.
        if (object != null) {
            selectedToken = (Contact) object;

            LinearLayout layout = (LinearLayout) findTokenView(selectedToken);

            RobotoTextView name = (RobotoTextView) layout.findViewById(R.id.name);



            // This is the same markup as getViewForObject, but the comma is white too, so the
            // whole chip text turns white together.
            String comma = "<font color='white'>,</font>";

            String convertedText;

            convertedText = selectedToken.getName()+comma;

            name.setTextColor(Color.WHITE);
            name.setText(Html.fromHtml(convertedText), TextView.BufferType.SPANNABLE);

            //  try to invalidate the child of the layout
            invalidate();

            //  make the keyboard go away
            UiUtils.hideKeyboard(getContext(), this);

        } else {

            //  leaving token, while setting it back to blue text - convoluted approach
            if(selectedToken != null){
                LinearLayout layout = (LinearLayout) findTokenView(selectedToken);
                // A missing chip view is skipped, and selectedToken is still cleared below.
                if(layout != null){
                    RobotoTextView name = (RobotoTextView) layout.findViewById(R.id.name);
                    name.setTextColor(getResources().getColor(R.color.mm_blue));
                    String convertedText = selectedToken.getName()+"<font color='black'>,</font>";
                    name.setText(Html.fromHtml(convertedText), TextView.BufferType.SPANNABLE);
                    //  try to invalidate the child of the layout
                    invalidate();
                }
            }

            selectedToken = null;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Clearing IME_FLAG_NO_ENTER_ACTION lets the keyboard show its action key.
        // IME_FLAG_NO_EXTRACT_UI stops landscape keyboards from replacing the field with a
        // full-screen editor.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        outAttrs.imeOptions|=EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // With mutable true, the wrapper allows setTarget to swap the underlying connection later.
        return new DeleteAwareInputConnection(conn, true);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Back clears focus and returns false, so the key still reaches the IME. Any other key
        // goes through dispatchKeyEvent, and that result is returned.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            clearFocus();
        } else {

            return super.dispatchKeyEvent(event);

        }

        return false;
    }

    @Override
    protected void replaceText(CharSequence Text){
        // Any exception from the base replaceText is printed and swallowed, so the caller sees a
        // normal return.
        try{
            super.replaceText( Text);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void performCompletion() {

        //  finds if there is a selected item
        int listSelection = getListSelection();

        Object firstObject;
        // When no row is highlighted (-1) and enough text is typed to filter, the first adapter
        // item is used. If the adapter is null or empty, a Contact built from the current text is
        // used instead. A highlighted row or too little text goes to the base completion.
        if (listSelection == -1 && enoughToFilter()) {
            if (getAdapter() != null && getAdapter().getCount() > 0) {
                firstObject = getAdapter().getItem(0);
            } else {
                firstObject = defaultObject(currentCompletionText());
            }

            // replaceText receives the object's toString, so an object that prints as empty leaves
            // the text alone.
            if (!TextUtils.isEmpty(firstObject.toString())) {
                replaceText(firstObject.toString());
            }

        } else {
            super.performCompletion();
        }


    }


    private class DeleteAwareInputConnection extends InputConnectionWrapper {
        public DeleteAwareInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // deleteSelectedObject(false) is tried first. The surrounding text is deleted only
            // when it returns false.
            return deleteSelectedObject(false) || super.deleteSurroundingText(beforeLength, afterLength);
        }
    }






}
