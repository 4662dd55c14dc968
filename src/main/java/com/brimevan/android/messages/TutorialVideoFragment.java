/*
 * Runs the tutorial page that plays a video over a splash image. On attach it registers itself
 * with the host LibraryHost as the pager's page-change listener. Selecting page 4 starts playback,
 * and any other page reloads the video. Many lifecycle and pager callbacks call startPlayback,
 * which does nothing once onDestroyView has set videoView to null. On large and extra-large
 * screens the splash image is resized from the video drawable's decoded size.
 */
package com.brimevan.android.messages;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.interfaces.LibraryHost;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.views.CustomVideoView;

public class TutorialVideoFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * The host activity cast to LibraryHost; a host that does not implement it causes a
     * ClassCastException in onAttach.
     */
    private LibraryHost callback;
    private CustomVideoView videoView;
    private ImageView splashImage;
    private int position;
    private boolean isPaused = true;

    public static TutorialVideoFragment newInstance(int pos, int imgRes) {
        TutorialVideoFragment f = new TutorialVideoFragment();

        Bundle args = new Bundle();
        args.putInt(IntentConstants.extraId, pos);
        args.putInt(IntentConstants.extraCategoryId, imgRes);
        f.setArguments(args);

        return f;
    }

    private void sizeSplashImage() {
        // Masking keeps only the screen-size bits of screenLayout, which are compared with the
        // LARGE and XLARGE constants.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (Configuration.SCREENLAYOUT_SIZE_LARGE == size || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight without allocating a bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.video, options);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) splashImage.getLayoutParams();
            // The cast assumes the splash image sits in a FrameLayout; the image is pinned to the
            // bottom centre.
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // Large screens scale by 1.066 on Lollipop or later and 0.93 before; extra-large
            // always use 1.34, so a 400 px tall drawable becomes 536 px.
            float multiplier = (MessengerUtils.isLollipopOrLater()) ? 1.066f : 0.93f;
            if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                multiplier = 1.34f;
            }
            params.height = (int) (options.outHeight * multiplier);
            params.width = (int) (options.outWidth * multiplier);
            splashImage.setLayoutParams(params);
        }
    }

    private void playVideo() {
        if (videoView != null) {
            videoView.setBackgroundImage(splashImage);
            // When playback completes it plays and starts again, looping as long as the view still
            // exists.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Checked again because onDestroyView may have cleared the field before
                    // completion fires.
                    if (videoView != null) {
                        videoView.play();
                        startPlayback();
                    }
                }
            });
            videoView.reloadVideo();
        }
    }

    /**
     * Single null-guarded entry point used by every pager and lifecycle callback.
     */
    private void startPlayback() {
        if (videoView != null) {
            videoView.startPlayback();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // page 4 holds the video
        if (position == 4) {
            if (videoView != null) {
                startPlayback();
            }
        } else if (videoView != null) {
            // The parameter hides the field of the same name; any page other than 4 reloads the
            // video instead of playing it.
            videoView.reloadVideo();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Every scroll callback requests playback, whatever page is scrolling.
        startPlayback();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        startPlayback();
    }

    @Override
    public void onAttach(Activity activity) {
        // Registering with the host before super.onAttach makes this fragment receive the pager's
        // page changes.
        callback = (LibraryHost) activity;
        callback.setOnPageChangeListener(this);
        super.onAttach(activity);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the position defaults to 0.
        position = getArguments() != null ? getArguments().getInt(IntentConstants.extraId) : 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_video, container, false);
        TextView tv = (TextView) v.findViewById(R.id.textViewTitle);
        TextView tvsub = (TextView) v.findViewById(R.id.textViewSubTitle);
        splashImage = (ImageView) v.findViewById(R.id.image_splash);
        // Sizing runs before the video view is given the splash image.
        sizeSplashImage();
        videoView = (CustomVideoView) v.findViewById(R.id.video);
        videoView.setBackgroundImage(splashImage);
        tv.setText(TutorialPageFragment.titleIds[position]);
        tvsub.setText(TutorialPageFragment.bodyIds[position]);
        // The video is wired and reloaded, then started, and the splash resource is set afterwards
        // from imageIds.
        playVideo();
        startPlayback();
        splashImage.setImageResource(TutorialPageFragment.imageIds[position]);
        return v;
    }

    @Override
    public void onDestroyView() {
        if (videoView != null) {
            // Paused, then cleared, so later guarded callbacks find no view and do nothing.
            videoView.pause();
            videoView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        isPaused = true;
        if (videoView != null) {
            // On pause the video is reloaded and then paused.
            videoView.reloadVideo();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // On resume an existing video is reloaded and restarted.
        if (videoView != null) {
            isPaused = true;
            videoView.reloadVideo();
            videoView.startPlayback();
        }
        isPaused = false;
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startPlayback();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Playback is requested whether the fragment became visible or hidden.
        startPlayback();
    }
}
