/*
 * Lets the user pick a country with its dialing code from a list loaded from a resource array, and
 * returns the choice as the activity result. The country passed in the intent is marked with a
 * check icon. Typing in the search field runs CountryFilter, which swaps the adapter's list for
 * the matches. While search text is present, the shared showSections flag hides the sticky headers
 * and fast scroll is off. onCreate binds the views before wiring search, and sets the adapter
 * before updateFastScroll and the listeners, because each of these steps reads list or its
 * adapter.
 */
package com.brimevan.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.LabeledCount;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.ClearableEditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectCountryActivity extends BaseActivity {

    /**
     * Read by the adapter's getHeaderView for every header; only updateFastScroll writes it.
     */
    private boolean showSections = true;

    private ABView actionBar;
    private StickyListHeadersListView list;

    private ClearableEditText searchField;

    private void bindViews() {

        actionBar = (ABView) findViewById(R.id.ab_view);
        actionBar.setTitleMargin(0);

        list = (StickyListHeadersListView) findViewById(R.id.list);
    }

    /**
     * Non-empty text turns headers (through showSections) and fast scroll off; empty text turns
     * both back on.
     */
    private void updateFastScroll(String searchText) {
        if (!TextUtils.isEmpty(searchText)) {
            showSections = false;
            if (list != null) {
                list.setFastScrollAlwaysVisible(false);
                list.setFastScrollEnabled(false);
            }
        } else {
            showSections = true;
            list.setFastScrollAlwaysVisible(true);
            list.setFastScrollEnabled(true);
        }
    }

    private void setupListeners() {
        actionBar.setLeftAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Only row views carrying both tags set in getView produce a result; the name and code go
        // back with RESULT_OK and the screen closes.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Integer code = (Integer) view.getTag(R.id.TAG_COUNTRY_CODE);
                String name = (String) view.getTag(R.id.TAG_COUNTRY_NAME);
                if (name != null && code != null) {
                    Intent intent = new Intent();
                    intent.putExtra(IntentConstants.extraCountry, name);
                    intent.putExtra(IntentConstants.extraCountryCode, code);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void setupSearch() {
        LinearLayout searchFieldRoot = (LinearLayout) findViewById(R.id.searchLayout);
        searchField = (ClearableEditText) searchFieldRoot.findViewById(R.id.et_search);
        searchField.clearFocus();
        // The visible-password variation combined with no-suggestions keeps the keyboard from
        // offering word suggestions.
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setHint(R.string.join_your_country_search_bar);

        searchField.setVisibility(View.VISIBLE);
        searchField.addTextChangedListener(new SimpleTextWatcher() {

            // Each keystroke refilters with the trimmed text; Filter works asynchronously, so the
            // list changes only when publishResults runs.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((Filterable) list.getAdapter()).getFilter().filter(s.toString().trim());
                updateFastScroll(s.toString());
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Done only hides the keyboard and clears focus; returning false lets the default
                // editor action handling go on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (searchField != null) {
                        UiUtils.hideKeyboard(SelectCountryActivity.this, searchField);
                        UiUtils.clearViewFocus(searchField);
                    }
                }

                return false;
            }
        });

        searchField.setTag(R.id.TAG_SEARCH, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_country);

        AnalyticsTracker.getInstance().trackScreen("Join - Your Country");

        bindViews();
        setupSearch();

        String selectedCountry = getIntent().getStringExtra(IntentConstants.extraCountry);
        ArrayList<LabeledCount> countries = MessengerUtils.loadCountryList(this, R.array.countries);
        list.setAdapter(new CountryAdapter(this, countries, selectedCountry));

        updateFastScroll("");

        setupListeners();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard on leaving; any failure is printed and ignored so onPause always
        // reaches super.
        if (getWindow() != null) {
            try {
                UiUtils.hideKeyboard(this, getWindow().getDecorView().findViewById(android.R.id.content));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Backs the list: rows come from countries, which the filter replaces, headers group rows by
     * initial, and the section index maps A to Z onto list positions.
     */
    private class CountryAdapter extends BaseAdapter implements Filterable, SectionIndexer, StickyListHeadersAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * First position of each uppercase initial, built once in the constructor from the
         * unfiltered list. Example: Afghanistan at 0, Albania at 1 and Bahamas at 2 give A→0 and
         * B→2.
         */
        private HashMap<Character, Integer> letterPositions;
        private Object[] sections;
        private String selectedCountryName;
        private CountryFilter filter;
        private ArrayList<LabeledCount> countries;
        /**
         * Snapshot of the full list, taken on the first filter pass. Later passes filter this
         * snapshot rather than the current list, so deleting characters brings matches back.
         */
        private ArrayList<LabeledCount> filteredCountries;
        /**
         * Guards filteredCountries, which performFiltering reads on the filter's worker thread.
         */
        private final Object filterLock = new Object();

        private CountryAdapter(Context context, ArrayList<LabeledCount> countries, String selectedCountryName) {
            this.context = context;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.selectedCountryName = selectedCountryName;
            this.countries = countries;

            sections = new Object[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
                    'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

            letterPositions = new HashMap<>();

            for (int i = 0; i < countries.size(); i++) {
                char ch = Character.toUpperCase(getCountry(i).getLabel().charAt(0));
                if (letterPositions.get(ch) == null) {
                    letterPositions.put(ch, i);
                }
            }
        }

        @Override
        public View getHeaderView(int i, View convertView, ViewGroup parent) {
            View result = convertView;

            int sectionId;
            // A recycled view is reused only if it is a section root; anything else is replaced by
            // a freshly inflated header.
            if (result == null || result.getId() != R.id.section_root_view) {
                result = inflater.inflate(R.layout.view_list_section, parent, false);
            }

            SectionHolder holder = (SectionHolder) result.getTag();
            holder = holder == null ? new SectionHolder(result) : holder;

            // The header id is a character code; for example, 67 is shown as "C".
            sectionId = (char) getHeaderId(i);
            holder.titleView.setText(String.format("%c", Character.valueOf((char) sectionId)));

            // No section headers while a search is active (an empty view: the list refuses null)
            return showSections ? result : new View(context);
        }

        public LabeledCount getCountry(int position) {
            return countries.get(position);
        }

        /**
         * Labels containing "Congo" are all grouped under C whatever their first letter, so a
         * label "Republic of the Congo" would get C rather than R. Every other label uses its
         * uppercase first letter.
         */
        @Override
        public long getHeaderId(int i) {
            String label = getCountry(i).getLabel();
            if (label.contains("Congo")) {
                return 'C';
            }
            return Character.toUpperCase(label.charAt(0));
        }

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new CountryFilter();
            }

            return filter;
        }

        @Override
        public Object getItem(int position) {
            return getCountry(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        /**
         * Section index to letter, for example 1 gives 'B', then looked up in letterPositions; a
         * letter with no country gives position 0.
         */
        @Override
        public int getPositionForSection(int section) {
            char ch = (char) (section + 'A');
            Integer pos = letterPositions.get(ch);
            return pos != null ? pos : 0;
        }

        /**
         * Inverse mapping by initial; for example "Chile" gives 'C' - 'A' = 2.
         */
        @Override
        public int getSectionForPosition(int position) {
            char ch = Character.toUpperCase(getCountry(position).getLabel().charAt(0));
            return ch - 'A';
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryViewHolder holder;
            View result = convertView;

            // A new row stores its holder as its tag; a recycled row reads it back.
            if (result == null) {
                result = inflater.inflate(R.layout.list_item, parent, false);
                holder = new CountryViewHolder(result);
                result.setTag(holder);
            } else {
                holder = (CountryViewHolder) result.getTag();
            }

            LabeledCount country = getCountry(position);

            Integer code = country.getCount();
            String label = country.getLabel();

            holder.countryName.setText(label);
            // The count field holds the dialing code, shown with a plus sign, so 44 becomes "+44".
            holder.countryCode.setText("+" + code);

            // The click listener reads these keyed tags back to build the result.
            result.setTag(R.id.TAG_COUNTRY_NAME, label);
            result.setTag(R.id.TAG_COUNTRY_CODE, code);

            // INVISIBLE keeps the icon's space in the row layout when the country isn't the
            // selected one.
            holder.checkedIcon.setVisibility(label.equals(selectedCountryName) ? View.VISIBLE : View.INVISIBLE);

            return result;
        }

        private class CountryFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                if (filteredCountries == null) {
                    synchronized (filterLock) {
                        filteredCountries = new ArrayList<>(countries);
                    }
                }

                if (prefix != null && prefix.length() != 0) {
                    String prefixString = prefix.toString().toLowerCase();

                    ArrayList<LabeledCount> values;
                    synchronized (filterLock) {
                        values = new ArrayList<>(filteredCountries);
                    }

                    final int count = values.size();

                    ArrayList<LabeledCount> newValues = new ArrayList<>();

                    for (int i = 0; i < count; i++) {
                        final LabeledCount value = values.get(i);
                        String valueText = value.toString().toLowerCase();

                        if (valueText.contains(prefixString)) {
                            newValues.add(value);
                        } else {
                            try {
                                Integer code = Integer.valueOf(prefixString);
                                if (StringUtils.contains(value.getCount().toString(), code.toString())) {
                                    newValues.add(value);
                                }
                            } catch (NumberFormatException e) {
                                // not a number, so no match by country code
                            }
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    ArrayList<LabeledCount> values;
                    synchronized (filterLock) {
                        values = new ArrayList<>(filteredCountries);
                    }

                    results.values = values;
                    results.count = values.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                View banner = findViewById(R.id.banner);
                banner.setVisibility((StringUtils.isNotBlank(prefix) && results.count == 0) ? View.VISIBLE : View.GONE);

                banner.setVisibility(View.VISIBLE);
                if (StringUtils.isNotBlank(prefix) && results.count == 0) {
                    if (MessengerUtils.isTablet(SelectCountryActivity.this)) {
                        banner.setPadding(10, 24, 10, 0);
                    }
                } else {
                    banner.setVisibility(View.GONE);
                }

                // The adapter's rows now come from the results; with zero matches the data set is
                // invalidated rather than just reported as changed.
                countries = (ArrayList<LabeledCount>) results.values;

                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        /**
         * Caches the three row views found once per inflated row, so recycled rows skip the
         * lookups.
         */
        private class CountryViewHolder {
            public TextView countryName;
            public TextView countryCode;
            public ImageView checkedIcon;

            public CountryViewHolder(View root) {
                countryName = (TextView) root.findViewById(R.id.country);
                countryCode = (TextView) root.findViewById(R.id.country_code);
                checkedIcon = (ImageView) root.findViewById(R.id.country_checked);
            }
        }

        /**
         * Built by getHeaderView from a header view; only titleView is read there.
         */
        private class SectionHolder {
            public ViewGroup sectionRoot;
            public TextView titleView;

            public SectionHolder(View root) {
                sectionRoot = (ViewGroup) root.findViewById(R.id.section_root_view);
                titleView = (TextView) root.findViewById(R.id.tv_title);
            }
        }
    }
}
