/*
 * Shows the message inbox as a cursor-backed list and turns taps, long selections, searches and
 * pull-to-refresh gestures into database-service intents, activity launches and loader restarts.
 * syncWithServer fetches messages with Volley and hands the JSON to DBIntentService, which writes
 * the database. Bus events (Toggle, FlagHolder) then call loadMessages, which restarts the loader.
 * onCreateLoader builds a MessageCursorLoader for the current query, and onLoadFinished passes the
 * cursor to updateMessages, which fills the adapter and sets the empty, banner and search views.
 * Flags such as searching, deleting, messagesLoaded, searchActive and inActionMode carry state
 * between these callbacks. Bus events arrive only between onResume and onPause, because that is
 * when the fragment is registered.
 */
package com.brimevan.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.activities.AddContactActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.MessagePlaylistActivity;
import com.brimevan.android.activities.SelectMusicActivity;
import com.brimevan.android.activities.SongActivityMessages;
import com.brimevan.android.adapters.MessageCursorAdapter;
import com.brimevan.android.events.AudioServiceTerminatedEvent;
import com.brimevan.android.events.FlagHolder;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.IntPair;
import com.brimevan.android.events.LibraryTabChangedEvent;
import com.brimevan.android.events.MessageReloadRequest;
import com.brimevan.android.events.PageScrolledEvent;
import com.brimevan.android.events.TaggedValue;
import com.brimevan.android.events.Toggle;
import com.brimevan.android.libraries.ActivityIds;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessageCursorLoader;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.Session;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.Playlist;
import com.brimevan.android.models.TipType;
import com.brimevan.android.network.MessagesRequest;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ClearableEditText;
import com.brimevan.android.views.RobotoTextView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Inbox page of the library pager. It is both the loader callback for the message cursor (raw
 * LoaderCallbacks, so onLoadFinished casts its data) and the refresh listener for the
 * pull-to-refresh header.
 */
public class MessagesFragment extends LibraryFragment
    implements LoaderManager.LoaderCallbacks, OnRefreshListener {

  /**
   * Header transformer for the pull-to-refresh header built from R.layout.ptr; it restyles that
   * header's ptr_text label.
   */
  public class RefreshHeaderFactory extends DefaultHeaderTransformer {

    private RobotoTextView textView;

    /**
     * This counts to 500000 before delegating to super.onReset().
     */
    @Override public void onReset() {
      int i = 0;
      while (i < 500000) {
        i += 1;
      }
      super.onReset();
    }

    /**
     * Both checks are needed because the header view may be null or may lack a ptr_text child; in
     * either case the default styling from super stays in place.
     */
    @Override public void onViewCreated(Activity activity, View headerView) {
      super.onViewCreated(activity, headerView);
      if (headerView != null) {
        textView = (RobotoTextView) headerView.findViewById(R.id.ptr_text);
      }

      if (textView != null) {
        textView.applyTypefaceStyle(3);
      }
    }
  }

  /**
   * These are boxed Integers so they can be stored as a view tag and compared with equals()
   * against the tag read back in onCreateContextMenu; a missing tag (null) matches neither kind.
   */
  private static final Integer           RECEIVE_FAILED = 1;
  private static final Integer           SEND_FAILED    = 2;
  /**
   * The same id is used in every initLoader and restartLoader call, so all loads, searched or not,
   * replace one shared loader.
   */
  private static final int               LOADER_ID      = ActivityIds.getActivityId(
      MessagesFragment.class
  );
  /**
   * Mode created by the multi-select list; onPause and onPageChangedEvent finish it so the
   * selection does not outlive the visible page.
   */
  private              ActionMode        actionMode;
  private              View              bannerView;
  /**
   * Stays null until onCreateLoader first runs; loadMessages uses that to choose between
   * initLoader and restartLoader.
   */
  private              MessageCursorLoader loader;
  /**
   * Action-bar label showing how many rows are checked. It is created lazily in
   * onPrepareActionMode and dropped in onDestroyActionMode, so each new mode gets a fresh view.
   */
  private              RobotoTextView    titleView;

  private           RequestQueue          requestQueue;
  private           MessageCursorAdapter adapter;
  private           View                  emptyView;
  private           LinearLayout          searchLayout;
  private           View                  rootView;
  private           View                  searchPadding;
  private           ClearableEditText     searchView;
  private           ListView              listView;
  private           PullToRefreshLayout   refreshLayout;
  /**
   * Text of the last search started. The text watcher compares it case-insensitively to skip
   * repeat searches, and it is saved and restored across instance state.
   */
  private           String                lastQuery;
  /**
   * Set by startSearch and cleared at the end of updateMessages, so text typed while a search load
   * is still running starts no second restart.
   */
  private           boolean               searching            = false;
  private           boolean               scrollToTopPending   = false;
  /**
   * Set by deleteMessage so the next FlagHolder event reloads the list even when that event is
   * active; onMessageStateChanged clears it.
   */
  private           boolean               deleting             = false;
  /**
   * Stays false until the first Toggle event; until then every updateMessages call also triggers a
   * server sync.
   */
  private           boolean               messagesLoaded       = false;
  /**
   * Stays true across reloads started without a query, so onCreateLoader falls back to the search
   * field's text; only the text watcher sets it back to false.
   */
  private           boolean               searchActive         = false;
  /**
   * While true, setSearchVisible hides the search bar whatever it is asked to do.
   */
  private           boolean               inActionMode         = false;
  /**
   * Adapter row count taken just before a reload; updateMessages compares it with the new count to
   * decide whether to jump to the top.
   */
  private           int                   previousCount        = 0;
  /**
   * Kept so onResume can apply the padding when setListPaddingTop ran before the empty view
   * existed.
   */
  private           int                   listPaddingTop       = 0;

  public static MessagesFragment newInstance() {
    return new MessagesFragment();
  }

  /**
   * Decides what a tap on a row does, using its type and state. Pending and cancelled rows do
   * nothing. Music rows open a reply picker. Playlist rows open the playlist screen. Other rows
   * open the song player. Incoming rows that have not yet been opened are marked delivered first,
   * and may have their playlist or media created. Rows that failed to receive open the
   * retry/delete menu.
   */
  private void handleItemClick(int pos, Cursor c) {
    if (c != null) {
      long
              rowId =
              c.getLong(c.getColumnIndex("_id"));
      int
              msgState =
              c.getInt(c.getColumnIndex("state"));
      int
              msgDirection =
              c.getInt(c.getColumnIndex("direction"));
      boolean
              isIncoming =
              MessageConstants.MessageDirection.INCOMING.equals(msgDirection);
      long
              messageRowId =
              c.getLong(c.getColumnIndex("rowid"));
      int
              messageType =
              c.getInt(c.getColumnIndex("message_type"));
      int
              loveState =
              c.getInt(c.getColumnIndex("love_state"));
      String
              originalMsgExists =
              c.getString(c.getColumnIndex("original_msg_exists"));
      String
              numbers =
              c.getString(c.getColumnIndex("recipients_numbers_list"));
      String
              commentBody =
              c.getString(c.getColumnIndex("comment_body"));
      // Love messages carry no comment text of their own, so the localized love string is used as
      // the feedback text given to the player at the end.
      if (messageType == MessageConstants.MessageType.LOVE) {
        commentBody = getString(R.string.love);
      }

      if (!MessageConstants.MessageState.PENDING.equals(msgState)
          && !MessageConstants.MessageState.CANCELLED.equals(msgState)) {
        if (messageType == MessageConstants.MessageType.MUSIC) {
          //stop current audio if any
          getActivity().startService(new Intent(getActivity(), MusicAudioServiceForground.class)
              .setAction(IntentConstants.actionPause));

          // The row is marked delivered only once, with an opened-at time in whole seconds (millis
          // / 1000) and no notification, so opening a message does not itself fire a notification.
          if (!MessageConstants.MessageState.DELIVERED.equals(msgState)) {
            Intent i = new Intent(getActivity(), DBIntentService.class);
            i.setAction(IntentConstants.actionUpdateMessageState)
                .putExtra(IntentConstants.extraMessageId, rowId)
                .putExtra(
                    IntentConstants.extraMessageState,
                    MessageConstants.MessageState.DELIVERED
                )
                .putExtra(IntentConstants.extraOpenedAt, System.currentTimeMillis() / 1000)
                .putExtra(IntentConstants.extraNotify, false);
            getActivity().startService(i);
          }

          // The reply details go into a nested bundle under extraReplyBundle, and extraFromReply
          // is also set on the outer intent.
          Bundle extras = new Bundle();
          extras.putBoolean(IntentConstants.extraFromReply, true);
          extras.putBoolean(IntentConstants.extraIsIncoming, isIncoming);
          extras.putString(IntentConstants.extraRecipients, numbers);
          extras.putLong(IntentConstants.extraOriginalRowId, messageRowId);
          Intent
                  musicActivity =
                  new Intent(getActivity(), SelectMusicActivity.class).putExtra(
                      IntentConstants.extraFromReply,
                      true
                  )
                      .putExtra(IntentConstants.extraReplyBundle, extras);

          startActivity(musicActivity);
        } else if (messageType == MessageConstants.MessageType.PLAYLIST) {
          // The list position is converted to an adapter position by subtracting header views,
          // because onContextItemSelected later reads the row through adapter.getItem; with one
          // header, tapping list position 3 stores 2.
          if (msgState == MessageConstants.MessageState.RECEIVE_FAILED) {
            showContextMenuFor(pos - listView.getHeaderViewsCount(), isIncoming);
          } else {
            if (MessageConstants.MessageState.PENDING.equals(msgState) || MessageConstants.MessageState.RECEIVED.equals(msgState)) {
              return;
            } else if (isIncoming) {
              if (!MessageConstants.MessageState.DELIVERED.equals(msgState)) {
                Intent i = new Intent(getActivity(), DBIntentService.class);
                i.setAction(IntentConstants.actionUpdateMessageState)
                    .putExtra(IntentConstants.extraMessageId, rowId)
                    .putExtra(
                        IntentConstants.extraMessageState,
                        MessageConstants.MessageState.DELIVERED
                    )
                    .putExtra(IntentConstants.extraOpenedAt, System.currentTimeMillis() / 1000)
                    .putExtra(IntentConstants.extraNotify, false);
                getActivity().startService(i);

                // The unread total sent to the service is the stored count minus one for this
                // message; for example, a stored 5 is sent as 4.
                int
                        unreadMsgCount =
                        Prefs.getUnreadMessages() - 1;

                i = new Intent(getActivity(), DBIntentService.class);
                i.setAction(IntentConstants.actionCreatePlaylistFromMessage)
                    .putExtra(
                        IntentConstants.extraTotalUnreadMsgs,
                        unreadMsgCount
                    )
                    .putExtra(IntentConstants.extraRowId, messageRowId)
                    .putExtra(IntentConstants.extraMessageId, rowId);
                getActivity().startService(i);
              }
            }

            // Only the id and title are copied into the Playlist; the playlist screen also
            // receives the id as its own extra.
            int playlistId = c.getInt(c.getColumnIndex("playlist_id"));

            String playlistName = c.getString(c.getColumnIndex("title"));
            Playlist
                    playlist =
                    new Playlist();
            playlist.setId(playlistId);
            playlist.setName(playlistName);

            // Incoming playlists use the sender's display title. Outgoing ones sent to more than
            // one person list the recipients with a space after each comma ("Ann,Bob" becomes
            // "Ann, Bob"). If the list column is null, they fall back to a count such as "3
            // recipients".
            String titleText;
            if (isIncoming) {
              titleText = c.getString(c.getColumnIndex("display_title"));
            } else {
              int
                      recipientCount =
                      c.getInt(c.getColumnIndex("recipients_count"));
              if (recipientCount > 1) {
                String
                        recipients =
                        c.getString(c.getColumnIndex("recipients_list"));
                if (recipients != null) {
                  recipients = recipients.replace(",", ", ");
                } else {
                  recipients = String.format("%d recipients", recipientCount);
                }
                titleText = recipients;
              } else {
                titleText = c.getString(c.getColumnIndex("display_title"));
              }
            }

            Intent
                    playlistIntent =
                    new Intent(getActivity(), MessagePlaylistActivity.class).putExtra(
                        IntentConstants.extraSongContext,
                        "Playlist"
                    )
                        .putExtra(IntentConstants.extraPlaylist, playlist)
                        .putExtra(IntentConstants.extraPlaylistId, playlist.getId())
                        .putExtra(IntentConstants.extraTitle, titleText);
            startActivity(playlistIntent);
          }
        } else {
          // Outgoing rows that failed open the retry menu, and pending or received ones ignore the
          // tap. Incoming rows not yet delivered are marked delivered and their media is created
          // before the player opens.
          if (!isIncoming) {
            if (msgState == MessageConstants.MessageState.RECEIVE_FAILED) {
              showContextMenuFor(pos - listView.getHeaderViewsCount(), isIncoming);

              return;
            } else if (MessageConstants.MessageState.PENDING.equals(msgState) || MessageConstants.MessageState.RECEIVED.equals(msgState)) {
              return;
            }
          } else {
            if (msgState == MessageConstants.MessageState.RECEIVE_FAILED) {
              showContextMenuFor(pos - listView.getHeaderViewsCount(), isIncoming);

              return;
            } else if (!MessageConstants.MessageState.DELIVERED.equals(msgState)) {
              int
                      unreadMsgCount =
                      Prefs.getUnreadMessages() - 1;

              Intent i = new Intent(getActivity(), DBIntentService.class);
              i.setAction(IntentConstants.actionUpdateMessageState)
                  .putExtra(IntentConstants.extraMessageId, rowId)
                  .putExtra(
                      IntentConstants.extraMessageState,
                      MessageConstants.MessageState.DELIVERED
                  )
                  .putExtra(IntentConstants.extraOpenedAt, System.currentTimeMillis() / 1000)
                  .putExtra(IntentConstants.extraNotify, false);
              getActivity().startService(i);

              i = new Intent(getActivity(), DBIntentService.class);
              i.setAction(IntentConstants.actionCreateMediaFromMessage)
                  .putExtra(IntentConstants.extraTotalUnreadMsgs, unreadMsgCount)
                  .putExtra(IntentConstants.extraRowId, messageRowId)
                  .putExtra(IntentConstants.extraMessageId, rowId);
              getActivity().startService(i);
            }
          }

          // The adapter's whole media list becomes the playback queue. The tapped message's entry
          // is found by its sender tag, which is the adapter's simple class name plus "_" and the
          // row id (row id 42 gives "MessageCursorAdapter_42"). If nothing matches, playback
          // starts at index 0.
          ArrayList<Media>
                  mediaList =
                  adapter.getMediaList();

          // Despite its name, this holds the simple class name "MessagesFragment" and is passed as
          // the playlist tag.
          String
                  albumArt =
                  MessagesFragment.class.getSimpleName();
          int mediaIndex = 0;
          for (int i = 0; i < mediaList.size(); i++) {
            Media media = mediaList.get(i);
            String mediaTag = String.format(
                "%s_%s",
                MessageCursorAdapter.class.getSimpleName(),
                messageRowId
            );
            if (mediaTag.equals(media.sender)) {
              mediaIndex = i;
              break;
            }
          }

          app.setMediaList(mediaList, -1);
          startActivity(new Intent(getActivity(), SongActivityMessages.class).putExtra(
              IntentConstants.extraPlaylistTag,
              albumArt
          ).putExtra(IntentConstants.extraSongContext, "Inbox")
              .putExtra(IntentConstants.extraIndex, mediaIndex)
              .putExtra(IntentConstants.extraRowId, messageRowId)
              .putExtra(IntentConstants.extraMessageId, rowId)
              .putExtra(IntentConstants.extraRecipients, numbers)
              .putExtra(IntentConstants.extraIsIncoming, isIncoming)
              .putExtra(IntentConstants.extraMessageType, messageType)
              .putExtra(IntentConstants.extraLoveState, loveState)
              .putExtra(IntentConstants.extraFeedback, commentBody));
        }
      }
    }
  }

  /**
   * The adapter index is stored as rootView's plain tag and the menu kind under
   * TAG_CONTEXT_MENU_ID. The view is registered only long enough to show the menu, so a long press
   * on rootView does not open it otherwise. onCreateContextMenu reads the kind and
   * onContextItemSelected reads the index.
   */
  private void showContextMenuFor(int index, boolean isIncoming) {
    rootView.setTag(Integer.valueOf(index));
    rootView.setTag(R.id.TAG_CONTEXT_MENU_ID, isIncoming ? RECEIVE_FAILED : SEND_FAILED);
    registerForContextMenu(rootView);
    rootView.showContextMenu();
    unregisterForContextMenu(rootView);
  }

  /**
   * Deleting takes two service calls: the database removes the row, notifies and clears unused
   * files, and the audio service drops media with the same row id from its queue. The deleting
   * flag makes the next state-change event reload the list.
   */
  private void deleteMessage(long rowId) {
    AnalyticsTracker.getInstance().trackEvent("Messages", "Delete");

    deleting = true;
    Bundle bundle = new Bundle();
    bundle.putString("ACTION", "Delete");
    AnalyticsTracker.getInstance().trackScreenWithBundle("MessagesAction", bundle);

    getActivity().startService(new Intent(
        getActivity(),
        DBIntentService.class
    ).setAction(IntentConstants.actionDeleteMediaFromMessages)
        .putExtra(IntentConstants.extraRowId, rowId)
        .putExtra(IntentConstants.extraNotify, true)
        .putExtra(IntentConstants.extraClearUnusedFiles, true));

    getActivity().startService(new Intent(
        getActivity(),
        MusicAudioServiceForground.class
    ).setAction(IntentConstants.actionRemoveMediaById)
        .putExtra(IntentConstants.extraRowId, rowId));
  }

  /**
   * -1 is opaque white as an ARGB int; the label shows the checked-row count in 24sp text.
   */
  private void initActionModeView(ActionMode mode) {

    titleView = new RobotoTextView(getActivity());
    titleView.setTextColor(-1);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
    mode.setCustomView(titleView);
  }

  /**
   * The query is trimmed and handed to a restarted loader under extraQuery; a null query is passed
   * on as null.
   */
  private void startSearch(String query) {
    if (!searching) {
      String trimmed = query;
      if (query != null) {
        trimmed = query.trim();
      }
      searching = true;
      Bundle args = new Bundle();
      args.putString(IntentConstants.extraQuery, trimmed);
      getActivity().getLoaderManager().restartLoader(LOADER_ID, args, MessagesFragment.this);
    }
  }

  /**
   * Redraws the list only when the adapter reports that its playing tag actually changed; a null
   * tag with false clears any playing mark.
   */
  private void updateAudioState(String audioTag, boolean isPlaying) {
    if (adapter != null && adapter.setPlayingTag(audioTag, isPlaying)) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * The positions are list positions, headers included, because rows are read through
   * getItemAtPosition; each row gets its own pair of delete service calls.
   */
  private void deleteMessages(ArrayList<Integer> positions){
    for (int i = 0; i < positions.size(); i++) {
      Cursor c = (Cursor) listView.getItemAtPosition((int) positions.get(i));
      if (c != null) {
        deleteMessage(c.getLong(c.getColumnIndex("rowid")));
      }
    }
  }

  /**
   * Incoming retries are keyed by the message _id, while retrySend uses rowid;
   * onContextItemSelected picks the matching column for each direction.
   */
  private void retryDownload(long rowId) {
    AnalyticsTracker.getInstance().trackEventWithLabel("Messages", "Retry", "Download");
    Bundle bundle = new Bundle();
    bundle.putString("ACTION", "Retry Download");
    AnalyticsTracker.getInstance().trackScreenWithBundle("MessagesAction", bundle);
    Intent i = new Intent(getActivity(), DBIntentService.class).setAction(IntentConstants.actionReloadFailedMessages).putExtra(IntentConstants.extraMessageId, rowId);
    getActivity().startService(i);
  }

  /**
   * The padding view becomes INVISIBLE rather than VISIBLE, so it keeps its space without drawing.
   * For example, visible=true during action mode hides both views (GONE).
   */
  private void setSearchVisible(boolean visible) {
    boolean displaySearch = visible && !inActionMode;
    if (searchView != null) {
      searchView.setVisibility(displaySearch ? View.VISIBLE : View.GONE);
    }
    if (searchPadding != null) {
      searchPadding.setVisibility(displaySearch ? View.INVISIBLE : View.GONE);
    }
  }

  private void retrySend(long rowId) {
    AnalyticsTracker.getInstance().trackEventWithLabel("Messages", "Retry", "Send");
    Bundle bundle = new Bundle();
    bundle.putString("ACTION", "Retry Send");
    AnalyticsTracker.getInstance().trackScreenWithBundle("MessagesAction", bundle);
    getActivity().startService(new Intent(
        getActivity(),
        DBIntentService.class
    ).setAction(IntentConstants.actionResendMessage).putExtra(IntentConstants.extraRowId, rowId));
  }

  /**
   * The LinearLayout delegate always reports ready, so a pull on any listed LinearLayout child
   * starts a refresh whatever its scroll position. noMinimize keeps the header at full size while
   * the refresh runs.
   */
  private void setupPullToRefresh() {
    ActionBarPullToRefresh.from(getActivity()).theseChildrenArePullable(listView, rootView, refreshLayout, emptyView, bannerView, searchView)
        .useViewDelegate(LinearLayout.class, new ViewDelegate() {
          @Override public boolean isReadyForPull(View linearlayout, float xpos, float ypos) {
            return true;
          }
        }).listener(this).options(Options.create().noMinimize().headerLayout(R.layout.ptr).headerTransformer(new RefreshHeaderFactory()).build()).setup(refreshLayout);
  }

  /**
   * Both paths pass no query, but onCreateLoader still reuses the search field's text when
   * searchActive is set, so a reload during a search keeps the filter.
   */
  private void loadMessages() {
    if (loader == null) {
      getActivity().getLoaderManager().initLoader(LOADER_ID, null, this);
    } else {
      getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);
    }
  }

  private void reloadMessages() {
    getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);
  }

  /**
   * A tap first takes focus off the search field; a touch scroll hides the keyboard and the search
   * cursor.
   */
  private void setupListeners() {
    listView.setOnItemClickListener(new OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterview, View view, int pos, long id) {
        if (searchView != null) {
          searchView.clearFocus();
        }
        Cursor c = (Cursor) listView.getItemAtPosition(pos);
        handleItemClick(pos, c);
      }
    });

    listView.setOnScrollListener(new OnScrollListener() {
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }

      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && searchView != null) {
          UiUtils.hideKeyboard(getActivity(), searchView);
          searchView.setCursorVisible(false);
        }
      }
    });
  }

  /**
   * Any pending request tagged TAG2 is cancelled first, so only one sync runs at a time. On
   * success, the JSON is sent as a string to DBIntentService through the application context,
   * which does not need the fragment to still be attached. A successful sync does not stop the
   * spinner here; the bus-driven reload does.
   */
  private void syncWithServer() {
    if (requestQueue != null) {
      requestQueue.cancelAll(MessagesRequest.TAG2);

      Listener<JSONObject>
          listener =
          new Listener<JSONObject>() {
            public void onResponse(JSONObject jso) {
              Context context = MMApplication.getInstance();
              Intent intent = new Intent(context, DBIntentService.class);
              intent.setAction(IntentConstants.actionLoadMessages)
                  .putExtra(IntentConstants.extraJson, jso.toString());
              context.startService(intent);
            }
          };

      // Stops the spinner after a failure, but runs the connectivity check only while the messages
      // tab is the current page.
      ErrorListener errorLister = new ErrorListener() {
        public void onErrorResponse(VolleyError error) {
          stopRefreshAfter(500);
          if (((LibraryActivity) getActivity()).getCurrentPosition() == MessageConstants.ActivityTab.MESSAGES.intValue()) {
            MessengerUtils.checkInternetConnection(getActivity());
          }
        }
      };

      requestQueue.add(MessagesRequest.forMessages(listener, errorLister).setTag(MessagesRequest.TAG2));
    }
  }

  /**
   * Throttles reloading of failed messages. When no next-check time is stored, the default equals
   * now, so the first call always runs. It then schedules the next run at now plus the stored
   * delay, by default 600000 ms: a check at time T blocks further checks until T+600000.
   */
  private void checkFailedMessages() {
    long currentTimestamp = System.currentTimeMillis();
    long
            checkTimestamp =
            Prefs.getLongPref("failed.next.check", currentTimestamp);
    if (checkTimestamp <= currentTimestamp) {
      checkTimestamp =
              currentTimestamp + Prefs.getLongPref(
                  "failed.check.delay",
                  600000L
              );
      Prefs.setLongPref("failed.next.check", checkTimestamp);

      Intent i = new Intent(getActivity(), DBIntentService.class);
      i.setAction(IntentConstants.actionReloadFailedMessages);

      getActivity().startService(i);
    }
  }

  /**
   * A SparseBooleanArray can hold unchecked entries set to false, so only keys whose value is true
   * are collected.
   */
  private void deleteCheckedMessages() {
    SparseBooleanArray positions = listView.getCheckedItemPositions();
    ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

    for (int i = 0; i < positions.size(); i++) {
      if (positions.valueAt(i)) {
        checkedPositions.add(positions.keyAt(i));
      }
    }
    deleteMessages(checkedPositions);
  }

  @Override public void onRefreshStarted(View paramView) {
    syncWithServer();
  }

  /**
   * Needs refreshLayout to be set, because it posts to that view. The delay is in milliseconds.
   */
  public void stopRefreshAfter(int delay) {
    refreshLayout.postDelayed(new Runnable() {
      @Override public void run() {
        refreshLayout.setRefreshComplete();
      }
    }, delay);
  }

  public void setScrollToTopPending(boolean scrollToTopPending) {
    this.scrollToTopPending = scrollToTopPending;
  }

  /**
   * The new Handler uses the calling thread's Looper, so this must be called from a thread that
   * has one, normally the main thread.
   */
  public void refreshMessages() {
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        syncWithServer();
      }
    }, 100);
  }

  /**
   * When the empty view does not exist yet, only the value is kept, and onResume applies it later.
   */
  public void setListPaddingTop(int listPaddingTop) {
    this.listPaddingTop = listPaddingTop;
    if (emptyView != null) {
      emptyView.setPadding(0, listPaddingTop, 0, 0);
    }
  }

  /**
   * The pending flag is cleared even when the list is missing or empty, so a request made before
   * any rows load is dropped.
   */
  public void scrollToTopIfNeeded() {
    scrollToTopPending = false;
    if (listView != null && listView.getCount() > 0) {
      listView.setSelection(0);
    }
  }

  /**
   * A dirty event clears any playing mark; otherwise its label and selected flag become the
   * playing tag and state.
   */
  @Subscribe
  public void onAudioStateChanged(FlaggedText playing) {
    if (playing.dirty) {
      updateAudioState(null, false);
    } else {
      updateAudioState(playing.label, playing.selected);
    }
  }

  @Subscribe
  public void onAudioTerminated(AudioServiceTerminatedEvent stopped) {
    updateAudioState(null, false);
  }

  /**
   * SHOULD_RELOAD_MESSAGES is a one-shot flag. Whichever of this handler, onPageChangedEvent or
   * onResume sees it first reloads the list and resets it to false.
   */
  @Subscribe
  public void onContactCreated(MessageReloadRequest event) {
    boolean shouldReload = Prefs.getBooleanPref("SHOULD_RELOAD_MESSAGES", false);
    if (shouldReload) {
      reloadMessages();
      SharedPreferences.Editor editor = Prefs.getPrefs().edit();
      editor.putBoolean("SHOULD_RELOAD_MESSAGES", false).commit();
    }
  }

  /**
   * Context-menu selections go to every fragment until one returns true. Returning false while
   * this page is hidden lets other pages handle the click. The item is matched by its title text.
   * The row comes from the adapter index stored by showContextMenuFor, and Cancel matches no
   * branch and just returns true.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    if (!getUserVisibleHint()) {
      return false;
    }

    String title = (String) item.getTitle();
    Object tag = rootView.getTag();
    if (tag != null) {
      if (getString(R.string.button_retry_button).equals(title)) {
        Cursor c = (Cursor) adapter.getItem(Integer.valueOf(tag.toString()));
        int
                msgDirection =
                c.getInt(c.getColumnIndex("direction"));
        if (MessageConstants.MessageDirection.INCOMING.equals(msgDirection)) {
          long
                  msgId =
                  c.getLong(c.getColumnIndex("_id"));
          retryDownload(msgId);
        } else {
          long rowId = c.getLong(c.getColumnIndex("rowid"));
          retrySend(rowId);
        }
      } else if (getString(R.string.button_delete_button).equals(title) || getString(R.string.button_delete_msg_button)
          .equals(title)) {
        Cursor c = (Cursor) adapter.getItem(Integer.valueOf(tag.toString()));
        if (c != null) {
          deleteMessage(c.getLong(c.getColumnIndex("rowid")));
        }
      } else if (getString(R.string.button_add_to_contacts).equals(title)) {
        Cursor cursor = (Cursor) adapter.getItem(Integer.valueOf(tag.toString()));
        if (cursor != null) {
          String displayTitle = cursor.getString(cursor.getColumnIndex("display_title"));
          Intent addContact = new Intent(getActivity(), AddContactActivity.class).putExtra(
              IntentConstants.extraContactNumber,
              displayTitle
          );
          startActivity(addContact);
        }
      }
    }

    return true;
  }

  /**
   * Because the instance is retained, the adapter and request queue survive configuration changes.
   * That is why onViewCreated checks whether the retained adapter already holds rows before it
   * initializes the loader.
   */
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    setRetainInstance(true);
    requestQueue = MessengerUtils.createRequestQueue(getActivity());
    adapter = new MessageCursorAdapter(getActivity());

    AnalyticsTracker.getInstance().trackScreen("Inbox - Main");
  }

  /**
   * Both failure kinds offer the same retry, delete and cancel items and differ only in the
   * header; with no kind tag, nothing is added.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    Integer contextMenuId = (Integer) rootView.getTag(R.id.TAG_CONTEXT_MENU_ID);
    if (RECEIVE_FAILED.equals(contextMenuId)) {
      menu.setHeaderTitle(R.string.messages_message_receive_failed_action_sheet_title);
      menu.add(R.string.button_retry_button);
      menu.add(R.string.button_delete_msg_button);
      menu.add(R.string.button_cancel_button);
    } else if (SEND_FAILED.equals(contextMenuId)) {
      menu.setHeaderTitle(R.string.messages_message_send_failed_action_sheet_title);
      menu.add(R.string.button_retry_button);
      menu.add(R.string.button_delete_msg_button);
      menu.add(R.string.button_cancel_button);
    }
  }

  /**
   * The query comes from the args, or from the search field when a search is active and the args
   * carry none. For example, null args with searchActive true and "rock" in the field give q =
   * "rock". The first call attaches the adapter; later calls record the current row count for
   * updateMessages.
   */
  public Loader<Cursor> onCreateLoader(int id, Bundle paramBundle) {
    String q = null;
    if (paramBundle == null) {
      q = null;
    } else {
      q = paramBundle.getString(IntentConstants.extraQuery);
    }
    searchActive = searchActive || StringUtils.isNotBlank(q);
    if (searchActive && StringUtils.isBlank(q)) {
      q = searchView.getText().toString();
    }

    if (adapter != null) {
      adapter.check(searchActive);

      if (listView != null) {
        if (listView.getAdapter() != null) {
          previousCount = listView.getAdapter().getCount();
        } else {
          listView.setAdapter(adapter);
        }
      }
    }
    loader = new MessageCursorLoader(getActivity(), q);
    return loader;
  }

  /**
   * The search bar stays hidden until the first load shows whether there are rows.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_messages, container, false);

    emptyView = rootView.findViewById(R.id.empty);
    searchLayout = (LinearLayout) rootView.findViewById(R.id.searchLayout);
    searchView = (ClearableEditText) searchLayout.findViewById(R.id.et_search);
    searchPadding = (View) searchLayout.findViewById(R.id.padding_btn);
    setSearchVisible(false);

    return rootView;
  }

  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Clearing the field fires the text watcher, which starts an unfiltered search. The keyboard is
   * hidden 100 ms later, only if the input method is currently taking text.
   */
  @Subscribe
  public void onLibraryTabChanged(LibraryTabChangedEvent event) {
    if (searchView != null && StringUtils.isNotBlank(searchView.getText())) {
      searchView.setText("");
    }

    if (((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText()) {
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          UiUtils.hideKeyboard(getActivity(), searchView);
        }
      }, 100);
    }
  }

  @Override public void onLoadFinished(Loader loader, Object data) {
    updateMessages(loader, (Cursor) data);
  }

  /**
   * The old cursor is released from the adapter at once, and the refresh spinner is shown after
   * 500 ms while the next load runs.
   */
  @Override public void onLoaderReset(Loader loader) {
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        refreshLayout.setRefreshing(true);
      }
    }, 500);
    if (adapter != null) {
      adapter.swapCursor(null);
    }
  }

  /**
   * Reloads when the flag is inactive, or after a deletion made here whatever the flag. The
   * deleting flag is cleared in both cases.
   */
  @Subscribe
  public void onMessageStateChanged(FlagHolder flag) {
    if (!flag.active || deleting) {
      loadMessages();
      deleting = false;
    }
  }

  /**
   * After this event, updateMessages stops re-syncing with the server. An active event also
   * reloads the list and jumps to the top.
   */
  @Subscribe
  public void onMessagesLoaded(Toggle event) {
    messagesLoaded = true;
    if (event.isActive()) {
      loadMessages();
      scrollToTopIfNeeded();
    }

    if (isResumed()) {
      stopRefreshAfter(500);
    }
  }

  /**
   * A height of 0 closes any open multi-select and brings back the search bar if there are rows;
   * any other height uses up a pending reload request.
   */
  @Subscribe
  public void onPageChangedEvent(IntPair event) {
    if (event.height == 0) {
      if (actionMode != null) {
        actionMode.finish();
        setSearchVisible(listView.getCount() > 0);
      }
    } else {
      boolean shouldReload = Prefs.getBooleanPref("SHOULD_RELOAD_MESSAGES", false);
      if (shouldReload) {
        SharedPreferences.Editor editor = Prefs.getPrefs().edit();
        editor.putBoolean("SHOULD_RELOAD_MESSAGES", false).commit();
        reloadMessages();
      }
    }
  }

  /**
   * The multi-select is finished before pausing, feedback items are marked read, and a running
   * spinner is stopped. The bus is unregistered, so no events arrive while paused.
   */
  public void onPause() {
    if (actionMode != null) {
      actionMode.finish();
      setSearchVisible(listView.getCount() > 0);
    }
    Intent i = new Intent(getActivity(), DBIntentService.class);
    i.setAction(IntentConstants.actionMarkFeedbacksAsRead);
    getActivity().startService(i);
    if (refreshLayout != null && refreshLayout.isRefreshing()) {
      stopRefreshAfter(500);
    }
    BusHolder.getBus().unregister(MessagesFragment.this);
    super.onPause();
  }

  /**
   * Registers for bus events, applies any stored padding and runs the failed-message check unless
   * the activity was opened from the join flow. It also asks the audio service for its state,
   * handles a pending scroll, uses up a pending reload and hides the keyboard.
   */
  public void onResume() {
    super.onResume();
    BusHolder.getBus().register(MessagesFragment.this);
    if (listPaddingTop != 0) {
      if (emptyView != null) {
        emptyView.setPadding(0, listPaddingTop, 0, 0);
      }
    }

    Boolean fromJoin = getActivity().getIntent().getBooleanExtra(IntentConstants.extraFromJoin, false);
    if (!fromJoin) {
      checkFailedMessages();
    }

    getActivity().startService(new Intent(
        getActivity(),
        MusicAudioServiceForground.class
    ).setAction(IntentConstants.actionRequestAudioState));

    if (scrollToTopPending) {
      scrollToTopIfNeeded();
    }

    if (adapter != null && adapter.getCount() > 0) {
      if (emptyView != null) {
        emptyView.setVisibility(View.GONE);
      }
    }

    boolean shouldReload = Prefs.getBooleanPref("SHOULD_RELOAD_MESSAGES", false);
    if (shouldReload) {
      SharedPreferences.Editor editor = Prefs.getPrefs().edit();
      editor.putBoolean("SHOULD_RELOAD_MESSAGES", false).commit();
      reloadMessages();
    }

    if (searchView != null) {
      searchView.clearFocus();
      hideKeyboardDelayed(300, searchView);
    }
  }

  /**
   * The saved row count lets onViewCreated keep the empty and search views hidden while a retained
   * adapter with no cursor yet waits for its load.
   */
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("last_query", lastQuery);
    outState.putInt("adapter_cnt", adapter != null ? adapter.getCount() : 0);
    super.onSaveInstanceState(outState);
  }

  public void onStart() {
    super.onStart();
  }

  /**
   * Pending requests are cancelled, and the activity's from-join extra is reset. Only the first
   * visible session after joining skips the failed-message check and the initial server sync.
   */
  public void onStop() {
    MessengerUtils.cancelAllRequests(requestQueue);
    getActivity().getIntent().putExtra(IntentConstants.extraFromJoin, false);
    super.onStop();
  }

  @Subscribe
  public void onTabReclicked(TaggedValue event) {
    if (event.selected) {
      listView.setSelection(0);
    }
  }

  /**
   * While refreshing and resumed, the spinner stops when the pager is on another page, or when it
   * is partway through a swipe away from the messages page. For example, position = messages with
   * an offset of 0.3 stops it, and offset 0 with 0 pixels keeps it running.
   */
  @Subscribe
  public void onTopViewPagerScroll(PageScrolledEvent event) {
    if (isResumed() && refreshLayout != null && refreshLayout.isRefreshing()) {
      if (event.position != ((LibraryActivity) getActivity()).getTabIndex(LibraryActivity.LibraryTab.MESSAGES)) {
        stopRefreshAfter(500);
      } else if (!(event.positionOffset <= 0.0F) || event.positionOffsetPixels > 0) {
        stopRefreshAfter(500);
      }
    }
  }

  /**
   * Finds the list and refresh views and restores the saved query and count. If the adapter is
   * empty, it sets up refresh and starts the loader. It then configures multi-select, decorates
   * the empty view, attaches listeners and, on a fresh creation, attaches the adapter and loads.
   */
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
    listView = (ListView) rootView.findViewById(R.id.list_view);

    if (searchView != null) {
      searchView.clearFocus();
      UiUtils.hideKeyboard(getActivity(), searchView);
    }

    if (savedInstanceState != null) {
      lastQuery = savedInstanceState.getString("last_query", "");

      int adapterCnt = savedInstanceState.getInt("adapter_cnt");
      if (adapterCnt > 0) {
        if (adapter != null && adapter.getCount() == 0) {
          emptyView.setVisibility(View.GONE);
          searchView.setVisibility(View.GONE);
          searchPadding.setVisibility(View.GONE);
        }
      }
    }

    if (adapter != null && adapter.getCount() == 0) {
      setupPullToRefresh();
      getActivity().getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(new MultiChoiceModeListener() {
      // The checked positions are copied up front because mode.finish() clears the checks before
      // the delete dialog's button can run; the dialog deletes from this copy.
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        final ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

        for (int i = 0; i < positions.size(); i++) {
          if (positions.valueAt(i)) {
            checkedPositions.add(positions.keyAt(i));
          }
        }

        switch (item.getItemId()) {
          // Checks every row not yet checked; each call fires onItemCheckedStateChanged, so the
          // title counter counts up to the full row count.
          case R.id.action_select:
            for (int i = 0; i < listView.getCount(); i++) {
              if (!checkedPositions.contains(i)) {
                listView.setItemChecked(i, true);
              }
            }
            mode.invalidate();
            break;
          case R.id.action_delete:
            // One row is deleted at once; for several rows a dialog first shows the checked count,
            // and the mode closes either way.
            if (listView.getCheckedItemCount() == 1) {
              deleteCheckedMessages();
            } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
              builder.setMessage(getString(R.string.inbox_delete_confirmation, listView.getCheckedItemCount()))
                  .setPositiveButton(getString(R.string.button_delete_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      deleteMessages(checkedPositions);
                    }
                  })
                  .setNegativeButton(getString(R.string.button_cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                    }
                  });
              AlertDialog dialog = builder.create();
              dialog.show();
            }
            mode.finish();
            result = true;
            break;
          case R.id.action_add:
            // Only a single selection opens the add-contact screen, 100 ms later with a vertical
            // open animation, using the row's display_title as the number.
            if (checkedPositions.size() == 1) {
              int position = checkedPositions.get(0);
              Cursor c = (Cursor) listView.getItemAtPosition(position);
              if (c != null) {
                final String displayTitle = c.getString(c.getColumnIndex("display_title"));

                new Handler().postDelayed(new Runnable() {
                  @Override public void run() {
                    startActivity(new Intent(getActivity(), AddContactActivity.class).putExtra(
                        IntentConstants.extraContactNumber, displayTitle));
                    getActivity().overridePendingTransition(R.anim.vertical_activity_open_enter, R.anim.activity_open_exit);
                  }
                }, 100);

                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            mode.finish();
            result = true;
            break;
        }
        return result;
      }

      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Pull-to-refresh is turned off so a drag during selection cannot start a sync.
        setSearchVisible(false);
        refreshLayout.setEnabled(false);
        // The host stops paging for the duration of multi-select and pages again after
        // onDestroyActionMode.
        if (host != null) {
          host.setPagingEnabled(false);
        }
        UiUtils.hideKeyboard(getActivity(), searchView);
        mode.getMenuInflater().inflate(R.menu.action_mode_messages, menu);
        actionMode = mode;
        inActionMode = true;
        return true;
      }

      // Undoes onCreateActionMode: the title counter is reset, the search bar fades back in, the
      // label view is dropped and pull-to-refresh is turned back on.
      public void onDestroyActionMode(ActionMode mode) {
        if (host != null) {
          host.setPagingEnabled(true);
        }
        mode.setTitle(null);
        inActionMode = false;
        searchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in));
        setSearchVisible(true);
        titleView = null;
        refreshLayout.setEnabled(true);
      }

      public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The mode title doubles as the selection counter. The first change sets it to "1", and
        // later ones add or subtract one: "2" becomes "1" after an uncheck. invalidate() then
        // reruns onPrepareActionMode.
        if (mode.getTitle() == null) {
          mode.setTitle(String.valueOf(1));
        } else {
          int counter = Integer.parseInt(mode.getTitle().toString());
          if (checked) {
            counter += 1;
          } else {
            counter -= 1;
          }
          mode.setTitle(String.valueOf(counter));
        }
        mode.invalidate();
      }

      // Updates the count label and shows "add to contacts" only for a single selection whose row
      // has exactly one recipient and no display_name. A row with two recipients, or with a known
      // contact name, hides it. The method always returns false.
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean result = false;
        if (mode.getTitle() != null) {
          int count = Integer.parseInt(mode.getTitle().toString());

          if (titleView == null) {
            initActionModeView(mode);
          }

          if (titleView != null) {
            titleView.setText("" + count);
          }

          if (count == 1) {
            SparseBooleanArray positions = listView.getCheckedItemPositions();
            final ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

            for (int i = 0; i < positions.size(); i++) {
              if (positions.valueAt(i)) {
                checkedPositions.add(positions.keyAt(i));
              }
            }

            if (checkedPositions.size() > 0) {
              int position   = checkedPositions.get(0);
              Cursor c             = (Cursor) listView.getItemAtPosition(position);
              if (c != null) {
                int recipientCount = c.getInt(c.getColumnIndex("recipients_count"));
                String
                        displayName =
                        c.getString(c.getColumnIndex("display_name"));
                boolean isContact = displayName != null;
                if (isContact || recipientCount != 1) {
                  menu.findItem(R.id.action_add).setVisible(false);
                } else {
                  menu.findItem(R.id.action_add).setVisible(true);
                }
              }
            }
          } else {
            menu.findItem(R.id.action_add).setVisible(false);
          }

          result = false;
        }

        return result;
      }
    });

    // Needs the subtitle string to contain a "~"; that character is covered by the inbox_empty
    // image, and its index sets the span's start.
    TextView emptySubTitle = (TextView) emptyView.findViewById(R.id.empty_sub_title);
    String subTitleText = emptySubTitle.getText().toString();
    int placeholderPos = subTitleText.indexOf("~");
    SpannableString strTitle = new SpannableString(subTitleText + " ");
    strTitle.setSpan(new ImageSpan(getActivity(), R.drawable.inbox_empty), placeholderPos, placeholderPos + 1, 0);
    emptySubTitle.setText(strTitle);

    // The banner starts hidden; updateMessages decides whether to show it after each load.
    bannerView = view.findViewById(R.id.banner);
    bannerView.setVisibility(View.GONE);

    setupListeners();

    searchView.addTextChangedListener(new SimpleTextWatcher() {

      // The comparison ignores case, so changing "Rock" to "rock" starts no new load. searchActive
      // follows whether the new text is non-blank.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (lastQuery == null || !lastQuery.equalsIgnoreCase(s.toString())) {
          searchActive = StringUtils.isNotBlank(s);
          startSearch(s.toString());
          lastQuery = s.toString();
        }
      }
    });

    searchView.setHint(getString(R.string.inbox_search_bar));

    // Only a fresh creation attaches the adapter and loads here; after a restore, the loader
    // initialized above (or an existing one) feeds the list.
    if (listView != null && savedInstanceState == null) {
      listView.setAdapter(adapter);
      loadMessages();
    }

    attachScrollListener(listView, searchLayout, searchView);

    setupPullToRefresh();
  }

  /**
   * Runs after each load. It swaps in the cursor and jumps to the top if the row count grew. It
   * sets search, banner and empty-view visibility from the count and the adapter's active state,
   * may schedule the invite dialog, syncs with the server until the first Toggle event, and
   * finally clears the searching guard.
   */
  public void updateMessages(Loader<Cursor> loader, Cursor c) {
    if (refreshLayout != null) {
      stopRefreshAfter(500);
    }

    if (adapter != null && c != null) {
      adapter.swapCursor(c);
    }

    // Jumps to the top only when more than one child is laid out and the count exceeds the value
    // recorded in onCreateLoader; for example, 10 rows before and 11 after.
    if (listView != null && listView.getChildCount() > 1) {
      if (adapter.getCount() > previousCount) {
        listView.setSelection(0);
      }
    }

    if (listView.getAdapter() == null) {
      listView.setAdapter(adapter);
    }

    // The search bar hides only when the list is empty and the adapter is not active; otherwise it
    // shows.
    if (adapter.getCount() < 1 && !adapter.isActive()) {
      setSearchVisible(adapter.isActive());
    } else {
      setSearchVisible(true);
    }

    if (adapter != null && adapter.getCount() == 0 && !Prefs.isTipShown(TipType.INBOX_SEND_MUSIC)) {
      Prefs.setIntegerPref("MESSAGE_COUNT", Integer.valueOf(0));
    }

    if (bannerView != null) {
      if (loader != null) {
        bannerView.setVisibility(adapter.getCount() <= 0 && adapter.isActive() ? View.VISIBLE : View.GONE);
      } else {
        bannerView.setVisibility(View.GONE);
      }
    }

    if (adapter.getCount() <= 0 && !adapter.isActive()) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }

    // Each interval setting is stored as a string of seconds and parsed with Long.valueOf, which
    // throws NumberFormatException if the stored text is not numeric.
    String forceIntervalSetting = Prefs.getStringPref("invite.force.interval", String.valueOf(Session.SECONDS_PER_DAY));
    String joinIntervalSetting = Prefs.getStringPref("invite.join.interval", String.valueOf(Session.SECONDS_PER_HOUR));
    String breaktIntervalSetting = Prefs.getStringPref("invite.break.interval", String.valueOf(Session.SECONDS_EIGHT_DAYS));
    String inviteSetting = Prefs.getStringPref("invite.force", "false");
    Long forceInterval = Long.valueOf(forceIntervalSetting);
    Long joinInterval = Long.valueOf(joinIntervalSetting);
    Long breakInterval = Long.valueOf(breaktIntervalSetting);
    Boolean forceInvite = Boolean.valueOf(inviteSetting);

    Long regTimestamp = Long.valueOf(Prefs.getLongPref("REGISTRATION_TIME", 0L));
    Long invTimestamp = Long.valueOf(Prefs.getLongPref("INVITE_SHOWN_TIME", 0L));

    String minMsgsSetting = Prefs.getStringPref("invite.min.msgs", String.valueOf(Session.FIVE_ALT));
    int minMsgs = Integer.valueOf(minMsgsSetting);
    int msgCount = adapter.getCount();

    // In forced mode, the invite shows the first time and then whenever more than the force
    // interval has passed since it last showed. Otherwise the first invite needs the join interval
    // since registration and at least the minimum message count, and later ones need the break
    // interval. With the join setting at 3600, registration 7200 s ago and enough rows, it shows.
    // A missing registration time counts from 0, so the join-interval test passes.
    boolean showInvite = false;
    if (forceInvite) {
      if (invTimestamp == 0 || ((System.currentTimeMillis() - invTimestamp) / 1000) > forceInterval) {
        showInvite = true;
      }
    } else {
      if (invTimestamp == 0) {
        long secSinceJoin = (System.currentTimeMillis() - regTimestamp) / 1000;
        if (secSinceJoin > joinInterval && msgCount >= minMsgs) {
          showInvite = true;
        }
      } else {
        if (((System.currentTimeMillis() - invTimestamp) / 1000) > breakInterval) {
          showInvite = true;
        }
      }
    }
    // The shown time is saved before the dialog appears, so loads in quick succession do not queue
    // more than one invite.
    if (showInvite) {

      SharedPreferences.Editor editor = Prefs.getPrefs().edit();
      editor.putLong("INVITE_SHOWN_TIME", System.currentTimeMillis());
      editor.commit();

      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getString(R.string.invite_dialog_title))
          .setMessage(getString(R.string.invite_dialog_body))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.button_invite_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              AnalyticsTracker.getInstance().trackEvent("Invite Dialog", "OK");
              MessengerUtils.shareInvite(getActivity(), getString(R.string.invite_native_title));
            }
          })
          .setNegativeButton(getString(R.string.button_no_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              AnalyticsTracker.getInstance().trackEventWithLabel("Join", "Invite Dialog", "Cancel");
              dialog.cancel();
            }
          });

      // The dialog is shown after 300 ms on the UI thread, so it opens after this load has
      // finished laying out the list.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
              builder.show();
            }
          });
        }
      }, 300);
    }

    Boolean fromJoin = getActivity().getIntent().getBooleanExtra(IntentConstants.extraFromJoin, false);
    if (!messagesLoaded && !fromJoin) {
      syncWithServer();
    }

    // Cleared last, so the next text change can restart the loader once this load has been
    // applied.
    searching = false;
  }
}
