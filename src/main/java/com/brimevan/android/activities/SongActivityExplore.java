/*
 * Narrows the library song screen for browsing: it hides the image button and both edit fields,
 * writes the explore page with playlist -200 as the now-playing state, and reset only stops
 * playback.
 */
package com.brimevan.android.activities;

import android.view.View;

import com.brimevan.android.R;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.Prefs;

public class SongActivityExplore extends SongActivityLibrary {
  @Override
  protected void initExtras() {
    super.initExtras();

    // The super call must come first, because it inflates controlsWrapper.
    controlsWrapper.findViewById(R.id.btn_image).setVisibility(View.INVISIBLE);
    primaryEdit.setVisibility(View.GONE);
    secondaryEdit.setVisibility(View.GONE);
  }

  @Override
  public void reset() {
    // No super call, so the inherited reset is replaced entirely.
    stopPlaybackIfActive();
  }

  @Override
  protected void refreshContent() {
    Prefs.getPrefs().edit()
      .putInt("NOW_PLAYING_STATE", MessageConstants.NowPlayingPage.EXPLORE)
      .putBoolean("NOW_PLAYING_IS_YOUTUBE", videoMode)
      .putInt("NOW_PLAYING_PLAYLIST", -200)
      .commit();
  }
}
