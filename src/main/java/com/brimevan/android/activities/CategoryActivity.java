/*
 * Shows the songs of one explore category, fetched over the network rather than from a local
 * cursor. setupList sends a Volley request for the category id taken from the intent. On success,
 * the JSON results become ExploreItems in a SongListAdapter that is set on the list directly; on
 * failure a dialog is shown. When the activity was opened from a picker, tapping a song hands only
 * that song to a create screen. Otherwise the whole list and the tapped position go to an explore
 * player.
 */
package com.brimevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.adapters.MediaCursorAdapter;
import com.brimevan.android.adapters.SongListAdapter;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.dialogs.TipManager;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.network.CategoriesRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends MediaListActivity {

    /**
     * Null until setupList reads it, so getSourceId called before then formats "null".
     */
    private String categoryId = null;
    /**
     * Null until a response parses; updateSelection checks for that.
     */
    private SongListAdapter adapter2;
    private ProgressBar progressBar;

    @Override
    protected void initViews() {
        super.initViews();

        actionBar.setTitle(getIntent().getStringExtra(IntentConstants.extraTitle));
        // When opened from a picker, the left icon becomes a back arrow.
        if (extras.getBoolean(IntentConstants.extraFromPicker, false)) {
            actionBar.setLeftImageResource(R.drawable.mm_back);
        }
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Stays visible until a response parses or a request fails. After a JSON error it keeps
        // showing.
        progressBar.setVisibility(View.VISIBLE);

        AnalyticsTracker.getInstance().trackScreen("Send - Explore - Category");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a Media tag are ignored.
        Media media = (Media) view.getTag(R.id.TAG_MEDIA);
        if (media == null) {
            return;
        }

        AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "Explore", "Category");
        ArrayList<Media> medias = adapter2.getMediaList();

        // when picking, only the tapped media is queued
        if (extras.getBoolean(IntentConstants.extraFromPicker, false)) {
            // Picker mode queues a one-element list, so the index sent is 0 whichever row was
            // tapped. All the original extras are then copied onto the intent as well.
            ArrayList<Media> mediaList = new ArrayList<>();
            mediaList.add(media);
            app.setMediaList(mediaList, -1);
            Intent i = new Intent(this, SongActivityCreate.class)
                    .putExtra(IntentConstants.extraPlaylistTag, getSourceId())
                    .putExtra(IntentConstants.extraReplyBundle, extras.getBundle(IntentConstants.extraReplyBundle))
                    .putExtra(IntentConstants.extraSongContext, getIntent().getStringExtra(IntentConstants.extraSongContext))
                    .putExtra(IntentConstants.extraIndex, 0);

            if (extras != null) i.putExtras(extras);
            startActivity(i);
        } else {
            // The whole adapter list is queued, and the tapped position becomes the start index.
            app.setMediaList(medias, -1);
            startActivity(new Intent(this, SongActivityExplore.class)
                    .putExtra(IntentConstants.extraPlaylistTag, getSourceId())
                    .putExtra(IntentConstants.extraReplyBundle, extras.getBundle(IntentConstants.extraReplyBundle))
                    .putExtra(IntentConstants.extraSongContext, getIntent().getStringExtra(IntentConstants.extraSongContext))
                    .putExtra(IntentConstants.extraIndex, position)
            );
        }
    }

    /**
     * No cursor loader is used here: the id is 0 and onCreateLoader returns null, because the list
     * is built from the network response in setupList.
     */
    @Override
    protected int getLoaderId() {
        return 0;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    protected void setupList() {
        categoryId = getIntent().getStringExtra(IntentConstants.extraCategoryId);
        MMApplication.getRequestQueue().add(CategoriesRequest.forCategory(categoryId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A missing "results" array or a malformed entry throws JSONException before
                    // the adapter is set, so the list stays empty.
                    JSONArray results = jsonObject.getJSONArray("results");
                    int length = results.length();
                    ArrayList<SongListAdapter.ExploreItem> items = new ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        items.add(new SongListAdapter.ExploreItem(results.getJSONObject(i)));
                    }
                    adapter2 = new SongListAdapter(CategoryActivity.this, items, -1);
                    adapter2.setAddButtonEnabled(true);
                    adapter2.setShowPlayingIndicator(true);
                    // createPlaylistDialog runs first so that playlistDialog exists when it is
                    // passed to the playlist picker for the tapped media.
                    adapter2.setMediaClickListener(new SongListAdapter.OnMediaClickListener() {
                        @Override
                        public void onMediaClick(Media media) {
                            createPlaylistDialog();
                            MessengerUtils.showPlaylistPicker(CategoryActivity.this, media, playlistDialog);
                        }
                    });
                    listView.setAdapter(adapter2);
                    // Item clicks are wired only after the adapter exists, so onItemClick never
                    // reads a null adapter2.
                    listView.setOnItemClickListener(CategoryActivity.this);
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A lost connection gets its own dialog. Any other request error hides the
                // progress bar and shows the general error dialog.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    if (isTrackingEnabled()) {
                        TipManager.getInstance().clear();
                    }

                    new AlertDialog.Builder(CategoryActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.no_internet_dialog_title)
                            .setMessage(R.string.no_internet_dialog_body)
                            .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    progressBar.setVisibility(View.GONE);
                    MessengerUtils.showGeneralErrorDialog(CategoryActivity.this);
                }

            }
        }));
    }

    @Override
    protected String getSourceId() {
        // Example: category id "42" gives "CategoryActivity_42".
        return String.format("%s_%s", CategoryActivity.class.getSimpleName(), categoryId);
    }

    /**
     * Left empty because this list comes from the network response, not from library data.
     */
    @Override
    protected void libraryDataInvalidated(LibraryDataInvalidatedEvent e) {
    }

    @Override
    protected void updateSelection(String currentPlayingKey, boolean playing) {
        // updatePlayingKey reports whether anything changed, and the list is redrawn only in that
        // case.
        if (adapter2 != null && adapter2.updatePlayingKey(currentPlayingKey, playing)) {
            adapter2.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected MediaCursorAdapter createAdapter() {
        // the list adapter is set in setupList()
        return null;
    }

}
