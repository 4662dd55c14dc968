/*
 * Adapts a contacts cursor into a list with sticky section headers, a fast-scroll alphabet index
 * and multi-selection keyed by the phone string in column 0. swapCursor is where new data arrives:
 * it resets the duplicate rows, points the AlphabetIndexer at the cursor, selects any preselected
 * keys and posts a CursorWithIds event. While a filter is set, it also records rows whose number
 * repeats an earlier one, and bindView hides those rows. A DataSetObserver registered in the
 * constructor gathers recent contacts into contactList on each change and clears the selected id
 * and number sets on invalidation. Columns are read partly by index (0 number, 1 name, 2 group)
 * and partly by name.
 */
package com.brimevan.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.brimevan.android.R;
import com.brimevan.android.events.CursorWithIds;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.models.PhoneContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactCursorAdapter extends SimpleCursorAdapter implements SectionIndexer, StickyListHeadersAdapter {

  private Context context;
  private LayoutInflater inflater;
  private AlphabetIndexer sectionIndexer;
  private HashSet<String> selectedIds = new HashSet<>();
  private HashSet<String> selectedNumbers = new HashSet<>();
  /**
   * Cursor positions whose number already appeared higher up; it stays null until
   * collectDuplicates sees a row, and each non-null swapCursor resets it to null.
   */
  private ArrayList<Integer> duplicateRows = null;
  private boolean headersEnabled = true;
  /**
   * Set by setFilter; enables duplicate hiding and the narrower right padding on the check icon.
   */
  private boolean filtering;
  private ArrayList<PhoneContact> contactList;
  /**
   * Selected keys in insertion order; they survive cursor swaps because nothing here clears them.
   */
  private LinkedHashSet<String> selectedContacts;
  /**
   * Keys to select automatically whenever a non-null cursor arrives; null or empty skips that
   * step.
   */
  private HashSet<String> preselected;

  public ContactCursorAdapter(Context context, HashSet<String> preselected) {
    super(context,
        R.layout.view_contact, null, new String[] {  }, new int[] {  }, 0);

    this.context = context;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.selectedContacts = new LinkedHashSet<>();
    this.preselected = preselected;
    this.contactList = new ArrayList<>();


    // super.swapCursor notifies these callbacks: a non-null cursor leads to onChanged and a null
    // one to onInvalidated.
    this.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        rebuildContactList();
      }

      @Override
      public void onInvalidated() {
        super.onInvalidated();
        if (selectedNumbers != null) {
          selectedNumbers.clear();
          selectedIds.clear();
        }
      }
    });


  }

  /**
   * Walks forward from the cursor's current position, so only rows after it are checked. For
   * numbers A, B, A starting before the first row, position 2 is recorded. Empty numbers are never
   * counted, and any exception ends the walk, keeping the positions found so far.
   */
  private void collectDuplicates(Cursor cursor) {
    String number;
    ArrayList<String> numbers = new ArrayList<>();

    try {
      while (cursor.moveToNext()) {
        if (duplicateRows == null) {
          duplicateRows = new ArrayList<>();
        }

        number = cursor.getString(0);

        if (!TextUtils.isEmpty(number)) {
          if (numbers.contains(number)) {
            duplicateRows.add(cursor.getPosition());
          } else {
            numbers.add(number);
          }

        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    numbers.clear();

  }

  /**
   * Scans from the top and appends each recent contact not already in contactList. It steps over
   * favorites and stops at the first row of any other group, so it depends on those two groups
   * leading the cursor. The list is only added to here, never cleared.
   */
  private void rebuildContactList() {

    Cursor cursor;
    Integer group;
    PhoneContact contact;

    for(int i = 0; i < getCount(); i++) {
      cursor = (Cursor) getItem(i);

      if (cursor != null) {
        group = cursor.getInt(cursor.getColumnIndex("contact_group"));

        if (MessageConstants.ContactGroup.RECENT.equals(group)) {

          contact = new PhoneContact(cursor.getString(cursor.getColumnIndex("display_name"))
              , cursor.getString(0), MessageConstants.ContactGroup.RECENT
              , cursor.getInt(cursor.getColumnIndex("has_mm")));

          if (contactList != null && !contactList.contains(contact)) {
            contactList.add(contact);
          }

        } else if (MessageConstants.ContactGroup.FAVORITE.equals(group)) {
          // favorites are skipped, the leading groups go on
        } else {
          break;
        }

      }
    }
  }

  /**
   * The view is built even when headers are disabled; an empty View is returned in that case.
   */
  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    // A recycled view without a title view, such as the blank View returned when headers are off,
    // is replaced. Its tag is cleared so a fresh holder is built.
    if (convertView == null || convertView.findViewById(R.id.tv_title) == null) {
      convertView = inflater.inflate(R.layout.view_contact_section, parent, false);
      convertView.setTag(null);
    }

    SectionViewHolder viewHolder = (SectionViewHolder) convertView.getTag();
    if (viewHolder == null) {
      viewHolder = new SectionViewHolder(convertView);
    }

    // '#' is the fallback; otherwise the header id is cast back to its char, so 'K' shows "K".
    char headerChar = '#';
    try {
      headerChar = (char) getHeaderId(position);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }

    if (headerChar == '!') {
      viewHolder.titleText.setText(context.getString(R.string.contacts_favorites_label));
    } else if (headerChar == '$') {
      viewHolder.titleText.setText(context.getString(R.string.contacts_recent_label));
    } else {
      viewHolder.titleText.setText(String.format("%c", headerChar));
    }

    // The header text is filled either way; when headers are disabled a blank View is handed back
    // instead.
    return !headersEnabled ? new View(context) : convertView;

  }

  public LinkedHashSet<String> getSelectedContacts() {
    return selectedContacts;
  }

  public void setFilter(CharSequence filterText) {

    if(!TextUtils.isEmpty(filterText)) {
      filtering = true;
    } else {
      filtering = false;
      if (duplicateRows != null) {
        duplicateRows.clear();
      }
    }

  }

  public void setHeadersEnabled(boolean enabled) {
    headersEnabled = enabled;
  }

  public boolean isSelected(String key) {
    return selectedContacts.contains(key);
  }

  /**
   * Returns whether the set changed: true when a new key is added or an existing key is removed.
   */
  public boolean setSelected(String key, boolean selected) {
    if(selected) {
      return selectedContacts.add(key);
    }
    return selectedContacts.remove(key);
  }

  // '!' marks the favorites section, '$' the recent one
  @Override
  public long getHeaderId(int position) {
    // The group comes from column 2 and the name from column 1. Empty names and first letters
    // outside A–Z after upper-casing fall into '#'. For example, "bob" gives 'B' and "émile" gives
    // 'É', which is above 'Z', so it becomes '#'.
    Cursor cursor = (Cursor)getItem(position);
    long sectionId;
    int group = cursor.getInt(2);

        if (MessageConstants.ContactGroup.FAVORITE.equals(group)) {
          sectionId = '!';
        } else if (MessageConstants.ContactGroup.RECENT.equals(group)) {
          sectionId = '$';
        } else {

          String name = cursor.getString(1);
          char firstChar = TextUtils.isEmpty(name) ? '#' : Character.toUpperCase(name.charAt(0));
          sectionId = firstChar < 'A' || firstChar > 'Z' ? '#' : firstChar;

        }


    return sectionId;
  }

  public ArrayList<PhoneContact> getContactList() {
    return contactList;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {

    ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
    if (viewHolder == null) {
      viewHolder = new ContactViewHolder(view);
      view.setTag(viewHolder);
    }

    // Visibility is set in both branches because recycled views may carry GONE from an earlier
    // duplicate row.
    if (filtering && (duplicateRows != null && duplicateRows.contains(cursor.getPosition()))) {
      view.setVisibility(View.GONE);
    } else {
      view.setVisibility(View.VISIBLE);
    }

    String phone = cursor.getString(0);
    String name = cursor.getString(1);
    cursor.getInt(cursor.getColumnIndex("has_mm"));

    try {
      // On a parse failure the raw column value is kept; selection below still uses the raw column
      // 0, not this formatted text.
      phone = MessengerUtils.formatInternational(phone);
    } catch (NumberParseException e) {
      e.printStackTrace();
    }

    if (StringUtils.isNotBlank(name)) {
      // The first word is bold and the rest plain, with both parts HTML-encoded: "Ann Lee Smith"
      // becomes "<b>Ann</b> Lee Smith", because the substring keeps its leading space.
      String[] split = StringUtils.split(name, ' ');

      if (split.length < 2) {
        viewHolder.primaryText.setText(Html.fromHtml(String.format("<b>%s</b>", TextUtils.htmlEncode(name))));
      } else {
        viewHolder.primaryText.setText(Html.fromHtml(String.format("<b>%s</b> %s", TextUtils.htmlEncode(split[0]),
            TextUtils.htmlEncode(name.substring(split[0].length())))));
      }
      viewHolder.secondaryText.setVisibility(View.VISIBLE);
    } else {
      viewHolder.primaryText.setText(Html.fromHtml(String.format("<b>%s</b>", phone)));
      viewHolder.secondaryText.setVisibility(View.VISIBLE);
    }

    if (phone != null ) {
      viewHolder.secondaryText.setText(phone);
    }

    view.setSelected(isSelected(cursor.getString(0)));
    view.setTag(R.id.TAG_CURSOR_POSITION, cursor.getPosition());

    // While filtering, both sides use the no-scroller dimension; otherwise the right side uses the
    // with-scroller dimension.
    if (filtering) {
      viewHolder.checkIcon.setPadding((int) context.getResources().getDimension(R.dimen.contact_no_scroller), 0, (int) context.getResources().getDimension(R.dimen.contact_no_scroller), 0);
    } else {
      viewHolder.checkIcon.setPadding((int) context.getResources().getDimension(R.dimen.contact_no_scroller), 0, (int) context.getResources().getDimension(R.dimen.contact_with_scroller), 0);
    }


  }

  @Override
  public int getPositionForSection(int section) {
    // No indexer exists until the first non-null cursor arrives, so position 0 is returned until
    // then.
    return null == sectionIndexer ? 0 : sectionIndexer.getPositionForSection(section);
  }

  @Override
  public int getSectionForPosition(int position) {
    // Favorite and recent rows map to section 0, the leading space entry of the alphabet; other
    // rows go to the indexer.
    int index = 0;
    if (null == sectionIndexer) {
      index = 0;
    } else {
      Cursor cursor = (Cursor) getItem(position);
      Integer group = cursor.getInt(2);
      if (MessageConstants.ContactGroup.FAVORITE.equals(group)) {
        index = 0;
      } else if(MessageConstants.ContactGroup.RECENT.equals(group)) {
        index = 0;
      } else {
        index = sectionIndexer.getSectionForPosition(position);
      }

    }

    return index;
  }

  @Override
  public Object[] getSections() {
    return null == sectionIndexer ? null : sectionIndexer.getSections();
  }

  @Override
  public Cursor swapCursor(Cursor c) {

    if (c != null) {

      duplicateRows = null;
      if (null == sectionIndexer) {
        // The alphabet starts with a space, so section 0 is that space and '#' comes last.
        sectionIndexer = new AlphabetIndexer(c, c.getColumnIndex("name_for_sort"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ#");
      } else {
        sectionIndexer.setCursor(c);
      }

      if (preselected != null && preselected.size() > 0) {

        // The finally block restores the starting position and posts the event even if the scan
        // throws.
        int cursorPosition = c.getPosition();
        try {
          String key;

          while (c.moveToNext()) {
            key = c.getString(0);
            if (preselected.contains(key)) {
              setSelected(key, true);
            }
          }
        } finally {
          c.moveToPosition(cursorPosition);
          BusHolder.getBus().post(new CursorWithIds(preselected, c));
        }
      }
    }

    // Runs after the position has been restored, so the duplicate scan starts where the incoming
    // cursor originally stood.
    if (filtering) {
      collectDuplicates(c);
    }


    return super.swapCursor(c);
  }

  /**
   * Views of one contact row, looked up once and kept in the row's default tag by bindView.
   */
  private class ContactViewHolder {
    public TextView primaryText;
    public ImageView checkIcon;
    public TextView secondaryText;

    public ContactViewHolder(View view) {
      primaryText = (TextView) view.findViewById(R.id.tv_primary);
      checkIcon = (ImageView) view.findViewById(R.id.iv_check);
      secondaryText = (TextView) view.findViewById(R.id.tv_secondary);
    }

  }

  private class SectionViewHolder {
    public TextView titleText;

    public SectionViewHolder(View view) {
      titleText = (TextView) view.findViewById(R.id.tv_title);
    }

  }

}
