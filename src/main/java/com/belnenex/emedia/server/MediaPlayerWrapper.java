/*
 * Drives an Android MediaPlayer behind the MediaController.MediaPlayerControl interface, tracking
 * where the player is (currentState) apart from where callers asked it to be (targetState).
 * setVideoURI opens a new player and prepares it asynchronously. The four package listener classes
 * write back into this object's fields as the player reports prepare, completion, errors and
 * buffering. Calls made before preparation finishes are recorded rather than dropped: start and
 * pause only set targetState, seekTo stores seekWhenPrepared, and the prepared listener replays
 * them. Player queries and commands are guarded by isInPlaybackState, which stays false until the
 * prepared listener runs.
 */
package com.belnenex.emedia.server;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

public class MediaPlayerWrapper implements MediaController.MediaPlayerControl {
    String tag = "MyVideoView";
    private Context context;
    private Uri uri;
    private Map headers;
    boolean canPause;
    boolean canSeekBackward;
    boolean canSeekForward;
    MediaPlayer.OnCompletionListener onCompletionListener;
    MediaPlayer.OnPreparedListener onPreparedListener;
    MediaPlayer.OnErrorListener onErrorListener;
    /**
     * In the shown code this is 0 with no player, 1 after prepareAsync, 2 on prepare, 3 after
     * start, 4 after pause, 5 on completion and -1 on error.
     */
    int currentState;
    /**
     * The state requested by start, pause, completion or error; onPrepared starts playback only
     * when this is 3.
     */
    int targetState;
    /**
     * Pending seek position in milliseconds; 0 doubles as no pending seek.
     */
    int seekWhenPrepared;
    int bufferPercentage;
    MediaPlayer mediaPlayer;
    MediaPlayer.OnPreparedListener internalPreparedListener;
    private MediaPlayer.OnCompletionListener internalCompletionListener;
    private MediaPlayer.OnErrorListener internalErrorListener;
    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener;
    private int duration;

    public MediaPlayerWrapper(Context context) {
        this.currentState = 0;
        this.targetState = 0;
        this.mediaPlayer = null;
        this.internalPreparedListener = new MediaPlayerWrapperPreparedListener(this);
        this.internalCompletionListener = new MediaPlayerWrapperCompletionListener(this);
        this.internalErrorListener = new MediaPlayerWrapperErrorListener(this);
        this.internalBufferingListener = new MediaPlayerWrapperBufferingListener(this);
        this.context = context;
        this.resetState();
    }

    /**
     * Passing false for clearTargetState lets a start requested before opening survive the
     * release, so onPrepared still plays.
     */
    private void releasePlayer(boolean clearTargetState) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.currentState = 0;
            if (clearTargetState) {
                this.targetState = 0;
            }
        }

    }

    private void resetState() {
        this.currentState = 0;
        this.targetState = 0;
    }

    /**
     * Example: start() with no player sets targetState to 3. setVideoURI then calls here, and
     * releasePlayer(false) keeps the 3. After prepareAsync the prepared listener sees 3 and starts
     * playback.
     */
    private void openVideo() {
        if (this.uri != null) {
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            this.context.sendBroadcast(i);
            this.releasePlayer(false);

            try {
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setOnPreparedListener(this.internalPreparedListener);
                // Clears the duration cache so that getDuration reads the new media's length.
                this.duration = -1;
                this.mediaPlayer.setOnCompletionListener(this.internalCompletionListener);
                this.mediaPlayer.setOnErrorListener(this.internalErrorListener);
                this.mediaPlayer.setOnBufferingUpdateListener(this.internalBufferingListener);
                this.bufferPercentage = 0;
                this.mediaPlayer.setDataSource(this.context, this.uri, this.headers);
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mediaPlayer.setScreenOnWhilePlaying(true);
                this.mediaPlayer.prepareAsync();
                this.currentState = 1;
            } catch (IllegalArgumentException e) {
                Log.w(this.tag, "Unable to open content: " + this.uri, e);
                this.currentState = -1;
                this.targetState = -1;
                this.internalErrorListener.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (IOException e) {
                Log.w(this.tag, "Unable to open content: " + this.uri, e);
                this.currentState = -1;
                this.targetState = -1;
                this.internalErrorListener.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }

        }
    }

    private boolean isInPlaybackState() {
        // True only for states 2, 3, 4 and 5 with a live player; the position, duration, play,
        // pause and seek methods check it first.
        return this.mediaPlayer != null && this.currentState != -1 && this.currentState != 0 && this.currentState != 1;
    }

    public void stop() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.currentState = 0;
            this.targetState = 0;
        }

    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        this.onCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        this.onErrorListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        this.onPreparedListener = l;
    }

    public void setVideoURI(Uri uri) {
        this.setVideoURI(uri, (Map)null);
    }

    public void setVideoURI(Uri uri, Map headers) {
        this.uri = uri;
        this.headers = headers;
        this.seekWhenPrepared = 0;
        this.openVideo();
    }

    /**
     * Unlike stop, this resets and releases without stopping first and leaves targetState as it
     * was.
     */
    public void suspend() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.currentState = 0;
        }

    }

    @Override
    public boolean canPause() {
        return this.canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return this.canSeekBackward;
    }

    @Override
    public boolean canSeekForward() {
        return this.canSeekForward;
    }

    @Override
    public int getAudioSessionId() {
        return this.mediaPlayer != null ? this.mediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return this.mediaPlayer != null ? this.bufferPercentage : 0;
    }

    @Override
    public int getCurrentPosition() {
        return this.isInPlaybackState() ? this.mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // Caches the first positive length. Example: a first call that reads 120000 stores it, and
        // later calls return it without asking the player. Any call outside playback resets the
        // cache to -1 and returns it.
        if (this.isInPlaybackState()) {
            if (this.duration > 0) {
                return this.duration;
            } else {
                this.duration = this.mediaPlayer.getDuration();
                return this.duration;
            }
        } else {
            this.duration = -1;
            return this.duration;
        }
    }

    @Override
    public boolean isPlaying() {
        return this.isInPlaybackState() && this.mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (this.isInPlaybackState() && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.currentState = 4;
        }

        // Set even when nothing is playing, so a start still pending from before preparation is
        // cancelled, because onPrepared no longer sees 3.
        this.targetState = 4;
    }

    @Override
    public void seekTo(int i) {
        // Before preparation the position is stored and applied later by the prepared listener;
        // seeking to 0 at that point leaves nothing pending.
        if (this.isInPlaybackState()) {
            this.mediaPlayer.seekTo(i);
            this.seekWhenPrepared = 0;
        } else {
            this.seekWhenPrepared = i;
        }

    }

    @Override
    public void start() {
        if (this.isInPlaybackState()) {
            this.mediaPlayer.start();
            this.currentState = 3;
        }

        this.targetState = 3;
    }
}
