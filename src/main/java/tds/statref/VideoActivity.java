/*
 * Plays one video stored as a byte range inside a downloaded bundle file, with a MediaController,
 * and closes when playback ends or the bundle cannot be resolved. The range (offset, length), the
 * bundle's fxid and a name come from the saved state or else the intent, and onSaveInstanceState
 * writes the same keys back. Each onResume resolves fxid through ResourceCache to the bundle file,
 * opens a fresh stream and starts playback. releaseVideoView stops playback and closes the stream
 * on pause and before every new open.
 */
package tds.statref;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import tds.statref.model.FxBundle;
import tds.statref.model.ResourceCache;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class VideoActivity extends Activity {

    /**
     * Opened in onResume and kept until the next releaseVideoView. mediaFileDescriptor comes from
     * this stream and is usable only while the stream stays open.
     */
    FileInputStream mediaStream = null;
    FileDescriptor mediaFileDescriptor = null;
    long offset;
    long length;
    int fxId;
    String videoName;

    MediaController mediaController;

    /**
     * Called from onPause and again at the start of onResume, so a resume never leaves an earlier
     * stream open beside the new one. Errors on close are dropped.
     */
    private void releaseVideoView()
    {
        SrVideoView videoView = (SrVideoView)findViewById(R.id.videoView);

        if (videoView != null) {
                videoView.stopPlayback();
        }

        if (mediaStream != null) {
            try {
                mediaStream.close();
            } catch (Exception e) {}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trace(TrackerConfig.DEFAULT);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // set up layout
        setContentView(R.layout.video_screen);

        // unpack intent/savedInstanceState
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        if (extras != null) {
            // -1 marks a missing value; a missing offset or length ends the activity below.
            this.offset = extras.getLong("offset", -1);
            this.length = extras.getLong("length", -1);
            this.fxId = extras.getInt("fxid", -1);
            this.videoName = Utilities.nullToEmpty(extras.getString("name"));
        }
        setTitle("Media Player");
        if (this.offset == -1 || this.length == -1) {
            finish();
        } else {
            SrVideoView videoView = (SrVideoView)findViewById(R.id.videoView);
            try {
                this.mediaController = new MediaController(this);
                this.mediaController.setMediaPlayer(videoView);
                videoView.setMediaController(this.mediaController);
            } catch (Exception e) {
                // the video simply stays without controls
            }
            // The player screen closes when the video ends or its error dialog is closed.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public final void onCompletion(MediaPlayer mp) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onKeyLongPress (int keyCode, KeyEvent event)
    {
        // Long-press search is consumed without action, and onSearchRequested returns false, so
        // search never opens from this screen.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.trace(TrackerConfig.DEFAULT);
        releaseVideoView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.trace(TrackerConfig.DEFAULT);
        releaseVideoView();

        // A null bundle id for fxId ends the activity, since no file can be opened.
        String fxBundleId = ResourceCache.getStringResource(this.fxId);
        if (fxBundleId == null) {
            finish();
        } else {
            File file = new FxBundle(fxBundleId).getFile();
            SrVideoView videoView = (SrVideoView)this.findViewById(R.id.videoView);
            try {
                mediaStream = new FileInputStream(file);
                mediaFileDescriptor = mediaStream.getFD();
                // Only the bytes from offset for length within the bundle file are handed to the
                // view as the video.
                videoView.setDataSource(mediaFileDescriptor, this.offset, this.length);
                videoView.start();
            } catch (Exception e) {
                // playback errors are ignored
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Tracker.trace(TrackerConfig.DEFAULT);
        // The keys match those read in onCreate, so a recreated activity resumes the same video.
        outState.putLong("offset", this.offset);
        outState.putLong("length", this.length);
        outState.putInt("fxid", this.fxId);
        outState.putString("name", this.videoName);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
