// Stand-in for the Triton Digital SDK: plays a stream URL, or a station mount as the source's name, through Android's player.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;

public class TritonPlayer extends MediaPlayer {
    public static final int ERROR_INVALID_SOURCE = 216;

    private final android.media.MediaPlayer platform = new android.media.MediaPlayer();
    private final String source;
    private boolean prepared;
    private int errorCode;

    public TritonPlayer(Context context, Bundle settings) {
        String url = settings.getString("stream_url");
        // A station mount is handed to Android's player as its data source unchanged, whereas the
        // Triton SDK resolves a mount to a stream through its own servers.
        source = url != null ? url : settings.getString("station_mount");
        platform.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            setState(STATE_PLAYING);
        });
        platform.setOnErrorListener((mp, what, extra) -> {
            fail(extra);
            return true;
        });
        platform.setOnCompletionListener(mp -> setState(STATE_STOPPED));
    }

    public void play() {
        if (getState() == STATE_PAUSED) {
            platform.start();
            setState(STATE_PLAYING);
            return;
        }
        try {
            platform.reset();
            prepared = false;
            platform.setDataSource(source);
            setState(STATE_CONNECTING);
            platform.prepareAsync();
        } catch (Exception e) {
            fail(ERROR_INVALID_SOURCE);
        }
    }

    public void pause() {
        if (prepared) {
            platform.pause();
        }
        setState(STATE_PAUSED);
    }

    public void stop() {
        if (prepared) {
            platform.stop();
        }
        setState(STATE_STOPPED);
    }

    public void release() {
        platform.release();
        setState(STATE_RELEASED);
    }

    public void seekTo(int msec) {
        platform.seekTo(msec);
    }

    public int getPosition() {
        return platform.getCurrentPosition();
    }

    /** Before a source is prepared there is no duration. */
    public int getDuration() {
        return prepared ? platform.getDuration() : 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private void fail(int code) {
        errorCode = code;
        setState(STATE_ERROR);
    }
}
