/*
 * Runs the screen for composing and sending a single song message. It builds the media from intent
 * extras, the application's list or a saved draft, and lets the user lay editable text over the
 * cover. The media's genre seeds a tag list. playNextSong picks the next tag from that list, while
 * togglePlayback runs a search whose result ids replace the tags and then calls playNextSong
 * again. The send button leads to updateSoundcloudBox, which either sends straight to known
 * recipients or opens the contacts screen. refreshContent saves draft state to Prefs, and onCreate
 * reads it back when resuming a draft.
 */
package com.brimevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.background.MediaDownloadTask;
import com.brimevan.android.events.AudioServiceTerminatedEvent;
import com.brimevan.android.events.CountHolder;
import com.brimevan.android.events.LabelHolder;
import com.brimevan.android.events.NameHolder;
import com.brimevan.android.events.TextEditDoneEvent;
import com.brimevan.android.events.TextValue;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.Callback;
import com.brimevan.android.libraries.ImageStorage;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.ImageText;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.TipType;
import com.brimevan.android.network.SearchRequest;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.UploadService;
import com.brimevan.android.dialogs.TipManager;
import com.brimevan.android.views.MMEditText;
import com.brimevan.android.views.ResizableEditText;
import com.brimevan.android.views.TextStyleBar;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongActivityCreate extends MediaEditActivity {
	public static final String TAG = SongActivityCreate.class.getName();
	/**
	 * Index 0 is the default font applied in onCreate. onTextBarFontSelected indexes this array
	 * with the event's count, so counts must lie in 0..4.
	 */
	private static final String[] FONT_FILES =
			{
					"RobotoCondensed-Regular.ttf", "Roboto-Thin.ttf", "Blackout-Midnight.ttf", "Lobster_1.4.otf",
					"VAL-Stencil.otf",
			};
	/**
	 * Tag now selected. It is seeded from the media's genre and replaced by each tag that
	 * playNextSong picks.
	 */
	private String currentSongId = null;
	/**
	 * Chooses the search branch in playNextSong: while null, the wrap-around lookup on
	 * currentSongId runs instead of the rotation branch.
	 */
	private String previousSongId = null;
	/**
	 * A value of 1 makes playNextSong rebuild a five-entry tag list; any other value rotates the
	 * existing list by one.
	 */
	private int playbackMode = 0;
	private boolean createFlow = false;
	private boolean verticalTransition = false;
	/**
	 * Set once sending starts, so onResume turns autoPlay off when the user comes back, for
	 * example from the contacts screen.
	 */
	private boolean sendInProgress = false;
	/**
	 * True when sending must go through the contacts screen instead of an already known recipient
	 * set.
	 */
	private boolean needsContacts = false;

	/**
	 * Insertion-ordered recipient ids; null means none chosen yet. refreshContent joins them with
	 * commas for the draft.
	 */
	private LinkedHashSet<String> recipients;
	/**
	 * Row of the draft message: created by insertMediaMessage, or restored from Prefs with -1 when
	 * none was saved. updateCoverSize acts only on ids above -1.
	 */
	private Long draftRowId;
	/**
	 * List handed to setMediaList: either the application's list or a one-entry list holding only
	 * currentMedia.
	 */
	private ArrayList<Media> mediaList2;
	private MediaDownloadTask previewTask;
	private boolean fromDraft;

	/**
	 * Kept so the same objects can be unregistered from the bus: this one in onDestroy,
	 * textBarListener in onPause.
	 */
	private Object audioServiceListener;
	private Object textBarListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fromDraft = getIntent().getBooleanExtra(IntentConstants.extraResumePlaylist, false);
		verticalTransition = getIntent().getBooleanExtra(IntentConstants.extraFromForward, false);

		createFlow = getIntent().getBooleanExtra(".CREATE_FLOW", false);
		Bundle extras = getIntent().getExtras();
		// A media extra wins; otherwise the entry at extraIndex (default 0) of the application's
		// list is used, if that list exists.
		currentMedia = extras.getParcelable(IntentConstants.extraMedia);
		if (currentMedia == null) {
			mediaList2 = app.getMediaList(0);
			if (mediaList2 != null)
				currentMedia = mediaList2.get(extras.getInt(IntentConstants.extraIndex, 0));
		}

		if (currentMedia != null) {
			// The genre becomes the starting song id that playNextSong searches the tag list for.
			currentSongId = currentMedia.getGenre();

			// A timestamped output name, so each pick gets a fresh file name.
			currentMedia.setFileName("out_" + System.currentTimeMillis());
		}

		// Text overlay editor on the cover. Its focus changes show or hide the style bar while
		// text is edited.
		playBar = new ResizableEditText(SongActivityCreate.this);

		playBar.setListener(new MMEditText.FocusListener() {
			@Override
			public void onFocusChanged2(boolean focused) {
				if(overlayView != null) {
					overlayView.setVisibility(focused ? View.VISIBLE : View.GONE);
				}
			}
		});

		// setBackground exists from API 16 on; older versions need the deprecated setter. A null
		// background lets the text sit directly on the cover.
		if (MessengerUtils.isJellyBeanOrLater()) {
			playBar.setBackground(null);
		} else {
			playBar.setBackgroundDrawable(null);
		}

		playBar.setTextColor(getResources().getColor(R.color.white));
		playBar.setTextSize(32);
		playBar.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		playBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		playBar.setImeOptions(EditorInfo.IME_ACTION_NONE);
		playBar.setEms(10);

		String fontFile = FONT_FILES[0];
		Typeface font = Typeface.createFromAsset(getAssets(), fontFile);
		playBar.setTypeface(font, Typeface.NORMAL);
		// The font file name is stored as a tag so updateSoundcloudBox can copy it into
		// ImageText.fontName when rendering.
		playBar.setTag(R.id.TAG_FONT_NAME_ID, fontFile);

		// Inserted at child index 6, so coverWrapper must already have at least six children.
		coverWrapper.addView(playBar, 6);

		needsContacts = verticalTransition;
		// A reply that carries a non-empty recipients string also sends through the contacts
		// screen.
		if (getIntent().getBundleExtra(IntentConstants.extraReplyBundle) != null
				&& !TextUtils.isEmpty(getIntent().getBundleExtra(IntentConstants.extraReplyBundle)
					.getString(IntentConstants.extraRecipients))) {
			needsContacts = true;
		}

		if (verticalTransition) {
			actionBar.setLeftImageResource(R.drawable.mm_back);
			actionBar.getIvLeft().setContentDescription(getString(R.string.speak_close));
			// The forward flow opens vertically; onBackPressed uses the matching vertical close
			// animation.
			overridePendingTransition(R.anim.vertical_activity_open_enter, R.anim.activity_open_exit);
		} else {
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}

		// Playback stops before going back so audio does not outlive the screen.
		actionBar.setLeftAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlaybackIfActive();

				onBackPressed();
			}
		});

		if (fromDraft) {
			String toList = Prefs.getStringPref("RECIPIENTS_LIST", "");
			// An empty stored list leaves recipients null, since "".split(",") would give one
			// empty entry.
			recipients = toList.isEmpty() ? null : new LinkedHashSet<String>(Arrays.asList(toList.split(",")));
			// With nobody chosen yet, the contacts screen still follows.
			needsContacts = recipients == null;

			// Restores the media JSON that refreshContent saved. If none was saved, the media
			// taken from the intent stays.
			Gson gson = new Gson();
			String json = Prefs.getStringPref("MEDIA_CREATE", null);
			if (json != null) {
				currentMedia = gson.fromJson(json, Media.class);
			}
			draftRowId = Prefs.getLongPref("MESSAGE_DRAFT_ROW_ID", -1L);
		} else {
			// A new message starts a draft row right away, so later edits and cancels have a row
			// id to target.
			draftRowId = MessengerUtils.insertMediaMessage(currentMedia);
			// Unchecked cast: the extra must be a LinkedHashSet or absent, because any other
			// Serializable throws ClassCastException here.
			recipients = (LinkedHashSet<String>) getIntent().getSerializableExtra(IntentConstants.extraRecipients);
			if (verticalTransition) autoPlay = false;
		}

		if (currentMedia != null) {
			// Records the cover path only on first creation; the remove-photo button later
			// restores the media's image to this path.
			if (savedInstanceState == null) {
				originalImagePath = currentMedia.getImagePath();
			}

			fillDefaultText(currentMedia);

			// Album and title become the selected image and video paths, which animateLogo passes
			// as the first two search arguments.
			currentMedia.setSelectedImagePath(currentMedia.getAlbum());
			currentMedia.setSelectedVideoPath(currentMedia.getTitle());

			// With a genre the tag list is just that genre. For example genre g gives tags [g];
			// playNextSong finds g at index 0 and wraps (1%1+0)%1 = 0 back to g. Without a genre a
			// search fills the tags first.
			if (currentMedia.getGenre() != null) {
				ArrayList<String> similarity = new ArrayList<String>();
				similarity.add(currentMedia.getGenre());
				currentMedia.setTags(similarity);

				playNextSong(false);
			} else {
				togglePlayback();
			}
		}

		AnalyticsTracker.getInstance().trackScreen("Send - Single song");

		// Stays registered for the whole life of the activity and closes the screen when the audio
		// service ends.
		BusHolder.getBus().register(audioServiceListener = new Object() {
			@Subscribe
			public void onAudioServiceTerminated(AudioServiceTerminatedEvent data) {
				SongActivityCreate.this.closeActivity(true);
			}
		});
	}

	@Override
	protected void onResume() {
		listRequested = true;

		super.onResume();

		// After a send has started, coming back must not restart playback.
		if (sendInProgress) {
			autoPlay = false;
		}

		// An existing overlay means text editing was open, so the keyboard is shown again.
		if (overlayView != null && getWindow() != null) {
			UiUtils.showKeyboard(this, overlayView);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		// A new listener object is registered on each resume and unregistered in onPause, so only
		// one is live at a time.
		BusHolder.getBus().register(textBarListener = new Object() {
			@Subscribe
			public void onTextBarColorSelected(TextValue textValue) {
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
				playBar.setTextColor(Color.parseColor(textValue.value));
			}

			@Subscribe
			public void onTextBarDoneClicked(TextEditDoneEvent doneEvent) {
				LayoutUtils.setKeyboardVisible(SongActivityCreate.this, playBar, false);
				playBar.clearFocus();

				// showTextEditor hid this button and remembered that in showRemovePhoto; it comes
				// back once editing is done.
				if (showRemovePhoto) {
					removePhotoButton.setVisibility(View.VISIBLE);
				}

				// Undoes the portrait lock that showTextEditor sets.
				unlockOrientation();
			}

			@Subscribe
			public void onTextBarFontSelected(CountHolder count) {
				String fontFile = FONT_FILES[count.getCount()];
				Typeface font = Typeface.createFromAsset(getAssets(), fontFile);

				playBar.setTypeface(font, Typeface.NORMAL);
				playBar.setTag(R.id.TAG_FONT_NAME_ID, fontFile);
			}

			@Subscribe
			public void onVideoIsOn(NameHolder videoIsOn) {
				// Once the video is on, the send button and the playlist button become usable.
				actionBar.getIvRight().setVisibility(View.VISIBLE);

				controlsWrapper.findViewById(R.id.btn_add_to_playlist).setEnabled(true);
			}
		});

		if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
			// The 350 ms delay leaves the window time to settle before the keyboard is opened for
			// playBar.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					LayoutUtils.setKeyboardVisible(SongActivityCreate.this, playBar, true);
				}
			}, 350);
		}
	}

	@Override
	protected void onPause() {
		// The text-bar listener goes first, so style events stop arriving while paused.
		BusHolder.getBus().unregister(textBarListener);

		super.onPause();

		LayoutUtils.setKeyboardVisible(this, playBar, false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only when non-blank, so a missing key means there was no original image.
		if (StringUtils.isNotBlank(originalImagePath)) {
			outState.putString("original_image_path", originalImagePath);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the download task and any Volley requests tagged with TAG before teardown.
		BusHolder.getBus().unregister(audioServiceListener);

		isNetworkConnected();

		playNext();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Playback is stopped only while the service is still preparing and the preloader is
		// showing.
		if (audioService != null && (!audioService.isPrepared() && preloader.getVisibility() == View.VISIBLE)) {
			audioService.stopPlayback();
		}

		isNetworkConnected();
		playNext();

		// Cancels the pending upload for the draft row before the screen closes.
		updateCoverSize();
		finish();

		if (verticalTransition) {
			overridePendingTransition(R.anim.activity_close_enter, R.anim.vertical_activity_close_exit);
		} else {
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
		}
	}

	@Override
	public void finish() {
		// Every finish path, dialogs included, puts the audio queue back when this screen was
		// opened by the forward flow.
		if (audioService != null && verticalTransition) {
			audioService.restoreQueue();
		}
		super.finish();
	}

	@Override
	protected void initExtras() {
		super.initExtras();

		actionBar.setTitle(getString(R.string.single_song_send_nav_bar_title));

		actionBar.setLeftImageResource(R.drawable.mm_back);

		actionBar.setRightImageResource(R.drawable.mm_send);

		actionBar.getIvRight().setContentDescription(getString(R.string.speak_send_song));

		// The send button stops playback and then starts the send flow.
		actionBar.setRightAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlaybackIfActive();

				updateSoundcloudBox();
			}
		});

		playButton.setImageDrawable(this.getResources().getDrawable(R.drawable.play_pause_selector));
		playButton.setContentDescription(getString(R.string.speak_play));

		tabsStub.setLayoutResource(R.layout.view_tabs_for_create);
		// controlsWrapper must be inflated here before showDialogsFor and the video event look up
		// its buttons.
		controlsWrapper = (ViewGroup) tabsStub.inflate();
		controlsWrapper.findViewById(R.id.btn_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopPlaybackIfActive();
				showImageSourceDialog(SongActivityCreate.this, false);
			}
		});
		controlsWrapper.findViewById(R.id.btn_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopPlaybackIfActive();
				showTextEditor(view);
			}
		});
		controlsWrapper.findViewById(R.id.btn_add_to_playlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopPlaybackIfActive();

				// The dialog is created first because showPlaylistPicker receives playlistDialog.
				createPlaylistDialog();
				MessengerUtils.showPlaylistPicker(SongActivityCreate.this, currentMedia, playlistDialog);
			}
		});

		LayoutUtils.addGlobalLayoutListener(controlsWrapper, new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on first call, so the tips are shown only once, after the controls have
				// been laid out and their anchor views have positions.
				LayoutUtils.removeGlobalLayoutListener(controlsWrapper, this);

				if (!isTrackingEnabled()) {
					return;
				}

				showDialogsFor();
			}
		});

		removePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reverts the cover to originalImagePath and posts it on the bus. A null original
				// falls back to the default cover.
				stopPlaybackIfActive();

				showRemovePhoto = false;

				AnalyticsTracker.getInstance().trackEventWithLabel(
						"Send Message", "Change Image",
						"Cancel Add Photo");
				AnalyticsTracker.getInstance().trackMessage("AddPhotoCancel");

				currentMedia.setImagePath(originalImagePath);
				BusHolder.getBus().post(new LabelHolder(originalImagePath));

				if (originalImagePath != null) {
					Picasso.with(SongActivityCreate.this)
							.load(MessengerUtils.toUri(originalImagePath))
							.error(R.drawable.default_cover).fit().centerCrop().into(coverImage);
				} else {
					Picasso.with(SongActivityCreate.this)
							.load(R.drawable.default_cover).error(R.drawable.default_cover)
							.fit().centerCrop().into(coverImage);
				}

				view.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onServiceReady() {
		super.onServiceReady();

		// If the service becomes ready after a pick was made, the pending list is delivered here,
		// but only while no list is loaded yet.
		if (mediaList2 != null && !listLoaded) {
			setMediaList(mediaList2);
		}
	}

	/**
	 * Starts a fresh search whose results replace the tags entirely.
	 */
	private void togglePlayback() {
		animateLogo(false);
	}

	private void updateSoundcloudBox() {
		ImageText imageText = null;

		// The -1 default is turned into null, so the contacts extra holds null when there is no
		// original row.
		Long originalDraftRowId = getIntent().getLongExtra(IntentConstants.extraOriginalRowId, -1);
		originalDraftRowId = originalDraftRowId == -1 ? null : originalDraftRowId;

		if (audioService != null) {
			audioService.pause();
			audioService.stopPlayback();
		}

		sendInProgress = true;
		// Both flags are set before the send branches run, so a return to this screen does not
		// auto-play.
		restartPending = true;

		boolean hasText = playBar != null ? StringUtils.isNotBlank(playBar.getText()) : false;

		if (currentMedia != null) {
			if (hasText) {
				// The text position comes from playBar's margins. The cover width is used for both
				// sides, which treats the cover as square.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playBar.getLayoutParams();
				String rendererPath = ImageStorage.getInternalImagePath(
						"mm_custom_mrid_" + System.currentTimeMillis() + ".jpg");

				imageText = new ImageText();
				imageText.height = coverImage.getWidth();
				imageText.width = coverImage.getWidth();
				imageText.scale = playBar.getTextSize();
				imageText.x = params.leftMargin;
				imageText.y = params.topMargin;
				imageText.text = playBar.getText().toString();
				imageText.textColor = playBar.getCurrentTextColor();
				imageText.coverPath = currentMedia.getImagePath();
				imageText.fontName = (String) playBar.getTag(R.id.TAG_FONT_NAME_ID);
				imageText.outputPath = rendererPath;

				// From here on the media points at the rendered output path instead of the plain
				// cover.
				currentMedia.setImagePath(rendererPath);
			}

			currentMedia.setAlbum(MessengerUtils.collapseWhitespace(currentMedia.getAlbum()));
			currentMedia.setTitle(MessengerUtils.collapseWhitespace(currentMedia.getTitle()));
		}

		// Known recipients send at once, and a send error leads to the playPrevious dialog.
		// Otherwise, if contacts are needed, either the permission is requested (no screen opens
		// in that call) or the contacts screen opens. If neither holds, nothing is sent.
		if (recipients != null) {
			MessengerUtils.sendMediaMessage(this, recipients,
					imageText, currentMedia, draftRowId,
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							playPrevious();
						}
					});
		} else if (needsContacts) {
			if (needsContactsPermission()) {
				requestPermissions(getPermissions(new String[] { "android.permission.READ_CONTACTS" }));
			} else {
				Intent contacts = new Intent(SongActivityCreate.this, ContactsActivity.class);

				contacts.putExtra(IntentConstants.extraFromCreate, false)
						.putExtra(IntentConstants.extraFromReply, true)
						.putExtra(IntentConstants.extraIsIncoming,
								getIntent().getBooleanExtra(IntentConstants.extraIsIncoming, false))
						.putExtra(IntentConstants.extraOriginalRowId, originalDraftRowId)
						.putExtra(IntentConstants.extraRowId, draftRowId)
						.putExtra(IntentConstants.extraImageText, imageText)
						.putExtra(IntentConstants.extraMedia, currentMedia);

				Bundle replyBundle = getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
				// For a reply, the reply bundle's recipients and original row id replace the
				// values set above.
				if (replyBundle != null && !TextUtils.isEmpty(replyBundle.getString(IntentConstants.extraRecipients))) {
					contacts.putExtra(IntentConstants.extraRecipients,
							replyBundle.getString(IntentConstants.extraRecipients));
					contacts.putExtra(IntentConstants.extraOriginalRowId,
						replyBundle.getLong(IntentConstants.extraOriginalRowId));
				}

				startActivity(contacts);
			}
		}
	}

	private void updateCoverSize() {
		// Ids from 0 up are treated as real rows; -1 means no draft exists.
		if (draftRowId != null && draftRowId > -1) {
			startService(new Intent(this, UploadService.class)
					.setAction(IntentConstants.actionCancelMessage)
					.putExtra(IntentConstants.extraRowId, draftRowId));
		}
	}

	@Override
	protected void overrideActivityTransition(boolean closing) {
		// transitions are set in onCreate() and onBackPressed()
	}

	@Override
	protected void showDefaultCover() {
		// Falls back to the default cover only when no cover could be loaded.
		loadCovers(false, new Callback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				if (!result) {
					Picasso.with(SongActivityCreate.this).load(R.drawable.default_cover)
							.error(R.drawable.default_cover).fit().centerCrop().into(coverImage);
				}
			}
		});
	}

	/**
	 * Cancels the running download task, if any, and clears it so it is cancelled only once.
	 */
	private void isNetworkConnected() {
		if (previewTask != null) {
			previewTask.cancel(true);
			previewTask = null;
		}
	}

	private void playNext() {
		// Drops every queued Volley request tagged with this class name.
		MMApplication.getRequestQueue().cancelAll(TAG);
	}

	private void playPrevious() {
		// hasCover guards against a second dialog: after the first error it is true, so later
		// errors do nothing here.
		if (!hasCover) {
			stopPlaybackIfActive();
			hasCover = true;

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null &&
					activeNetwork.isConnected();

			// The connection state picks the dialog text; either dialog closes the screen on OK
			// and cannot be dismissed otherwise.
			if (isConnected) {
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setMessage(R.string.song_deleted_dialog_body)
						.setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
			} else {
				new AlertDialog.Builder(SongActivityCreate.this)
						.setCancelable(false)
						.setTitle(R.string.no_internet_dialog_title)
						.setMessage(R.string.no_internet_dialog_body)
						.setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
			}
		}
	}

	private void animateLogo(final boolean keepCurrentTag) {
		// Marks the media as favorite, which playNextSong takes to mean a search has already run,
		// so an empty tag list then ends in the dialog.
		currentMedia.setFavorite(true);

		requestQueue.add(SearchRequest.createVideoSearch(
			currentMedia.getSelectedImagePath(),
			currentMedia.getSelectedVideoPath(),
			currentMedia.getMediaType(),
			new Response.Listener() {
				@Override
				public void onResponse(Object jsonObject) {
					onSuccess((JSONObject) jsonObject);
				}

				private void onSuccess(JSONObject jsonObject) {
					try {
						JSONArray jsonContent = jsonObject.getJSONArray("results");

						if (jsonContent.length() > 0) {
							ArrayList<String> newTags;
							String currentTag = null;
							// With keepCurrentTag the head tag is taken out, the result ids except
							// it are appended, and the head goes to the end. For example tags
							// [a,b] and results [a,c] give [b,c,a].
							if (keepCurrentTag) {
								newTags = currentMedia.getTags();
								currentTag = newTags.remove(0);
							} else {
								newTags = new ArrayList<String>();
							}

							for (int i = 0; i < jsonContent.length(); i ++) {
								String artistId = ((JSONObject) jsonContent.get(i)).getString("id");

								if (currentTag == null || (currentTag != null && !currentTag.equals(artistId))) {
									newTags.add(artistId);
								}
							}

							// An empty result list leaves the tags as they were; playNextSong
							// still runs.
							if (currentTag != null) newTags.add(currentTag);
							currentMedia.setTags(newTags);
						}

						playNextSong(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					playPrevious();
				}
			}));
	}

	private void playNextSong(boolean isNextSong) {
		// A next-song request on media that has not been searched yet runs the search first,
		// keeping the current tag.
		if (isNextSong && !currentMedia.isFavorite()) {
			animateLogo(true);
			return;
		}

		ArrayList<String> newTags = currentMedia.getTags();

		if (newTags == null || newTags.size() == 0) {
			if (isTrackingEnabled()) {
				TipManager.getInstance().clear();
			}

			// An empty tag list after a search means nothing can be played, so the screen closes
			// after the dialog. Before any search it tries one.
			if (currentMedia.isFavorite()) {
				stopPlaybackIfActive();

				new AlertDialog.Builder(SongActivityCreate.this)
						.setCancelable(false)
					.setMessage(R.string.song_deleted_dialog_body)
					.setPositiveButton(R.string.button_ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							}).show();
				return;
			} else {
				togglePlayback();
				return;
			}
		}

		String nextTag = null;

		// With no current id the first tag is picked.
		if (currentSongId == null) {
			nextTag = newTags.get(0);
		} else {
			if (previousSongId != null) {
				for (int i = 0; i < newTags.size(); i++) {
					if (newTags.get(i).equals(currentMedia.getGenre())) {
						// Mode 1 builds four tags after index i plus the current id. For example
						// size 3 and i = 0 give indices 1, 2, 0, 1, then currentSongId.
						if (playbackMode == 1) {
							ArrayList<String> incrementedTags = new ArrayList<String>();

							for (int x = 1; x < 5; x++) {
								incrementedTags.add(newTags.get(((x % 5) + i) % newTags.size()));
							}

							incrementedTags.add(currentSongId);

							nextTag = incrementedTags.get(0);
							currentMedia.setTags(incrementedTags);
						} else {
							// Other modes rotate the head to the tail: [a,b,c] becomes [b,c,a] and
							// b is picked.
							newTags.add(newTags.remove(0));
							nextTag = newTags.get(0);
							currentMedia.setTags(newTags);
						}
						break;
					}
				}
			} else {
				for (int i = 0; i < newTags.size(); i++) {
					if (newTags.get(i).equals(currentSongId)) {
						// wrap around to the first entry after the last one
						nextTag = newTags.get(((1%newTags.size()) + i) % newTags.size());
						break;
					}
				}
			}
		}

		if (nextTag != null) {

			currentSongId = nextTag;

			currentMedia.setGenre(currentSongId);
			currentMedia.setMediaType(currentMedia.getMediaType());

			currentMedia.setFileName("out_" + System.currentTimeMillis());

			if(actionBar.getIvRight().getVisibility() == View.GONE) {
				actionBar.getIvRight().setVisibility(View.VISIBLE);
			}

			// The service list is rebuilt to hold only the current media.
			mediaList2 = new ArrayList<Media>();
			mediaList2.add(currentMedia);

			if (audioService != null) {
				// If audioService is still null, onServiceReady delivers mediaList2 later.
				if (currentMedia.isFavorite() || !listLoaded) {
					setMediaList(mediaList2);
				}
			}
		}
	}

	@Override
	protected void onCoverLoaded(String imagePath, boolean showRemoveButton) {
		currentMedia.getImagePath();

		currentMedia.setImagePath(imagePath);
		// imagePath is loaded as a File, so it must be a filesystem path.
		Picasso.with(this).load(new File(imagePath)).error(R.drawable.default_cover).fit().centerCrop()
				.into(coverImage, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						onFinished();
					}

					@Override
					public void onError() {
						onFinished();
					}

					private void onFinished() {
					}
				});

		if (showRemoveButton) {
			removePhotoButton.setVisibility(View.VISIBLE);
		}
	}

	protected void showTextEditor(final View view) {
		// The 300 ms delay lets the overlay be added before the keyboard opens on playBar.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getWindow() != null) {
					UiUtils.showKeyboard(SongActivityCreate.this, playBar);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
		}, 300);

		// Portrait is held while editing; the done event unlocks it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (removePhotoButton.getVisibility() == View.VISIBLE) {
			showRemovePhoto = true;
			removePhotoButton.setVisibility(View.GONE);
		}

		// The style bar is created once and inserted at index 1 of topWrapper; analytics are
		// recorded only on that first time.
		if (overlayView == null) {
			overlayView = new TextStyleBar(SongActivityCreate.this);
			overlayView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			topWrapper.addView(overlayView, 1);

			AnalyticsTracker.getInstance().trackEvent(
					"Send Message", "Add Text");
			AnalyticsTracker.getInstance().trackMessage("AddText");
		}

		overlayView.setVisibility(View.VISIBLE);
		LayoutUtils.setKeyboardVisible(SongActivityCreate.this, playBar, true);
	}

	@Override
	protected void onEditFocusLost() {
		super.onEditFocusLost();

		// The media is replaced by the object tagged on primaryEdit. If that tag is null, nothing
		// is saved.
		currentMedia = (Media) primaryEdit.getTag(R.id.TAG_MEDIA);
		if (currentMedia != null) {
			currentMedia.setAlbum(MessengerUtils.collapseWhitespace(currentMedia.getAlbum()));
			currentMedia.setTitle(MessengerUtils.collapseWhitespace(currentMedia.getTitle()));

			// Sends the cleaned album and title to the draft row through DBIntentService.
			startService(new Intent(this, DBIntentService.class)
					.setAction(IntentConstants.actionUpdateMessageValues)
					.putExtra(IntentConstants.extraRowId, draftRowId)
					.putExtra(IntentConstants.extraType, currentMedia.getMediaType())
					.putExtra(IntentConstants.extraValues,
							buildContentValues(currentMedia, false))
					.putExtra(IntentConstants.extraSendArtistChangedEvent, true));
		}
	}

	@Override
	protected void refreshContent() {
		StringBuilder stringBuilder = new StringBuilder();

		// Joins recipients with commas and no trailing comma: {a,b} gives "a,b". Null recipients
		// give "", which onCreate reads back as null.
		if (recipients != null) {
			for (Iterator<String> iterator = recipients.iterator();
					iterator != null && iterator.hasNext(); ) {
				String value = iterator.next();
				stringBuilder.append(value);

				if (iterator.hasNext()) {
					stringBuilder.append(",");
				}
			}
		}

		if (currentMedia != null) {
			Gson gson = new Gson();
			String json = gson.toJson(currentMedia);
			// commit() writes synchronously, so onCreate can read the JSON right away when
			// resuming.
			Prefs.getPrefs().edit()
					.putString("MEDIA_CREATE", json).commit();
		}

		Prefs.getPrefs().edit()
				.putInt("NOW_PLAYING_STATE", MessageConstants.NowPlayingPage.CREATE)
				.putBoolean("NOW_PLAYING_IS_YOUTUBE", videoMode)
				.putString("RECIPIENTS_LIST", stringBuilder.toString())
				.putLong("MESSAGE_DRAFT_ROW_ID", draftRowId)
				.putInt("NOW_PLAYING_PLAYLIST", -200).commit();
	}

	@Override
	protected void showDialogsFor(TipType... types) {
		// These are static TipType members, so the anchors and gravities set here stay on them
		// after this call.
		TipType editImage = TipType.PREVIEW_EDIT_IMAGE;
		editImage.withAnchorView(controlsWrapper.findViewById(R.id.btn_image));
		editImage.withBadgeResId(Gravity.BOTTOM);
		editImage.withIconResId(Gravity.CENTER);

		TipType addText = TipType.PREVIEW_ADD_TEXT;
		addText.withAnchorView(controlsWrapper.findViewById(R.id.btn_text));
		addText.withBadgeResId(Gravity.BOTTOM);
		addText.withIconResId(Gravity.RIGHT);

		TipType sendTo = TipType.PREVIEW_SEND_TO;
		sendTo.withAnchorView(actionBar.getIvRight());
		sendTo.withBadgeResId(Gravity.TOP);

		// The send tip's text and icon depend on whether sending will go through the contacts
		// screen.
		if (!needsContacts) {
			sendTo.textResId = R.string.tip_send_two;
			sendTo.withIconResId(Gravity.NO_GRAVITY);
		} else {
			sendTo.textResId = R.string.tip_send_to;
			sendTo.withIconResId(Gravity.RIGHT);
		}

		super.showDialogsFor(editImage, addText, sendTo);
	}
}
