/*
 * TextureView that plays a bundled tutorial video once its surface texture is available. It builds
 * a MediaPlayer either from a raw resource descriptor or from an android.resource URI, chosen by
 * screen density in initVideoUri, and prepares it synchronously. play and pause only set the
 * shouldPlay and paused flags, and startPlayback starts the player when they allow it. On a video
 * size report it shrinks itself to a fraction of the background image, anchored bottom centre. The
 * player is released when the surface is destroyed, when the view is detached, or when setup
 * throws.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brimevan.android.R;

import java.io.IOException;

public class CustomVideoView extends TextureView implements MediaPlayer.OnBufferingUpdateListener,
                                                            MediaPlayer.OnErrorListener,
                                                            MediaPlayer.OnPreparedListener,
                                                            MediaPlayer.OnVideoSizeChangedListener,
                                                            TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;
    private Uri videoUri;
    private ImageView backgroundImage;
    private Surface surface;
    /**
     * Applied by setLooping to each new player. Nothing here sets it true, so it also overrides
     * the looping that createRawPlayer turns on.
     */
    private boolean looping = false;
    private MediaPlayer.OnCompletionListener completionListener;
    private boolean paused = false;
    /**
     * startPlayback starts only when shouldPlay is true and paused is false. onPrepared sets
     * shouldPlay without checking paused.
     */
    private boolean shouldPlay;
    /**
     * Grows by 0.4 for the raw player or 0.5 otherwise on every size report, so the first report
     * uses 10.4 or 10.5.
     */
    float zoomFactor = 10.0f;
    /**
     * Starts true, and initVideoUri clears it for every density except 160 and 240.
     */
    private boolean useRawResource = true;
    /**
     * Makes setLayoutParams run only on the first video size report.
     */
    private boolean layoutApplied = false;

    public CustomVideoView(Context context) {
        // Chains to the three-argument constructor, which already calls initVideoUri. The second
        // call gives the same result because the density has not changed.
        this(context, null, 0);
        initVideoUri();
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoUri();
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoUri();
        setSurfaceTextureListener(this);
    }

    /**
     * The mdpi video is set as a descriptor with offset and length, because a raw resource lives
     * inside the package file rather than on its own. openRawResourceFd gives null for a
     * compressed resource, and the method then returns null. The descriptor is closed once
     * setDataSource has it.
     */
    private MediaPlayer createRawPlayer() {

        MediaPlayer player = null;

        try {
            AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.tutorial_video_mdpi);

            if (fileDescriptor != null) {
                player = new MediaPlayer();
                player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                player.setLooping(true);
                fileDescriptor.close();
            }

        } catch (IOException | IllegalArgumentException | SecurityException e) {
            player = null;
        }

        return player;
    }

    /**
     * Nulling the field makes later calls see no player, so a second call does nothing.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void initVideoUri() {
        String path = null;
        // Density is multiplied before truncating: 1.5 gives 240; 2.625 gives 420, which falls to
        // the default case.
        int dpi = (int) (getContext().getResources().getDisplayMetrics().density * 160);

        // 160 and 240 keep the raw player, which always plays the mdpi file. In those cases
        // videoUri is only read by reloadVideo. Every other density, including the 420 case noted
        // above, streams tutorial_video through this URI.
        switch(dpi) {

            case 160:
                path = "android.resource://com.brimevan.android/" + R.raw.tutorial_video_mdpi;
                break;
            case 240:
                path = "android.resource://com.brimevan.android/" + R.raw.tutorial_video;
                break;
            case 320:
                useRawResource = false;
                path = "android.resource://com.brimevan.android/" + R.raw.tutorial_video;
                break;
            case 480:
                useRawResource = false;
                path = "android.resource://com.brimevan.android/" + R.raw.tutorial_video;
                break;
            case 640:
                useRawResource = false;
                path = "android.resource://com.brimevan.android/" + R.raw.tutorial_video;
                break;
            default:
                useRawResource = false;
                path = "android.resource://com.brimevan.android/" + R.raw.tutorial_video;
        }

        // The URI carries the package name and the numeric resource id, which
        // setDataSource(Context, Uri) resolves.
        videoUri = Uri.parse(path);
    }

    public void startPlayback() {
        if (!paused && shouldPlay) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Only acts while the player is playing. It resets the player and prepares videoUri
     * synchronously, even for a raw-resource player, and does not start playback itself. A failed
     * load releases the player.
     */
    public void reloadVideo() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                paused = false;
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(getContext(), videoUri);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    releasePlayer();
                }
            }
        }
    }

    /**
     * Only records intent. Playback begins when startPlayback runs.
     */
    public void play() {
        shouldPlay = true;
        paused = false;
    }

    /**
     * Pauses a playing player and records the state startPlayback checks. Does nothing while no
     * player exists.
     */
    public void pause(){
        if (mediaPlayer != null) {
            shouldPlay = false;
            paused = true;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    protected void onDetachedFromWindow() {

        releasePlayer();

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //  -38 is reported when the player is used in an invalid state
        if (what == -38 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            pause();
        }
        // reset leaves the player idle, so it needs a new source and prepare before it can play
        // again. Returning false lets MediaPlayer go on to call the completion listener.
        mp.reset();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        shouldPlay = true;
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface wraps the texture so the player can render into it, and it is kept so
        // onSurfaceTextureDestroyed can release it.
        surface = new Surface(surfaceTexture);
        try {

            //  use the raw resource player, or a plain player fed with the video uri below
            if(useRawResource) {
                mediaPlayer = createRawPlayer();
            } else {
                mediaPlayer = new MediaPlayer();
            }

            //  Set On completion listener to fire when video completes

            mediaPlayer.setOnCompletionListener(completionListener);

            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnErrorListener(this);
            // This runs after createRawPlayer, so it replaces that player's looping with this
            // field's value.
            mediaPlayer.setLooping(looping);

            // The raw player already has its source, so only the plain player gets videoUri.
            if (!useRawResource) {
                mediaPlayer.setDataSource(getContext(), videoUri);
            }

            mediaPlayer.setSurface(surface);
            // prepare is synchronous, so the player is prepared before the listeners below are
            // attached.
            mediaPlayer.prepare();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } catch (IllegalArgumentException e) {

            e.printStackTrace();
            releasePlayer();
        } catch (SecurityException e) {

            e.printStackTrace();
            releasePlayer();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Returns the player to idle after a state error, then releases it.
            mediaPlayer.reset();
            releasePlayer();
        } catch (IOException e) {

            e.printStackTrace();
            releasePlayer();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        //not sure if release is needed
        surfaceTexture.release();

        // Returning true tells TextureView that nothing will render into the texture after this
        // call.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
        // The reported video size is ignored; each side becomes max - max/zoomFactor of the
        // background image. For a 1000 by 800 image with the raw player, zoomFactor 10.4 gives a
        // width of 903 and a height of 723 after truncation. The layout params must be FrameLayout
        // params.
        float maxWidth = backgroundImage.getWidth();
        float maxHeight = backgroundImage.getHeight();

        float height;
        float width;

        if (useRawResource) {
            zoomFactor+=.4f;
        } else {
            zoomFactor+=.5f;
        }

        height = maxHeight - (maxHeight/zoomFactor);
        width = maxWidth - (maxWidth/zoomFactor);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.height = (int)height;
        params.width = (int)width;

        // Later reports still change the fields of the params object but never call
        // setLayoutParams.
        if (!layoutApplied) {
            setLayoutParams(params);
            layoutApplied = true;
        }
    }

    /**
     * Must be set before the player reports a video size, because onVideoSizeChanged reads this
     * image's width and height.
     */
    public void setBackgroundImage(ImageView backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * Attached to each player built in onSurfaceTextureAvailable; a player that already exists
     * keeps its old listener.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }
}
