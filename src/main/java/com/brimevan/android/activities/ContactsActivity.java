/*
 * Lets the user pick message recipients from a contact list filled by a cursor loader, with a
 * token field above it where typed text filters the list and chosen contacts appear as tokens.
 * Typing restarts the loader with the query and the adapter's recent contacts. List taps and bus
 * events add or remove tokens, and token callbacks keep the adapter's selected set in step with
 * the field. The fields typedCount and tokenStart track where uncommitted typed text sits after
 * the tokens, and several methods rely on them to delete that text. On submit, the selected
 * numbers go to a playlist service, a media send, a caller result, or the music picker, depending
 * on intent flags read in onCreate.
 */
package com.brimevan.android.activities;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.brimevan.android.R;
import com.brimevan.android.adapters.ContactCursorAdapter;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.ContactAlreadyExistsEvent;
import com.brimevan.android.events.CursorWithIds;
import com.brimevan.android.events.MessageReloadRequest;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.ActivityIds;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.AppException;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.ContactsCursorLoader;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Contact;
import com.brimevan.android.models.ImageText;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.PhoneContact;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.ContactsCompletionView;
import com.brimevan.android.views.FrameLayoutRootView;
import com.brimevan.android.views.TokenCompleteTextView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives loader callbacks for the contacts cursor and token callbacks from the completion view;
 * it registers with the event bus in onCreate and unregisters in onDestroy.
 */
public class ContactsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, TokenCompleteTextView.TokenListener {

    public static final String TAG = ContactsActivity.class.getName();

    /**
     * A single id per class is reused for every initLoader and restartLoader call, so each restart
     * replaces the previous contacts query instead of adding a second loader.
     */
    private final int loaderId = ActivityIds.getActivityId(ContactsActivity.class);

    private FrameLayoutRootView rootView;
    private ABView actionBarView;
    private StickyListHeadersListView contactList;
    private View addContactButton;
    private View emptyView;
    private ContactCursorAdapter contactsAdapter;
    private SQLiteOpenHelper dbHelper;
    /**
     * True only between onResume and onPause; onNewMessages shows its dialog only while this
     * holds.
     */
    private boolean resumed;

    /**
     * returnResult, createFlow, skipSelection and dbSync are overwritten from intent extras in
     * onCreate; showBack is the inverse of the from-create extra.
     */
    private boolean returnResult = false;
    private boolean showBack = false;
    private boolean createFlow = false;
    private boolean skipSelection = false;
    private boolean dbSync = false;

    //TO MESSAGE FIELD
    private RelativeLayout searchLayout;
    private ContactsCompletionView completionView;
    private TextView searchHintView;
    private String searchHint;
    /**
     * Characters typed since the last token or commit. beforeTextChanged adds each insertion and
     * resets to zero on any edit that inserts nothing; typing "a" then "b" gives 2, and a
     * backspace then gives 0.
     */
    private int typedCount = 0;
    /**
     * Offset in the editable text where pending typed text begins, just after the tokens;
     * updateTokenStart sets it after tokens are added or removed.
     */
    private int tokenStart = 0;
    /**
     * Row id from the original-row-id extra. onCreateLoader consumes it once and resets it to -1,
     * so later restarts pass no row id.
     */
    private long targetContactId;
    /**
     * Last query handed to the loader; showCursorResults reapplies it as the adapter filter when a
     * cursor arrives.
     */
    private String searchQuery = "";

    /**
     * Must run after setContentView and before setupSearch and setupListeners, which dereference
     * these views; it also caches the hint string that stripSeparators removes from queries.
     */
    private void bindViews() {
        rootView = (FrameLayoutRootView) findViewById(R.id.root_view);
        actionBarView = (ABView) findViewById(R.id.ab_view);
        actionBarView.setTitleMargin(0.0F);
        contactList = (StickyListHeadersListView) findViewById(R.id.list);
        addContactButton = findViewById(R.id.add_contact);
        emptyView = findViewById(R.id.empty);

        searchHint = getString(R.string.contacts_to);
    }

    /**
     * Returns a normalized number capped at 18 characters, or an empty string. Input shorter than
     * 9 characters returns empty without parsing. The normalized value is kept only if it differs
     * from its own international formatting; if the two match, or parsing throws, the result is
     * empty.
     */
    private String normalizeNumber(String qnumber) {
        String textNumber = "";
        if (qnumber.length() < 9){
            return textNumber;
        }
        try {
            // StringUtils.substring caps the length at 18 without throwing on shorter strings.
            textNumber = StringUtils.substring(MessengerUtils.normalizePhoneNumber(qnumber), 0, 18);
            if (!textNumber.equals(MessengerUtils.formatInternational(textNumber))) {
                return textNumber;
            }
        } catch (AppException e) {
            e.printStackTrace();
        } catch (NumberParseException e) {}

        return "";
    }

    /**
     * Wires the completion field: duplicate tokens are disallowed, this activity receives token
     * callbacks, and a text watcher plus an editor-action listener drive filtering and commits.
     * The hint text is set only on a fresh start, not on recreation.
     */
    private void setupSearch(Bundle savedInstanceState) {
        searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
        completionView = (ContactsCompletionView) searchLayout.findViewById(R.id.et_search);
        completionView.allowDuplicates(false);

        completionView.clearFocus();

        searchHintView = (TextView) searchLayout.findViewById(R.id.textViewSearchHint);

        completionView.setTokenListener(this);

        if (savedInstanceState == null) {
            searchHintView.setText(searchHint);
        }

        completionView.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);

                // after is the number of characters about to be inserted, so a pure deletion
                // (after == 0) resets the pending count.
                if (after >= 1) {
                    typedCount += after;
                }else{
                    typedCount = 0;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Bundle extras = new Bundle();

                // A lone space typed as the first pending character is discarded instead of
                // starting a query. With no tokens the whole field is cleared; otherwise only the
                // typedCount characters from tokenStart are deleted.
                if (typedCount == 1 && s.toString().endsWith(" ")){
                    if (completionView.getObjects() == null || completionView.getObjects().size() <= 0){
                        completionView.setText("");
                    }else{
                        try {
                            completionView.getEditableText().delete(tokenStart, tokenStart + typedCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    typedCount = 0;
                } else {
                    // Any other change strips the hint and commas from the text, refilters the
                    // adapter at once so the list narrows before the new cursor arrives, and
                    // restarts the loader with the query and the adapter's contact list as
                    // existing recents.
                    String query = stripSeparators(s.toString());
                    extras.putString(IntentConstants.extraQuery, query);
                    extras.putSerializable(IntentConstants.extraExistingRecents,
                            contactsAdapter.getContactList());

                    if (contactsAdapter != null) {
                        filterContacts(query);
                    }

                    getLoaderManager().restartLoader(loaderId, extras, ContactsActivity.this);
                }
            }
        });

        completionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // On this action the keyboard closes and focus clears; if the pending text cannot
                // be committed as a number token it is deleted, so no loose text is left after the
                // tokens.
                if (actionId == 6) {

                    UiUtils.hideKeyboard(ContactsActivity.this, completionView);
                    UiUtils.clearViewFocus(completionView);

                    if (completionView != null && completionView.getEditableText() != null && !commitPendingText()) {
                        removePendingText(null);
                    }
                } else if (actionId == 112 || actionId == 67) { //backspace or forward delete

                    // Both delete actions remove the last token, if any, and report the event as
                    // handled.
                    List<Object> objects = completionView.getObjects();
                    if (objects != null && objects.size() > 0) {
                        completionView.removeObject(objects.get(objects.size() - 1));
                    }
                    handled = true;
                }
                return handled;
            }
        });

        completionView.setVisibility(View.VISIBLE);
        completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);

        searchLayout.setTag("TAG_SEARCH");
    }

    /**
     * Consumes the event. Rows are read from the cursor's current position forward, only ids in
     * the set become tokens, and each matched id is removed so duplicate rows add one token. The
     * finally block restores the cursor position and clears and nulls the id set. A label that
     * cannot be formatted falls back to the id.
     */
    private void addTokensFromCursor(CursorWithIds cursorWithIds) {
        if (cursorWithIds == null) return;

        Cursor cursor = cursorWithIds.cursor;

        // When the event carries no cursor, the adapter's current cursor is scanned instead.
        if (cursor == null) {
            cursor = contactsAdapter.getCursor();
        }

        if (cursor == null || cursor.getCount() <= 0) return;

        completionView.requestFocus();
        int position = cursor.getPosition();

        try {
            while (cursor.moveToNext()) {
                // Column 0 holds the number used as the id and column 1 the display name, the same
                // layout the list click handler reads.
                String id = cursor.getString(0);
                String label = cursor.getString(1);

                if (TextUtils.isEmpty(id) || !cursorWithIds.ids.contains(id)) continue;

                if (TextUtils.isEmpty(label)) {
                    try {
                        label = MessengerUtils.formatInternational(id);
                    } catch (NumberParseException e) {
                        label = id;
                    }
                }

                Contact contact = new Contact(id, label);
                completionView.addObject(contact);

                cursorWithIds.ids.remove(id);
            }
        } finally {
            cursor.moveToPosition(position);
            cursorWithIds.ids.clear();
            cursorWithIds.ids = null;

            if (completionView != null) {
                completionView.clearFocus();
            }
        }
    }

    /**
     * Deletes the pending text, typedCount characters from tokenStart, then clears focus and
     * resets typedCount. If that range runs past the end of the text it is pulled back: with no
     * contact the start moves back, with a contact the count shrinks. For example, length 10,
     * tokenStart 6 and typedCount 6 give tokenStart 4 without a contact, or typedCount 4 with one.
     * Deletion errors are printed and ignored.
     */
    private void removePendingText(Contact selectedContact) {
        int editableTextLength = completionView.getEditableText().length();
        if (editableTextLength < tokenStart + typedCount) {
            if (selectedContact == null) {
                tokenStart = editableTextLength - typedCount;
            } else {
                typedCount = editableTextLength - tokenStart;
            }

        }

        try {
            completionView.getEditableText().delete(tokenStart, tokenStart + typedCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        completionView.clearFocus();

        typedCount = 0;
    }

    /**
     * Handles a contact created or found elsewhere, arriving through the bus. If the adapter's
     * recents already hold it, it is selected and tokenized only when not yet selected, and the
     * loader is not restarted. Otherwise it is prepended to recents, selected, added as a token
     * unless an equal token exists, and the loader restarts with the recents, the contact and any
     * original row id. With no recents list the loader restarts with null args, which
     * onCreateLoader turns into the default query.
     */
    private void addContact(String qnumber, String qname, Integer qcontactId) {
        if (contactsAdapter == null) return;

        ArrayList<PhoneContact> recents = contactsAdapter.getContactList();
        Bundle extras = null;

        if (recents != null) {
            PhoneContact phoneContact = new PhoneContact(qname, qnumber,
                    MessageConstants.ContactGroup.RECENT, qcontactId);

            if (recents.contains(phoneContact)) {
                if (contactsAdapter != null && !contactsAdapter.isSelected(qnumber)) {

                    Contact contact = new Contact(qnumber, qname);
                    if (contactsAdapter.getSelectedContacts() != null) {
                        contactsAdapter.getSelectedContacts().add(qnumber);
                    }
                    contactsAdapter.notifyDataSetChanged();

                    completionView.addObject(contact);
                }

                return;
            } else {
                recents.add(0, phoneContact);
            }

            selectContact(qnumber);

            completionView.requestFocus();

            Contact contact = new Contact(qnumber, qname);
            if (completionView.getObjects() == null || completionView.getObjects().size() == 0) {
                completionView.addObject(contact);

            } else {
                boolean contains = false;
                if (completionView.getObjects() != null) {
                    contains = completionView.getObjects().contains(contact);
                }
                if (!contains) {

                    completionView.addObject(contact);
                }

            }

            // -1 is the default for a missing extra and becomes null, so no row id is put into the
            // loader args.
            Long originalRowId = getIntent().getLongExtra(IntentConstants.extraOriginalRowId, -1);
            if (originalRowId.longValue() == -1) {
                originalRowId = null;
            }

            extras = new Bundle();
            extras.putSerializable(IntentConstants.extraExistingRecents, recents);
            extras.putParcelable(IntentConstants.extraPhoneContact, new PhoneContact(qname, qnumber,
                    MessageConstants.ContactGroup.RECENT, qcontactId));

            if (originalRowId != null) {
                extras.putLong(IntentConstants.extraOriginalRowId, originalRowId);
            }
        }

        getLoaderManager().restartLoader(loaderId, extras, this);
    }

    /**
     * Tries to turn the typed text after the tokens into a number token, returning true only when
     * normalizeNumber yields a non-empty value. The whole editable text, token text included, must
     * exceed 6 characters. With tokens present only the part from tokenStart is normalized, and an
     * out-of-range tokenStart gives empty and so false. A number already present as a token,
     * compared case-insensitively, is not added again but is still marked selected in the adapter.
     */
    private boolean commitPendingText() {

        boolean result = false;
        boolean present = false;
        String text = completionView.getEditableText().toString();
        String textDisplay;
        if (text != null && text.length() > 6) {
            if (completionView.getObjects() != null && completionView.getObjects().size() != 0) {
                try {
                    textDisplay = normalizeNumber(text.toString().substring(tokenStart, text.length()));
                } catch (StringIndexOutOfBoundsException e) {
                    textDisplay = "";
                    e.printStackTrace();
                }
            } else {
                textDisplay = normalizeNumber(text.toString());
            }

            if (!MessengerUtils.isBlankOrNull(textDisplay)) {
                Contact contact = new Contact(textDisplay, textDisplay);

                if (completionView.getObjects() == null || completionView.getObjects().size() == 0) {
                    // With no tokens, the pending text is cleared by moving the start back from
                    // the text length if needed, then the new token is added.
                    removePendingText(null);
                    completionView.addObject(contact);

                } else {
                    List<Object> objects = completionView.getObjects();
                    if (objects != null && objects.size() > 0) {
                        for (Object obj : objects) {
                            Contact contactItem = (Contact) obj;

                            if (contactItem != null && contactItem.getNumber() != null && textDisplay != null &&
                                    contactItem.getNumber().equalsIgnoreCase(textDisplay)) {
                                present = true;
                            }
                        }
                    }

                    if (!present) {
                        // Passing the contact makes removePendingText shrink typedCount rather
                        // than move tokenStart when the range runs past the end.
                        removePendingText(contact);
                        completionView.addObject(contact);
                    }
                }

                if (contactsAdapter != null && !contactsAdapter.isSelected(textDisplay)) {

                    contactsAdapter.setSelected(textDisplay, true);
                    contactsAdapter.notifyDataSetChanged();
                }

                UiUtils.hideKeyboard(this, completionView);

                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    private void setupListeners() {
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A touch scroll hides the keyboard only when nothing is pending, so partly typed
                // text keeps the keyboard open.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && completionView != null && typedCount < 1) {
                    UiUtils.hideKeyboard(ContactsActivity.this, completionView);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows without a tag are ignored, and the cursor row is taken from the
                // TAG_CURSOR_POSITION view tag rather than the click's position argument.
                if (contactList.isEnabled() && view.getTag() != null) {
                    Integer cursorPosition = (Integer) view.getTag(R.id.TAG_CURSOR_POSITION);
                    Cursor cursor = contactsAdapter.getCursor();
                    cursor.moveToPosition(cursorPosition);
                    String qnumber = cursor.getString(0);
                    String qname = cursor.getString(1);

                    // A contact without a name is labelled with its formatted number; if
                    // formatting fails the label stays blank.
                    if (StringUtils.isBlank(qname)) {
                        try {
                            qname = MessengerUtils.formatInternational(qnumber);
                        } catch (NumberParseException e) {
                            e.printStackTrace();
                        }
                    }

                    Contact contact = new Contact(qnumber, qname);

                    // Tapping a selected row deselects it and removes every token whose number
                    // equals the row's; tapping an unselected row selects it, deletes the pending
                    // typed text and adds a token.
                    if (contactsAdapter.isSelected(qnumber)) {

                        view.setSelected(false);
                        contactsAdapter.setSelected(qnumber, false);
                        contactsAdapter.notifyDataSetChanged();

                        if (contact != null) {
                            List<Object> objects = completionView.getObjects();
                            if (objects != null && objects.size() > 0) {
                                for (Object obj : objects) {
                                    Contact contactItem = (Contact) obj;

                                    if (contactItem != null && contactItem.getNumber() != null && contact.getNumber() != null
                                            && contactItem.getNumber().equals(contact.getNumber())) {
                                        completionView.removeObject(obj);
                                    }
                                }
                            }
                        }
                    } else {
                        view.setSelected(true);
                        selectContact(qnumber);

                        // The delete range starts at token count times 3, the offset just past the
                        // tokens, and ends after the pending text, whose end is clamped by pulling
                        // tokenStart back. For example, 2 tokens and 4 typed characters in a
                        // 10-character text delete characters 6 to 10.
                        int editableTextLength = completionView.getEditableText().length();
                        if (tokenStart + typedCount > editableTextLength) {
                            tokenStart = editableTextLength - typedCount;
                        }

                        try {
                            int objectsLength = completionView.getObjects() != null ? completionView.getObjects().size() * 3 : 0;
                            completionView.getEditableText().delete(objectsLength, tokenStart + typedCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        completionView.requestFocus();

                        completionView.addObject(contact);

                        typedCount = 0;

                        completionView.clearFocus();

                        UiUtils.hideKeyboard(ContactsActivity.this, completionView);

                    }
                }
            }
        });

        // Finishes first, then picks the exit transition: the superclass transition for a plain
        // back from a non-create entry, otherwise the vertical close animation.
        actionBarView.setLeftAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

                if (!returnResult && showBack && !dbSync) {
                    ContactsActivity.super.overrideActivityTransition(false);
                } else {
                    overridePendingTransition(R.anim.activity_close_enter,
                            R.anim.vertical_activity_close_exit);
                }
            }
        });

        actionBarView.setRightAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });

        addContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactsActivity.this, AddContactActivity.class));
            }
        });
    }

    /**
     * Commits or discards pending text, then requires at least one selected contact before
     * routing. The check reads the adapter's selected set, so tokens and adapter selection must
     * stay in step. Flags are tested in the order dbSync, showBack, returnResult, so an intent
     * carrying both dbSync and returnResult starts the playlist service and never sets a result.
     */
    private void submitSelection() {

        // Token count times 3 marks the end of token text; anything after it is pending, and it is
        // deleted when it could not be committed.
        int startToken = completionView.getObjects().size() * 3;
        int endTokens = completionView.getEditableText().length();

        boolean removed = commitPendingText();
        if (removed == false && startToken < endTokens) {
            removePendingText(null);
        }

        LinkedHashSet<String> selectedContacts = contactsAdapter.getSelectedContacts();
        // With nothing selected, an alert with only an OK button is shown and the screen stays
        // open.
        if (selectedContacts.size() < 1) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.contacts_no_selection_error_dialog_body)
                    .setPositiveButton(R.string.button_ok_button, null)
                    .show();
        } else {
            if (dbSync) {
                startService(new Intent(this, DBIntentService.class)
                        .setAction(IntentConstants.actionSendPlaylist)
                        .putExtra(IntentConstants.extraTitle,
                                getIntent().getStringExtra(IntentConstants.extraTitle))
                        .putExtra(IntentConstants.extraRecipients, selectedContacts));

                // MediaPlayer.create returns null on failure, in which case no sound plays;
                // otherwise the player releases itself when playback completes.
                MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.swoosh);
                if (mp != null) {
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }

                MessengerUtils.openMessagesLibrary(this);

            } else if (showBack) {
                // The media, image text and row id (default -1) all come from the launching
                // intent; a send error leads to showErrorDialog.
                Media mediaDb = getIntent().getParcelableExtra(IntentConstants.extraMedia);
                MessengerUtils.sendMediaMessage(this, selectedContacts, (ImageText) getIntent().getParcelableExtra(
                                IntentConstants.extraImageText), mediaDb,
                        getIntent().getLongExtra(IntentConstants.extraRowId, -1L),
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showErrorDialog();
                            }
                        });
            } else if (returnResult) {
                setResult(RESULT_OK, new Intent()
                        .putExtra(IntentConstants.extraRecipients, selectedContacts));

                finish();
            } else {
                // The default path continues to music selection, passing on the recipients and the
                // create-flow flag.
                startActivity(new Intent(this, SelectMusicActivity.class)
                        .putExtra(IntentConstants.extraRecipients, selectedContacts)
                        .putExtra(".CREATE_FLOW", createFlow));
            }
        }
    }

    /**
     * Section headers show only for an empty query. Fast scroll and its right padding turn on only
     * for an empty query with 15 or more rows after filtering; 14 rows, or any non-empty query,
     * turn them off with zero padding.
     */
    private void filterContacts(String query) {
        final int numPhoneContacts;

        if (contactsAdapter != null) {
            contactsAdapter.setHeadersEnabled(StringUtils.isEmpty(query));
            contactsAdapter.setFilter(query);
            numPhoneContacts = contactsAdapter.getCount();
        } else {
            numPhoneContacts = 0;
        }

        if ((query == null || query.length() <= 0) && numPhoneContacts >= 15) {
            setFastScroll(true);
            contactList.setPadding(0, 0,
                    (int) getResources().getDimension(R.dimen.library_listview_right_padding_fastscroll),
                    0);
        } else if (contactList != null) {
            setFastScroll(false);
            contactList.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Switches the scrollbar, the always-visible fast scroller, fast scroll and the fading edge
     * together, so they stay consistent with each other.
     */
    private void setFastScroll(boolean enabled) {
        contactList.setVerticalScrollBarEnabled(enabled);
        contactList.setFastScrollAlwaysVisible(enabled);
        contactList.setFastScrollEnabled(enabled);
        contactList.setVerticalFadingEdgeEnabled(enabled);
    }

    /**
     * Removes each occurrence of the hint text, then, if commas remain, removes them and trims.
     * Trimming happens only when a comma was present, so "ab " stays "ab " while "a,b " becomes
     * "ab". Null or empty input is returned unchanged.
     */
    private String stripSeparators(String input) {
        if (!TextUtils.isEmpty(input)) {
            input = input.replace(searchHint, "");

            if (input.contains(",")) {
                input = input.replaceAll(",", "").trim();
            }
        }

        return input;
    }

    /**
     * Calls reset() first, then shows a non-cancelable dialog that finishes the activity on OK,
     * but only when a connection is reported; offline nothing is shown.
     */
    private void showErrorDialog() {
        reset();

        if (MessengerUtils.checkInternetConnection(this)) {

            // Song record has been deleted
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.song_deleted_dialog_body)
                    .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Puts tokenStart at the current text length so pending text starts after the last token; an
     * empty field or a missing view gives 0. With keepContactSeparator set and ",," anywhere in
     * the text it steps back 2, but every call in this class passes false.
     */
    private void updateTokenStart(boolean keepContactSeparator) {
        if (completionView == null || TextUtils.isEmpty(completionView.getEditableText())) {
            tokenStart = 0;
        } else {
            tokenStart = completionView.getEditableText().length();
            if (keepContactSeparator && completionView.getText().toString() != null &&
                    completionView.getText().toString().contains(",,")) {
                tokenStart = tokenStart - 2;
            }
        }
    }

    /**
     * Refreshes the list only when setSelected reports that the selection actually changed.
     */
    private void selectContact(String qnumber) {
        boolean selectionMade = contactsAdapter.setSelected(qnumber, true);
        if (selectionMade) {
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Order matters: views are bound before the adapter and search setup, the adapter exists
     * before the text watcher can fire, listeners are attached after the intent flags are read,
     * and dbHelper is assigned before initLoader, since onCreateLoader hands it to the loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // Sends the pause action to the music service on entry.
        startService(new Intent(this, MusicAudioServiceForground.class)
                .setAction(IntentConstants.actionPause));

        bindViews();

        if (actionBarView != null) {
            actionBarView.getIvRight().setContentDescription(getString(R.string.speak_send));

            // The from-create extra defaults to true, so showBack is false unless the caller
            // passes false explicitly.
            showBack = !getIntent().getBooleanExtra(IntentConstants.extraFromCreate, true);
            if (showBack) {
                actionBarView.setLeftImageResource(R.drawable.mm_back);
                actionBarView.getIvLeft().setContentDescription(getString(R.string.speak_back_button));
            } else {
                actionBarView.getIvLeft().setContentDescription(getString(R.string.speak_close));
            }
        }

        // Preselected recipients arrive as one comma-separated string, so "a,b" becomes the set
        // {a, b}; a blank value leaves the set null.
        String extrasRecipients = getIntent().getStringExtra(IntentConstants.extraRecipients);
        HashSet<String> selectedContacts = null;
        if (!(StringUtils.isBlank(extrasRecipients))) {
            selectedContacts = new HashSet<>(Arrays.asList(extrasRecipients.split(",")));
        }
        contactsAdapter = new ContactCursorAdapter(this, selectedContacts);

        contactsAdapter.setFilter("");
        contactsAdapter.notifyDataSetChanged();
        setupSearch(savedInstanceState);

        contactList.setAdapter(contactsAdapter);

        createFlow = getIntent()
                .getBooleanExtra(".CREATE_FLOW", false);
        returnResult = getIntent().getBooleanExtra(IntentConstants.extraFromForward, false);
        skipSelection = getIntent().getBooleanExtra(IntentConstants.extraFromReply, false);
        dbSync = getIntent().getBooleanExtra(IntentConstants.extraSendPlaylist, false);
        // Consumed by the first onCreateLoader call that has args.
        targetContactId = getIntent().getLongExtra(IntentConstants.extraOriginalRowId, -1);

        if (returnResult) {
            actionBarView.setLeftImageResource(R.drawable.mm_back);
        }

        // The entry transition mirrors the exit: vertical open when entered from create, the
        // superclass transition otherwise.
        if (!showBack) {
            overridePendingTransition(R.anim.vertical_activity_open_enter,
                    R.anim.activity_open_exit);

        } else {
            super.overrideActivityTransition(true);
        }

        setupListeners();

        dbHelper = DatabaseHelper.getInstance();
        getLoaderManager().initLoader(loaderId, getIntent().getExtras(), this);

        // Runs once after the first layout. The empty view's top padding grows by one third of the
        // screen height minus the root's on-screen top and the status bar height; a 1920-pixel
        // screen, root at 75 and a 75-pixel status bar add 640 - 150 = 490.
        LayoutUtils.addOnGlobalLayoutListener(rootView, new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                LayoutUtils.removeOnGlobalLayoutListener(rootView, this);

                float emptyViewTopPadding = LayoutUtils.getDisplayMetrics(ContactsActivity.this).heightPixels / 3.0f;

                int[] location = new int[2];
                rootView.getLocationOnScreen(location);
                int topPosition = location[1];

                int statusBarHeight = LayoutUtils.getStatusBarHeight((Context) ContactsActivity.this);

                emptyViewTopPadding = emptyViewTopPadding - (topPosition + statusBarHeight);

                emptyView.setPadding(0, (int) emptyViewTopPadding + emptyView.getPaddingTop(), 0, 0);
            }
        });

        BusHolder.getBus().register(this);

        AnalyticsTracker.getInstance().trackScreen("Send - Contacts");

    }

    /**
     * Does nothing; where a transition is wanted, this class calls the superclass version
     * directly.
     */
    @Override
    protected void overrideActivityTransition(boolean entering) {
    }

    /**
     * Builds the contacts query. With args it reads recents, the selected contact and the query,
     * and consumes targetContactId so only the first load uses it. Recents are left out when
     * showBack is set and skipSelection is not. Null args give a loader with no row id, recents,
     * contact or query.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final ContactsCursorLoader cursorLoader;
        if (args != null) {

            ArrayList<PhoneContact> recents = (ArrayList<PhoneContact>) args
                    .getSerializable(IntentConstants.extraExistingRecents);

            PhoneContact selectedPhoneContact = (PhoneContact) args.getParcelable(IntentConstants.extraPhoneContact);
            Long originalRowId = targetContactId;
            targetContactId = -1l;
            searchQuery = args.getString(IntentConstants.extraQuery);

            if (originalRowId.longValue() == -1) {
                originalRowId = null;
            }

            if (showBack && !skipSelection) {
                cursorLoader = new ContactsCursorLoader(this, dbHelper, originalRowId, null,
                        selectedPhoneContact, searchQuery);

            } else {

                cursorLoader = new ContactsCursorLoader(this, dbHelper, originalRowId, recents,
                        selectedPhoneContact, searchQuery);

            }
        } else {
            cursorLoader = new ContactsCursorLoader(this, dbHelper, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        showCursorResults(loader, data);

    }

    /**
     * Drops the adapter's cursor when the loader's data is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (contactsAdapter != null) {
            contactsAdapter.swapCursor(null);
        }
    }

    /**
     * Swaps in a non-null cursor, reapplies the last query, then updates visibility. With no
     * loader filter, zero rows show the empty view and hide the search layout. With a filter,
     * search stays visible even with no matches so the query can still be edited. Errors,
     * including a failed loader cast, are printed and ignored.
     */
    public void showCursorResults(Loader<Cursor> loader, Cursor data) {

        if (contactsAdapter != null && data != null) {
            contactsAdapter.swapCursor(data);
        }
        filterContacts(searchQuery);

        if (emptyView != null && searchLayout != null) {
            try {
                if (TextUtils.isEmpty(((ContactsCursorLoader) loader).getFilter())) {
                    emptyView.setVisibility(contactsAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                    searchLayout
                            .setVisibility(contactsAdapter.getCount() <= 0 ? View.GONE : View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTokenAdded(Object token) {
        // After a token is added the query is cleared: the list refilters with an empty query, the
        // loader restarts with the current recents, and tokenStart moves to the new end of the
        // text.
        Bundle extras = new Bundle();
        String query = "";
        extras.putString(IntentConstants.extraQuery, query);
        extras.putSerializable(IntentConstants.extraExistingRecents,
                contactsAdapter.getContactList());

        if (contactsAdapter != null) {
            filterContacts(query);
        }

        getLoaderManager().restartLoader(loaderId, extras, ContactsActivity.this);

        updateTokenStart(false);
    }

    /**
     * Tokens are deselected by number in the adapter. A removed token takes its whole ",, " with
     * it, so tokenStart moves to the end of the remaining ones.
     */
    @Override
    public void onTokenRemoved(Object token) {
        if (token != null && !TextUtils.isEmpty(token.toString())) {
            Contact contact = (Contact) token;
            if (contact != null && !TextUtils.isEmpty(contact.getNumber())) {

                String destination = contact.getNumber();

                // Only a number the adapter marks selected is cleared, so an unselected one causes
                // no refresh.
                if (contactsAdapter.isSelected(destination)) {

                    contactsAdapter.setSelected(destination, false);
                    contactsAdapter.notifyDataSetChanged();
                }

                updateTokenStart(false);
            }
        }
    }

    /**
     * Uses the same two exit animations as the left action, chosen by showBack alone.
     */
    @Override
    public void onBackPressed() {
        finish();

        if (!showBack) {
            overridePendingTransition(R.anim.activity_close_enter,
                    R.anim.vertical_activity_close_exit);
        } else {
            super.overrideActivityTransition(false);
        }
    }

    /**
     * The event's generic fields carry the contact: conversationId is the number, body the name
     * and count the contact id.
     */
    @Subscribe
    public void onContactCreated(MessageReloadRequest request) {
        addContact(request.conversationId, request.body, request.count);
    }

    @Subscribe
    public void onContactPreNumbersTokenSync(CursorWithIds cursorWithIds) {
        // Events without ids, without a cursor, or arriving before the adapter exists are ignored.
        if (cursorWithIds.ids != null && cursorWithIds.ids.size() > 0 && contactsAdapter != null && cursorWithIds.cursor != null) {
            addTokensFromCursor(cursorWithIds);
        }
    }

    @Subscribe
    public void onCreateContactAlreadyExists(ContactAlreadyExistsEvent event) {
        addContact(event.number, event.name, event.contactId);
    }

    /**
     * Unregisters from the bus registered in onCreate so no further events reach this activity.
     */
    @Override
    protected void onDestroy() {
        BusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Shows the notification dialog only while resumed and when the state is enabled; events that
     * arrive while paused are dropped.
     */
    @Subscribe
    public void onNewMessages(UploadState state) {
        if (resumed && state.isEnabled()) {
            UiUtils.showNotificationDialog(this, state.priority, state.title, state.defaultId, state.timestamp,
                    getSupportFragmentManager());
        }
    }

    /**
     * Clears resumed first so bus events during the pause are ignored, marks the root view to
     * initialize again, and clears the field's focus.
     */
    @Override
    protected void onPause() {
        resumed = false;

        if (rootView != null) {
            rootView.setShouldInit(true);
        }

        if (completionView != null) {
            completionView.clearFocus();
        }

        super.onPause();
    }

    /**
     * Initializes the root view again and reapplies the field's whole text as the adapter filter,
     * not stripped of the hint or commas as the watcher's query is.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (rootView != null) {
            rootView.initialize();
        }

        if (contactsAdapter != null) {
            if (completionView != null && completionView.getText() != null) {
                contactsAdapter.setFilter(completionView.getText().toString());
            }
            contactsAdapter.notifyDataSetChanged();
        }

        // Set last, after the root view and filter are refreshed, so onNewMessages waits until
        // resume work is done.
        resumed = true;
    }
}
