/*
 * Reuses the song library screen as a picker. Tapping a song opens song creation with the reply
 * bundle from the launching intent instead of playing the list, and multi-select deletion is
 * turned off. Loading, searching and audio markers all come from AllMusicActivity. The bus
 * handlers are redeclared with @Subscribe, mostly as plain calls to the parent, so this subclass
 * receives the same events.
 */
package com.brimevan.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brimevan.android.R;
import com.brimevan.android.events.AudioServiceTerminatedEvent;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.MediaDeletedEvent;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.squareup.otto.Subscribe;

public class AllMusicPickerActivity extends AllMusicActivity {
	/**
	 * The reply bundle taken from the launching intent, marked as coming from the picker and
	 * passed along with every chosen song.
	 */
	private Bundle pickerArgs;

	@Override
	protected AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View v, int pos, long id) {
				// Only rows tagged with a Media are acted on; the click logs an analytics event
				// and opens song creation for that song.
				final Media media = (Media) v.getTag(R.id.TAG_MEDIA);
				if (media != null) {
					AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "My Music", "Playlists-AllMusic");
					MessengerUtils.openSongCreate(AllMusicPickerActivity.this, media, pickerArgs);
				}
			}
		};
	}

	@Subscribe
	@Override
	public void onAudioStateChanged(final FlaggedText flaggedText) {
		// Repeats the parent's handling: clear anything queued, clear on dirty, mark a selection
		// after 750 ms, and unmark immediately.
		if (flaggedText != null) {
			// A newer state replaces any selection still waiting to be applied.
			audioStateHandler.removeCallbacksAndMessages(null);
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
	@Override
	public void onAudioTerminated(AudioServiceTerminatedEvent event) {
		super.onAudioTerminated(event);
	}

	@Subscribe
	@Override
	public void onLibraryDataInvalidated(LibraryDataInvalidatedEvent event) {
		super.onLibraryDataInvalidated(event);
	}

	@Subscribe
	@Override
	public void onMediaDeleted(MediaDeletedEvent mediaDeleted) {
		super.onMediaDeleted(mediaDeleted);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry the reply bundle; the picker flag is added to it before
		// any click passes it on.
		pickerArgs = getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
		pickerArgs.putBoolean(IntentConstants.extraFromPicker, true);
		// Replaces the parent's multiple-choice mode, so long presses start no selection and
		// nothing can be deleted here.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}

	@Subscribe
	@Override
	public void onNewMessages(UploadState message) {
		// Same gate as the parent: a notification dialog appears only while resumed and when the
		// message is enabled.
		if (isResumed && message != null) {
			if (message.isEnabled()) {
				UiUtils.showNotificationDialog(this, message.priority, message.title, message.defaultId, message.timestamp, getSupportFragmentManager());
			}
		}
	}
}
