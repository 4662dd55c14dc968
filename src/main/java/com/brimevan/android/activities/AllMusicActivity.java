/*
 * Lists every song in the local media table with live search, sticky letter sections, multi-select
 * deletion and playback markers. Search text flows through loadSongs, which restarts a cursor
 * loader whose SQL filters by title or artist. Results come back through onLoadFinished to
 * onCursorLoaded, which swaps the cursor and updates the no-results banner, search visibility and
 * fast scroll. Only one restart runs at a time; requests made meanwhile are folded into a single
 * pending request that onCursorLoaded runs when it finishes. Bus events for audio state, deleted
 * media and library changes either mark the playing row or reload the current query.
 */
package com.brimevan.android.activities;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brimevan.android.R;
import com.brimevan.android.adapters.MediaCursorAdapter;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.AudioServiceTerminatedEvent;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.MediaDeletedEvent;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.ActivityIds;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.DataCursorLoader;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.ClearableEditText;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AllMusicActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
	//------------------------------------------
	// FIELDS
	//------------------------------------------

	protected DataCursorLoader cursorLoader;
	/**
	 * Builds Media objects from the loader's cursor and tracks which row is marked as playing.
	 */
	protected MediaCursorAdapter adapter;
	protected ABView abView;
	protected StickyListHeadersListView listView;
	protected ClearableEditText searchField;
	/**
	 * One loader id per activity class, shared by initLoader in onCreate and restartLoader in
	 * loadSongs so both address the same loader.
	 */
	private final int loaderId = ActivityIds.getActivityId(AllMusicActivity.class);
	protected boolean loaded = false;
	/**
	 * Set while a loader restart is pending and cleared in onCursorLoaded; loadSongs holds the
	 * latest request while it is set and onCursorLoaded runs it afterwards.
	 */
	private boolean loading = false;
	/**
	 * Together with pendingQuery and pendingOverride, records the request that arrived while
	 * loading was set. Only the newest query is kept, so typing "a" then "ab" during a load leads
	 * to one reload for "ab".
	 */
	private boolean hasPendingLoad = false;
	private String pendingQuery;
	private boolean pendingOverride = false;
	/**
	 * Posts the delayed playing-row update in onAudioStateChanged; every new audio state first
	 * clears what is queued here.
	 */
	protected final Handler audioStateHandler = new Handler();
	protected boolean isResumed = false;
	/**
	 * The raw search text, not trimmed, used only to decide headers and fast scroll in
	 * updateListPadding.
	 */
	private String searchQuery = "";
	private View rootView, bannerView, paddingButton;
	private ActionMode actionMode;

	//------------------------------------------
	// PRIVATE CORE METHODS
	//------------------------------------------

	private void updateListPadding(String filter) {
		// Section headers show only with an empty filter. Fast scroll and its right padding need
		// both no filter and at least 15 rows, so 14 unfiltered songs get a plain list with no
		// padding.
		int listCount = 0;
		if (this.adapter != null) {
			this.adapter.setSectionHeaderVisible(StringUtils.isEmpty(filter));
			listCount = this.adapter.getCount();
		}

		if ((filter == null || filter.length() <= 0) && listCount >= 15) {
			//need to set fast scroll
			setFastScrollEnabled(true);
			listView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.library_listview_right_padding_fastscroll), 0);
		} else {
			if (listView != null) {
				setFastScrollEnabled(false);
				listView.setPadding(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Despite the name, this deletes: each checked position is read from the list, and its
	 * media_id is sent both to the database service for removal and to the audio service to drop
	 * it from playback.
	 */
	private void addSelectedToQueue(ArrayList<Integer> ids) {
		for (int i = 0; i < ids.size(); i++) {
			Cursor cursor = (Cursor) listView.getItemAtPosition(ids.get(i));

			if (cursor != null) {
				Long mediaId = cursor.getLong(cursor.getColumnIndex("media_id"));
				if (mediaId != null) {
					Intent intent = new Intent(this, DBIntentService.class)
							.setAction(IntentConstants.actionDeleteMediaFromLibrary)
							.putExtra(IntentConstants.extraId, mediaId);
					this.startService(intent);

					Intent audioIntent = new Intent(this, MusicAudioServiceForground.class)
							.setAction(IntentConstants.actionRemoveMediaById)
							.putExtra(IntentConstants.extraId, mediaId);
					startService(audioIntent);
				}
			}
		}
	}

	/**
	 * If a load is in flight, the request is stored and override is ORed in, so a forced reload is
	 * not lost when a later plain request replaces the query.
	 */
	private void loadSongs(String query, boolean override) {
		if (loading) {
			pendingQuery = query;
			pendingOverride = pendingOverride || override;
			hasPendingLoad = true;
			return;
		}

		if (query != null) {
			query = query.trim();
		}

		// A plain request for the same trimmed query the current loader was built with is skipped;
		// only override forces a reload, for example after a deletion.
		if (this.cursorLoader != null && query != null && !override && query.equals(this.cursorLoader.getTag())) {
			return;
		}

		// Set before restarting so that any loadSongs call until onCursorLoaded is queued instead
		// of starting a second load.
		loading = true;
		Bundle b = new Bundle();
		b.putString(IntentConstants.extraQuery, query);
		this.getLoaderManager().restartLoader(this.loaderId, b, this);
	}

	private void initViews() {
		rootView = findViewById(R.id.root_view);
		abView = (ABView) findViewById(R.id.ab_view);
		listView = (StickyListHeadersListView) rootView.findViewById(R.id.list);
		bannerView = findViewById(R.id.banner);
	}

	private void setFastScrollEnabled(boolean enabled) {
		if (listView != null) {
			listView.setVerticalScrollBarEnabled(enabled);
			listView.setFastScrollAlwaysVisible(enabled);
			listView.setFastScrollEnabled(enabled);
			listView.setVerticalFadingEdgeEnabled(enabled);
		}
	}

	private void createAdapter() {
		// Overrides rely on the column order of the SELECT in onCreateLoader: 1 media_id, 2
		// artist, 3 title, 4 image, 5 media path, 6 duration, 7 video_id, 8 video_type, 9 selected
		// image, 10 username.
		this.adapter = new MediaCursorAdapter(this) {
			@Override
			protected long getSortKey(SQLiteCursor cursor) {
				//account for NULL titles
				String title = cursor.getString(3);
				// The section key is the title's first letter in upper case; "beat" gives 'B',
				// while "9 lives", a blank title or a null title all fall under '#'.
				char key = '#';

				if (!StringUtils.isBlank(title)) {
					key = Character.toUpperCase(title.charAt(0));
					if (key < 'A' || key > 'Z') {
						key = '#';
					}
				}

				return key;
			}

			@Override
			protected Media cursorToMedia(Cursor c) {
				Long mediaId = c.getLong(1);
				String artist = c.getString(2);
				String title = c.getString(3);
				String image = c.getString(4);
				String media = c.getString(5);
				Long duration = c.getLong(6);
				String mediaType = c.getString(8);
				String videoId = c.getString(7);
				String selectedImage = c.getString(9);
				String username = c.getString(10);

				// The identifier combines this class name and the media id, and is the key the
				// playing-row marker compares with.
				String identifier = MusicAudioServiceForground.buildMediaIdKey(AllMusicActivity.class.getSimpleName(), mediaId);
				Media m = new Media(mediaId, artist, null, title, media, image, duration, videoId, mediaType, selectedImage, username);
				// The genre field carries video_id; the click handler matches rows on it to find
				// the song's index.
				m.setGenre(videoId);
				m.setMediaType(mediaType);
				m.sender = identifier;
				return m;
			}

			@Override
			public long getItemId(int position) {
				final Cursor c = (Cursor) this.getItem(position);
				// Row ids are media ids, with -1 when the adapter has no row at that position.
				return c != null ? c.getLong(1) : -1;
			}
		};
	}

	private void setSearchVisible(boolean visible) {
		if (this.searchField != null) {
			this.searchField.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		// The padding button is hidden but keeps its space while search shows, and is removed
		// entirely with the search field.
		if (this.paddingButton != null) {
			this.paddingButton.setVisibility(visible ? View.INVISIBLE : View.GONE);
		}
	}

	protected AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				final Media entryMedia = (Media) view.getTag(R.id.TAG_MEDIA);

				//if view has a medias tag load all medias for it
				if (entryMedia != null) {
					ArrayList<Media> all = adapter.getMediaList();
					String tag = AllMusicActivity.class.getSimpleName();

					//get the right media index within the list
					int j = 0;
					for (int i = 0; i < all.size(); i++) {
						final Media arrayMedia = all.get(i);
						if (entryMedia.getGenre().equalsIgnoreCase(arrayMedia.getGenre())) {
							j = i;
							break;
						}
					}

					// The whole list goes to the app, and the player activity receives only a tag
					// and the index into it.
					app.setMediaList(all, -1);

					startActivity(new Intent(AllMusicActivity.this, SongActivityLibrary.class)
									.putExtra(IntentConstants.extraPlaylistTag, tag)
									.putExtra(IntentConstants.extraSongContext, "Songs")
									.putExtra(IntentConstants.extraIndex, j)
					);
				}
			}
		};
	}

	//------------------------------------------
	// PUBLIC API
	//------------------------------------------

	private String getSearchQuery() {
		// The current query is the tag set on the loader in onCreateLoader, or null before any
		// loader exists.
		return this.cursorLoader == null ? null : (String) cursorLoader.getTag();
	}

	public void onCursorLoaded(final Loader<Cursor> loader, final Cursor data) {
		try {
			this.cursorLoader = (DataCursorLoader) loader;
			if (this.adapter != null) {
				this.adapter.swapCursor(data);
			}

			if (this.bannerView != null) {
				if (((DataCursorLoader) loader).getTag() != null) {
					// With a query, the banner shows only when it returned no rows and the
					// adapter's flag from check() is set. Without a query the banner hides and the
					// keyboard closes.
					this.bannerView.setVisibility((data.getCount() <= 0) && this.adapter.isActive() ? View.VISIBLE : View.GONE);
				} else {
					this.bannerView.setVisibility(View.GONE);
					LayoutUtils.setKeyboardVisible(this, this.searchField, false);
					this.searchField.clearFocus();
				}
			}

			loaded = true;
			// An empty result with the adapter flag unset hides search and closes the screen; any
			// rows bring the search field back if it was hidden.
			if (this.adapter.getCount() <= 0 && !this.adapter.isActive()) {
				setSearchVisible(this.adapter.isActive());
				if (!adapter.isActive()) {
					finish();
				}
			} else {
				if (this.searchField.getVisibility() == View.GONE) {
					setSearchVisible(true);
				}
			}

			updateListPadding(this.searchQuery);
		} finally {
			// Runs in finally so the loading flag is always cleared and a queued request is always
			// started, even if updating the views throws.
			loading = false;
			if (hasPendingLoad) {
				// The pending fields are cleared before calling loadSongs, which sets them again
				// only if a load is already running.
				boolean nextOverride = pendingOverride;
				hasPendingLoad = false;
				pendingOverride = false;
				loadSongs(pendingQuery, nextOverride);
			}
		}
	}

	protected void updateAdapterItems(String identifier, boolean enabled) {
		// The adapter reports whether the playing key changed, so the list is redrawn only when
		// needed.
		if (this.adapter != null && this.adapter.updatePlayingKey(identifier, enabled)) {
			this.adapter.notifyDataSetChanged();
		}
	}

	//------------------------------------------
	// LISTENERS
	//------------------------------------------

	protected AdapterView.OnItemLongClickListener createItemLongClickListener() {
		return new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
				return false;
			}
		};
	}

	@Subscribe
	public void onAudioStateChanged(final FlaggedText flaggedText) {
		if (flaggedText != null) {
			// A newer state replaces any selection still waiting to be applied.
			audioStateHandler.removeCallbacksAndMessages(null);
			// A dirty state clears the marker at once. A selected state marks its row after 750
			// ms. A deselected state updates immediately.
			if (flaggedText.dirty) {
				updateAdapterItems(null, false);
			} else if (flaggedText.selected) {
				audioStateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateAdapterItems(flaggedText.label, flaggedText.selected);
					}
				}, 750);
			} else {
				updateAdapterItems(flaggedText.label, flaggedText.selected);
			}

			if (abView != null) {
				this.abView.setEqualizerVisible(flaggedText.selected, true);
			}
		}
	}

	@Subscribe
	public void onAudioTerminated(AudioServiceTerminatedEvent event) {
		updateAdapterItems(null, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_music);
		createAdapter();
		// The adapter must exist before initLoader, because onCreateLoader calls adapter.check.
		this.getLoaderManager().initLoader(this.loaderId, null, this);
		// Registered for the activity's whole lifetime and released in onDestroy, so library and
		// audio events arrive even while paused.
		BusHolder.getBus().register(this);
		initViews();
		abView.setTitle(getIntent().getStringExtra(IntentConstants.extraTitle));
		this.abView.setTitleMargin(0);
		this.searchField = (ClearableEditText) ((LinearLayout) findViewById(R.id.searchLayout)).findViewById(R.id.et_search);
		this.searchField.clearFocus();
		this.paddingButton = findViewById(R.id.padding_btn);

		//setup the listeners for live search
		this.searchField.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchQuery = s.toString();
				loadSongs(s.toString(), false);
			}
		});

		this.searchField.setHint(R.string.songs_search_bar);
		// Setting the text fires the watcher added above, so restoring the loader's query also
		// passes it through loadSongs.
		this.searchField.setText(getSearchQuery());
		this.searchField.setTag("TAG_SEARCH");

		//line up list with adapter (if it is ready)
		if (this.adapter != null) {
			this.listView.setAdapter(this.adapter);
		}

		//setup list item group listeners
		this.listView.setOnItemClickListener(createItemClickListener());
		this.listView.setOnItemLongClickListener(createItemLongClickListener());

		//if we have a query show it and update the banner
		if (StringUtils.isNotBlank(((String) this.cursorLoader.getTag()))) {
			this.searchField.setText(this.cursorLoader.getTag().toString());
			this.bannerView.setVisibility((this.adapter.getCount() <= 0) && this.adapter.isActive() ? View.VISIBLE : View.GONE);
		} else {
			this.bannerView.setVisibility(View.GONE);
		}

		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		this.listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
				// Checked positions are collected up front, so the confirmation callback still has
				// them after mode.finish() below ends the selection.
				boolean result = false;
				final SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
				final ArrayList<Integer> itemPositions = new ArrayList<Integer>();
				for (int i = 0; i < checkedItems.size(); i++) {
					if (checkedItems.valueAt(i)) {
						itemPositions.add(checkedItems.keyAt(i));
					}
				}

				switch (item.getItemId()) {
					case R.id.action_delete:
						// A single song is deleted at once; more than one asks for confirmation
						// with the count, and cancelling deletes nothing.
						if (listView.getCheckedItemCount() == 1) {
							addSelectedToQueue(itemPositions);
						} else {
							AlertDialog.Builder dialog = new AlertDialog.Builder(AllMusicActivity.this);
							dialog.setMessage(getString(R.string.all_music_delete_confirmation, listView.getCheckedItemCount()))
									.setPositiveButton(getString(R.string.button_delete_button), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											addSelectedToQueue(itemPositions);
										}
									})
									.setNegativeButton(getString(R.string.button_cancel_button), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
							AlertDialog queueDiag = dialog.create();
							queueDiag.show();
						}
						mode.finish();
						result = true;
						break;
					default:
						result = false;
				}
				return result;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Search is hidden and the keyboard closed while selecting; onDestroyActionMode
				// brings search back.
				setSearchVisible(false);
				UiUtils.hideKeyboard(AllMusicActivity.this, searchField);
				mode.getMenuInflater().inflate(R.menu.action_mode_single_playlist, menu);
				actionMode = mode;
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				mode.setTitle(null);
				setSearchVisible(true);
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// The title serves as the selection counter: the first check sets it to "1", and
				// each later check or uncheck adds or subtracts one, so checking three then
				// unchecking one shows "2".
				if (mode.getTitle() == null) {
					mode.setTitle(String.valueOf(1));
				} else {
					int total = Integer.parseInt(mode.getTitle()
							.toString());
					if (checked) {
						total = total + 1;
					} else {
						total = total - 1;
					}
					mode.setTitle(String.valueOf(total));
				}
				mode.invalidate();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu needed no update.
				return false;
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// A null bundle, as from initLoader, or a blank query lists every song unfiltered.
		final String query = bundle == null ? null : bundle.getString(IntentConstants.extraQuery);
		final boolean hasQuery = StringUtils.isNotBlank(query);

		String queryWhere = "";

		// Both placeholders get the same pattern, so a song matches when its lowercased title or
		// artist contains the query.
		String[] args = hasQuery ? new String[] { MessengerUtils.likeContains(query), MessengerUtils.likeContains(query) } : null;

		if (hasQuery) {
			queryWhere = "WHERE LOWER(medias.title) LIKE ? ESCAPE '\\' OR LOWER(medias.artist) LIKE ? ESCAPE '\\'";
		}

		if (this.adapter != null) {
			this.adapter.check(hasQuery);
		}

		// Rows without a title sort last. Among the rest the boolean keys order by first
		// character: "A..." gives (0,1,0) and "5..." gives (0,1,1), so letter titles come before
		// digit titles, then by lowercased title.
		this.cursorLoader = new DataCursorLoader(this, DatabaseHelper.getInstance(),
				"SELECT rowid AS _id, media_id, artist, title, image_path, media_path, duration, video_id, video_type, selected_image_path, username FROM medias "
						+ queryWhere + "ORDER BY title IS NULL, SUBSTR(title, 1, 1) >= '0', " + "SUBSTR(title, 1, 1) <= '9', LOWER(title) ASC", args);

		// The tag records which query this loader serves; loadSongs and getSearchQuery read it
		// back.
		this.cursorLoader.setTag(query);
		return this.cursorLoader;
	}

	@Override
	public void onDestroy() {
		BusHolder.getBus().unregister(this);
		super.onDestroy();
	}

	@Subscribe
	public void onLibraryDataInvalidated(LibraryDataInvalidatedEvent event) {
		// Forced reload with the current query, since the data changed while the query did not.
		loadSongs(getSearchQuery(), true);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		this.onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (this.adapter != null) {
			this.adapter.swapCursor(null);
		}
	}

	@Subscribe
	public void onMediaDeleted(MediaDeletedEvent mediaDeleted) {
		loadSongs(getSearchQuery(), true);
	}

	@Subscribe
	public void onNewMessages(UploadState message) {
		// isResumed gates notification dialogs so they open only while the screen is in front.
		if (isResumed && message != null) {
			if (message.isEnabled()) {
				UiUtils.showNotificationDialog(this, message.priority, message.title, message.defaultId, message.timestamp, getSupportFragmentManager());
			}
		}
	}

	@Override
	protected void onPause() {
		isResumed = false;
		// Finishing the selection on pause restores search only when the list still has rows.
		if (actionMode != null) {
			actionMode.finish();
			setSearchVisible(listView.getCount() > 0);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;

		// Asks the audio service for its current state, which arrives as a bus event and updates
		// the playing marker.
		Intent intent = new Intent(this, MusicAudioServiceForground.class).setAction(IntentConstants.actionRequestAudioState);
		this.startService(intent);
	}

	@Override
	protected void onStop() {
		if (this.searchField != null) {
			this.searchField.clearFocus();
		}
		super.onStop();
	}
}
