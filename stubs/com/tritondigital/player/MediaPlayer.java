// Stand-in for the Triton Digital SDK: a player's state codes, its state and cue-point listeners.
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_RELEASED = 204;
    public static final int STATE_STOPPED = 205;
    public static final int STATE_PAUSED = 206;
    public static final int STATE_ERROR = 210;

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    private OnStateChangedListener stateListener;
    private OnCuePointReceivedListener cuePointListener;
    private int state = STATE_STOPPED;

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateListener = listener;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        cuePointListener = listener;
    }

    public int getState() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.onStateChanged(this, state);
        }
    }

    /** The stream's cue points arrive here. */
    public void receiveCuePoint(Bundle cuePoint) {
        if (cuePointListener != null) {
            cuePointListener.onCuePointReceived(this, cuePoint);
        }
    }
}
