/*
 * Wraps one native TritonPlayer and hides its configuration bundles. The constructor starts with a
 * fixed default station, and setStation or setPodcast release the current instance and build a new
 * one from station or stream settings. Other methods delegate to whichever instance is current,
 * and getPlayerStateError turns the native error code into a readable message.
 */
package com.wellevel.plugins.mobi;

import android.content.Context;
import android.os.Bundle;

import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;

public class Player {
    /**
     * Replaced rather than reconfigured when the source changes; MobilePlugin compares cue point
     * sources against this field.
     */
    TritonPlayer player;
    public Player(Context context) {
        Bundle mediaBundle = new Bundle();
        mediaBundle.putString("station_broadcaster", "Triton Digital");
        mediaBundle.putString("station_name", "TRITONRADIOMUSIC");
        mediaBundle.putString("station_mount", "TRITONRADIOMUSIC");
        player = new TritonPlayer(context, mediaBundle);
    }
    public void setPlayerStateListener(MediaPlayer.OnStateChangedListener listener) {
        player.setOnStateChangedListener(listener);
    }
    public void setCuePointReceivedListener(MediaPlayer.OnCuePointReceivedListener listener) { player.setOnCuePointReceivedListener(listener); }
    public int getPlayerState() {
        return player.getState();
    }
    /**
     * Codes not listed fall back to a generic connection message; ERROR_INVALID_SOURCE and 404
     * give the same text.
     */
    public String getPlayerStateError() {
        switch(player.getErrorCode()) {
            case TritonPlayer.ERROR_INVALID_SOURCE:
                return "Invalid URL";
            case 217:
                return "Network unavailable. Please verify your connection";
            case 213:
                return "Unexpected End Of File";
            case 404:
                return "Invalid URL";
            case 453:
                return "This station is blocked in your area";
            case 408:
                return "Connection Timeout";
            default:
                return "Unable to connect to station";
        }

    }

    /**
     * The previous native player is released before the replacement is built from the broadcaster,
     * name and mount values.
     */
    public void setStation(Context context, Bundle station) {
        if (player != null) {
            player.release();
        }
        Bundle mediaBundle = new Bundle();
        mediaBundle.putString("station_broadcaster", station.getString("broadcaster"));
        mediaBundle.putString("station_name", station.getString("name"));
        mediaBundle.putString("station_mount", station.getString("mount"));
        player = new TritonPlayer(context, mediaBundle);
    }
    /**
     * Uses a stream_url setting instead of the station keys, so the same player type can play a
     * podcast URL.
     */
    public void setPodcast(Context context, Bundle podcast) {
        if (player != null) {
            player.release();
        }
        Bundle mediaBundle = new Bundle();
        mediaBundle.putString("stream_url", podcast.getString("url"));
        player = new TritonPlayer(context, mediaBundle);
    }

    public int getDuration() {
        return player.getDuration();
    }

    /**
     * Returns 0 when no native player exists, unlike the other getters.
     */
    public int getPosition() {
        if(player != null) {
            return player.getPosition();
        }
        return 0;
    }
    /**
     * msec is a position in milliseconds handed to seekTo.
     */
    public void setPosition(int msec) {
        player.seekTo(msec);
    }

    public void play() { player.play(); }
    public void stop() {
        player.stop();
    }
    public void pause() { player.pause(); }
}
