/*
 * Plays a video from a file-descriptor range, or from a Uri when one is set, onto this
 * SurfaceView's surface, and implements MediaController.MediaPlayerControl so a controller can
 * drive it. A player is built only when both a source and a surface exist: setDataSource and
 * surfaceCreated each call openVideo, which returns early until both are there, and
 * surfaceDestroyed releases the player. currentState records what the player has reached and
 * targetState records what callers asked for. This lets start, pause and seekTo calls made before
 * preparation be applied later by the prepared and surface-changed callbacks. Errors go to an
 * optional client listener, or else to a modal dialog whose OK button reports completion.
 */
package tds.statref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A SurfaceView that plays a video and computes its own measurement from the video.
 * Call setMediaController() to provide a controlling MediaController.
 */
public class SrVideoView extends SurfaceView implements MediaController.MediaPlayerControl
{
    private String logTag = "VideoView";
    // settable by the client
    private Uri videoUri;
    /**
     * openVideo treats a null descriptor, or an offset or length of -1, as no source yet and
     * waits.
     */
    private FileDescriptor fileDescriptor;
    private long fileOffset;
    private long fileLength;

    // all possible internal states
    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    /**
     * PREPARING lasts from prepareAsync until onPrepared; isInPlaybackState treats ERROR, IDLE and
     * PREPARING as not playable, so player calls in those states are only recorded.
     */
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    // Details of the video
    private int videoWidth;
    private int videoHeight;
    /**
     * Cached by getDuration once positive; openVideo resets it to -1 for each new player.
     */
    private int duration;
    /**
     * Only onPrepared assigns these flags, always to true; the controller reads them through
     * canPause, canSeekBackward and canSeekForward.
     */
    private boolean canPauseFlag;
    private boolean canSeekBackwardFlag;
    private boolean canSeekForwardFlag;

    // currentState is a VideoView object's current state.
    // targetState is the state that a method caller intends to reach.
    // For instance, regardless the VideoView object's current state,
    // calling pause() intends to bring the object to a target state
    // of STATE_PAUSED.
    private int currentState = STATE_IDLE;
    private int targetState  = STATE_IDLE;

    // All the stuff we need for playing and showing a video
    private SurfaceHolder surfaceHolder = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Latest percentage from the buffering listener, reset to 0 when a new player is opened.
     */
    private int bufferPercent;
    private MediaController mediaController;
    private MediaPlayer.OnCompletionListener completionCallback;
    private MediaPlayer.OnPreparedListener preparedCallback;
    /**
     * Zero means no pending seek.
     */
    private int seekWhenPrepared;  // recording the seek position while preparing
    /**
     * Last size reported by surfaceChanged; onPrepared compares it with the video size to decide
     * whether it must start playback itself.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Used for the player's Uri source, the broadcast in openVideo and the error dialog's builder.
     */
    private Context context = null;
    private MediaPlayer.OnErrorListener errorCallback;

    /**
     * Fixing the holder's buffer to the video size leads to surfaceChanged, where playback may
     * start once the sizes match; a zero dimension means the size is not known yet, so it is
     * skipped.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener =
        new MediaPlayer.OnVideoSizeChangedListener() {
            public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                if (videoWidth != 0 && videoHeight != 0) {
                    getHolder().setFixedSize(videoWidth, videoHeight);
                }
            }
        };

    MediaPlayer.OnPreparedListener preparedListener =
        new MediaPlayer.OnPreparedListener() {
            public final void onPrepared(MediaPlayer mp) {
                // Marking PREPARED first makes isInPlaybackState true, so the seekTo and start
                // calls below act on the player instead of only recording a target.
                currentState = STATE_PREPARED;

                // Get the capabilities of the player for this stream
                canSeekForwardFlag = true;
                canPauseFlag = canSeekBackwardFlag = true;

                if (preparedCallback != null) {
                    preparedCallback.onPrepared(mediaPlayer);
                }

                if (mediaController != null) {
                    mediaController.setEnabled(true);
                }

                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();

                int seekToPosition = seekWhenPrepared;  // seekWhenPrepared may be changed after seekTo() call
                if (seekToPosition != 0) {
                    // Now that the state is PREPARED, this seeks at once and resets
                    // seekWhenPrepared to 0.
                    seekTo(seekToPosition);
                }
                // Example: a 640x360 video on a surface that is already 640x360 gets no
                // surfaceChanged, so playback starts here; on a 1280x720 surface, setFixedSize
                // causes surfaceChanged with 640x360, and playback starts there instead.
                if (videoWidth != 0 && videoHeight != 0) {
                    SurfaceHolder holder = getHolder();
                    holder.setFixedSize(videoWidth, videoHeight);
                    if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                        // We didn't actually change the size (it was already at the size
                        // we need), so we won't get a "surface changed" callback, so
                        // start the video here instead of in the callback.
                        if (targetState == STATE_PLAYING) {
                            start();
                            if (mediaController != null) {
                                mediaController.show();
                            }
                        } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
                            if (mediaController != null) {
                                // Show the media controls when we're paused into a video and make 'em stick.
                                mediaController.show(0);
                            }
                        }
                    }
                } else {
                    // We don't know the video size yet, but should start anyway.
                    // The video size might be reported to us later.
                    if (targetState == STATE_PLAYING) {
                        start();
                    }
                }
            }
        };

    private MediaPlayer.OnCompletionListener completionListener =
        new MediaPlayer.OnCompletionListener() {
            public final void onCompletion(MediaPlayer mp) {
                // Setting the target as well keeps a later surfaceChanged from restarting the
                // finished video, because it starts only when the target is PLAYING.
                currentState = STATE_PLAYBACK_COMPLETED;
                targetState = STATE_PLAYBACK_COMPLETED;
                if (mediaController != null) {
                    mediaController.hide();
                }
                if (completionCallback != null) {
                    completionCallback.onCompletion(mediaPlayer);
                }
            }
        };

    private MediaPlayer.OnErrorListener errorListener =
        new MediaPlayer.OnErrorListener() {
            public final boolean onError(MediaPlayer mp, int frameworkError, int implError) {
                Log.d(logTag, "Error: " + frameworkError + "," + implError);
                String message;

                // Both states become ERROR, so isInPlaybackState is false and no later callback
                // starts playback.
                currentState = STATE_ERROR;
                targetState = STATE_ERROR;
                if (mediaController != null) {
                    mediaController.hide();
                }

                // A client listener that returns true takes over the error, and no dialog is
                // shown.
                if (errorCallback != null && errorCallback.onError(mediaPlayer, frameworkError, implError)) {
                    return true;
                }

                // A dialog needs a window, so nothing is shown while the view is detached.
                // context must be an Activity context for the dialog.
                if (getWindowToken() != null) {
                    if(frameworkError == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                        message = "Media error: " + "Not valid for progressive playback.";
                    } else {
                        message = "Unfortunately, your device cannot play this media.";
                    }

                    // The dialog cannot be cancelled, so OK is its only exit, and pressing it
                    // reports completion to the client's completion listener.
                    DialogInterface.OnClickListener handleCompleterButtonPress = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                if (completionCallback != null) {
                                    completionCallback.onCompletion(mediaPlayer);
                                }
                            }
                    };

                    new AlertDialog.Builder(context)
                            .setTitle("Media Playback Error")
                            .setMessage(message)
                            .setPositiveButton("OK", handleCompleterButtonPress )
                            .setCancelable(false)
                            .show();
                }
                // Returning true tells MediaPlayer the error was handled, so it does not go on to
                // call the completion listener itself.
                return true;
            }
        };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener =
        new MediaPlayer.OnBufferingUpdateListener() {
            public final void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Read back through getBufferPercentage.
                bufferPercent = percent;
            }
        };

    public SrVideoView(Context context)
    {
        super(context);
        this.context = context;
        initVideoView();
    }

    public SrVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initVideoView();
    }

    public SrVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        initVideoView();
    }

    /**
     * reset comes before release so any playback stops first. Passing false keeps a start()
     * requested earlier, so the next player still starts once prepared (openVideo); passing true
     * also forgets that request (surfaceDestroyed). With no player, nothing changes, including
     * both states.
     */
    private final void releasePlayer(boolean cleartargetstate) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if(cleartargetstate)
            {
                targetState  = STATE_IDLE;
            }
        }
    }
    
    private final void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        // Surface creation, change and destruction drive player setup, deferred start and release
        // through surfaceCallback.
        getHolder().addCallback(surfaceCallback);
        // Older platforms need a push-buffer surface for video output; newer ones set this type
        // automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Being focusable lets onKeyDown receive media keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = STATE_IDLE;
        targetState  = STATE_IDLE;
    }

    /**
     * A tap toggles the controller only once the player is prepared; returning false leaves the
     * event to other handlers.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    public boolean onTrackballEvent(MotionEvent ev) {
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    /**
     * Back, volume, menu and call keys are never handled here. Play/pause and the headset hook
     * toggle playback and consume the event; stop pauses a playing video; any other key toggles
     * the controller. Every case except play/pause still passes the key on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                                     keyCode != KeyEvent.KEYCODE_MENU &&
                                     keyCode != KeyEvent.KEYCODE_CALL &&
                                     keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    && mediaPlayer.isPlaying()) {
                pause();
                mediaController.show();
            } else {
                toggleMediaController();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Keeps the video's aspect ratio within the size offered by the layout
    protected void onMeasure(int widthSpec, int heightSpec) {
        // getDefaultSize uses the video size as the wanted size and takes the spec's size instead
        // for EXACTLY and AT_MOST specs.
        int width = getDefaultSize(videoWidth, widthSpec);
        int height = getDefaultSize(videoHeight, heightSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross products compare the aspect ratios without division. For a 640x360 video in
            // 1000x1000, 640*1000 > 360*1000, so height becomes 360*1000/640 = 562 and width stays
            // 1000.
            if (videoWidth * height > videoHeight * width) {
                height = videoHeight * width / videoWidth;
            } else if (videoWidth * height < videoHeight * width) {
                width = videoWidth * height / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

     /**
      * Set the MediaController used to control the Media Player.
      * @param controller the MediaController to use
      */
     public final void setMediaController(MediaController controller) {
         // The old controller is hidden so it is not left on screen after being replaced.
         if (mediaController != null) {
             mediaController.hide();
         }
         mediaController = controller;
         attachMediaController();
     }

     /**
      * Set the listener told when the video completes, or when the user closes the error dialog.
      */
     public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
         completionCallback = listener;
     }

     /**
      * Does nothing until both a player and a controller exist, which is why openVideo calls it
      * again after creating the player. The controller is anchored to the parent view when there
      * is one, and it is enabled only once the player is prepared.
      */
     private final void attachMediaController() {
         if (mediaPlayer != null && mediaController != null) {
             mediaController.setMediaPlayer(this);
             View anchorView = this.getParent() instanceof View ?
                 (View)this.getParent() : this;
             mediaController.setAnchorView(anchorView);
             mediaController.setEnabled(isInPlaybackState());
         }
     }

     /**
      * Callers check that mediaController is not null first.
      */
     private final void toggleMediaController() {
         if (mediaController.isShowing()) {
             mediaController.hide();
         } else {
             mediaController.show();
         }
     }

    /**
     * True in PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED; only in these states are position
     * queries, seeks, start and pause passed to the player.
     */
    private final boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }

    /**
     * Unlike releasePlayer, this always clears the target, so a player opened later for this view
     * waits for an explicit start().
     */
    public final void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState  = STATE_IDLE;
        }
    }

    public boolean canPause() {
        return canPauseFlag;
    }

    public boolean canSeekBackward() {
        return canSeekBackwardFlag;
    }

    public boolean canSeekForward() {
        return canSeekForwardFlag;
    }

    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercent;
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * A positive duration is cached for the life of the player. Before preparation or after an
     * error, -1 is returned and the cache is cleared.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            if(duration > 0)
            {
                return duration;
            }
            duration = mediaPlayer.getDuration(); 
        }
        else
        {
        	duration = -1;
        }

        return duration;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * The target is set even when nothing is playing, so a pause before preparation stops
     * onPrepared and surfaceChanged from starting the video.
     */
    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
        }
        targetState = STATE_PAUSED;
    }

    /**
     * Example: seekTo(5000) while PREPARING stores 5000; onPrepared then seeks to 5000, and the
     * stored value goes back to 0.
     */
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * Before preparation only the target is recorded; onPrepared or surfaceChanged calls start
     * again once playback is possible.
     */
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    /**
     * Clears any Uri so openVideo reads from the descriptor range. If the surface does not exist
     * yet, opening waits for surfaceCreated. requestLayout has the view measured again.
     */
    public final void setDataSource(FileDescriptor fd, long offset, long length)
    {
   	fileDescriptor = fd;
    fileOffset = offset;
    fileLength = length;
        videoUri = null;
        openVideo();
        requestLayout();
        invalidate();
    }
     /**
      * Needs a source and a surface. Each call replaces any existing player with a new one but
      * keeps targetState, so an earlier start() still applies once the new player is prepared.
      */
     private final void openVideo() {
        if ((videoUri == null && (fileDescriptor == null || fileOffset == -1 || fileLength == -1)) || surfaceHolder == null) {
            // not ready for playback just yet, will try again later
            return;
        }
        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);
      
        // we shouldn't clear the target state, because somebody might have
        // called start() previously
        releasePlayer(false);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            // Fresh duration and buffer values stop getDuration and getBufferPercentage from
            // reporting the previous player's figures.
            duration     = -1;
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercent = 0;
            if(videoUri == null)
            {
            	mediaPlayer.setDataSource(fileDescriptor, fileOffset, fileLength);
            }
            else
            {
                mediaPlayer.setDataSource(context, videoUri);
            }
            // The player draws onto the held surface, which is why openVideo returns early while
            // surfaceHolder is null.
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            /* Prepare the MediaPlayer asynchronously; prepareAsync() returns immediately
             * rather than blocking until enough data has been buffered.
             */
            mediaPlayer.prepareAsync();
            // onPrepared later moves the state to PREPARED, and any pending seek or start is
            // applied there.
            currentState = STATE_PREPARING;
            attachMediaController();
        } catch (IOException ie) {
            // Both failure paths set the error states and go through errorListener, so the client
            // listener or the dialog reports the failure just as for playback errors.
            Log.w(logTag, "Unable to open video content: " + videoUri, ie);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException iaex) {
            Log.w(logTag, "Unable to open video content: " + videoUri, iaex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }        
    }

    // SurfaceHolder.Callback interface; the surface can be changed by the system at any time
    SurfaceHolder.Callback surfaceCallback =
            new SurfaceHolder.Callback() {
                // Playback starts here only when a start was requested and the surface has reached
                // the video size, which follows setFixedSize in onPrepared or in the size
                // listener; any pending seek is applied first.
                public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                    surfaceWidth = w;
                    surfaceHeight = h;
                    boolean isValidState = (targetState == STATE_PLAYING);
                    boolean hasValidSize = (videoWidth == w && videoHeight == h);
                    if (mediaPlayer != null && isValidState && hasValidSize) {
                        if (seekWhenPrepared != 0) {
                            seekTo(seekWhenPrepared);
                        }
                        start();
                        if (mediaController != null) {
                            mediaController.show();
                        }
                    }
                }

                public final void surfaceCreated(SurfaceHolder holder) {
                    // Storing the holder before calling openVideo meets its surface precondition.
                    surfaceHolder = holder;
                    openVideo();
                }

                public final void surfaceDestroyed(SurfaceHolder holder) {
                    // With the holder cleared, openVideo waits for the next surfaceCreated. The
                    // player is released and the target cleared, so playback does not resume by
                    // itself when the surface returns.
                    surfaceHolder = null;
                    if (mediaController != null) {
                        mediaController.hide();
                    }
                    releasePlayer(true);
                }
            };

}
