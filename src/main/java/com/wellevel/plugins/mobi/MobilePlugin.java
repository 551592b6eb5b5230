/*
 * Bridges a Capacitor web layer to a native audio player and an ad loader. Plugin methods called
 * from JavaScript create or drive the shared AdLoader, AdRequestBuilder and Player fields. Results
 * return either by resolving the call or as named events sent through notifyListeners. The
 * initialize methods must run first, since many other methods do nothing, or resolve empty, while
 * their field is null. Ad results arrive later in onAdLoaded, which turns the loader's Bundle into
 * JSON for the web side, and player state changes, cue points and deep-link intents are forwarded
 * as events too.
 */
package com.wellevel.plugins.mobi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tritondigital.ads.AdLoader;
import com.tritondigital.ads.AdRequestBuilder;
import com.tritondigital.player.MediaPlayer;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

@CapacitorPlugin(name = "Mobile")
public class MobilePlugin extends Plugin implements AdLoader.AdLoaderListener  {

    /**
     * Created once by initializeAdLoader; while it is null the interstitial and listener methods
     * only resolve the call.
     */
    AdLoader mAdLoader;
    /**
     * Carries the request host and query parameters; the preroll and video parameters are set once
     * at creation, the station and store values on each interstitial request.
     */
    AdRequestBuilder mAdRequestBuilder;
    /**
     * Wrapper around the native player, created by initializePlayer and shared by every playback
     * method and listener.
     */
    Player player;

    @PluginMethod
    public void initializeAdLoader(PluginCall call) {
        if (mAdLoader == null) {
            mAdLoader = new AdLoader();
        }
        if (mAdRequestBuilder == null) {
            mAdRequestBuilder = new AdRequestBuilder(getContext())
                    .enableLocationTracking(true)
                    .addQueryParameter("type", "preroll")
                    .addQueryParameter("at", "video");
        }
        call.resolve();
    }

    @PluginMethod
    public void requestInterstitialAd(PluginCall call) {
        // Without initializeAdLoader this only resolves; the ad itself is not returned here but
        // reported later through onAdLoaded or onAdLoadingError.
        if(mAdLoader != null && mAdRequestBuilder != null) {
            String adHostUrl = call.getString("adHostUrl");
            String stationName = call.getString("stationName");
            String bundleId = call.getString("bundleId");
            String storeId = call.getString("storeId");
            String storeUrl = call.getString("storeUrl");

            // The store URL is encoded as UTF-8 so it can sit inside a query parameter value; if
            // encoding throws, for example on a missing value, the unencoded value is kept.
            try {
                storeUrl = URLEncoder.encode(storeUrl,"UTF-8");
            } catch (Exception e) { }

            mAdRequestBuilder.setHost(adHostUrl);
            mAdRequestBuilder.addQueryParameter("stn", stationName);
            mAdRequestBuilder.addQueryParameter("bundle-id", bundleId);
            mAdRequestBuilder.addQueryParameter("store-id", storeId);
            mAdRequestBuilder.addQueryParameter("store-url", storeUrl);

            if (mAdLoader != null) {
                mAdLoader.load(mAdRequestBuilder);
            }
        }
        // Resolves right after the load starts, before any ad has arrived.
        call.resolve();
    }

    @PluginMethod
    public void setAdLoaderListener(PluginCall call) {
        if (mAdLoader != null) {
            mAdLoader.setListener(this);
        }
        call.resolve();
    }

    @Override
    public void onAdLoaded(AdLoader adLoader, Bundle adResult) {
        if (adResult.containsKey("mime_type") && adResult.containsKey("url")) {
            notifyListeners("interstitialAdLoaded", parseInterstitialAd(adResult));
        }
        if (adResult.containsKey("banners")) {
            notifyListeners("adLoaded", parseSyncBanners(adResult));
        }
    }

    @Override
    public void onAdLoadingError(AdLoader adLoader, int errorCode) {
        // Load errors are only printed; no event reaches the web side.
        System.out.println("ad: loading error " + errorCode);
    }

    /**
     * Loads the VAST ad carried by a cue point, or cancels loading when there is none.
     *
     * @param trackInfo Bundle of all cue point and track info.
     */
    public void loadCuePointAd(Bundle trackInfo) {
        String vastTag = null;

        if (trackInfo != null) {
            // An inline VAST document wins; the URL key is read only when ad_vast is null or
            // empty.
            vastTag = trackInfo.getString("ad_vast");
            if (TextUtils.isEmpty(vastTag)) {
                vastTag = trackInfo.getString("ad_vast_url");
            }
        }

        // A null trackInfo, or one holding neither key, leads to cancel instead of a load.
        if (vastTag == null) {
            mAdLoader.cancel();
        } else {
            mAdLoader.load(vastTag);
        }
    }

    /**
     * Every key is always present in the JSON because missing values fall back to defaults;
     * duration stays a string and defaults to "0".
     */
    public JSObject parseInterstitialAd(Bundle adResult) {
        JSObject interstitialAd = new JSObject();
        String format = adResult.getString("format", "");
        String title = adResult.getString("title", "");
        String duration = adResult.getString("duration", "0");
        String mimeType = adResult.getString("mime_type", "");
        String url = adResult.getString("url", "");
        interstitialAd.put("format", format);
        interstitialAd.put("title", title);
        interstitialAd.put("duration", duration);
        interstitialAd.put("mime_type", mimeType);
        interstitialAd.put("url", url);
        JSONArray interstitialBannersArray = parseInterstitialBanners(adResult);
        interstitialAd.put("banners", interstitialBannersArray);
        return interstitialAd;
    }

    /**
     * Returns an empty array when the banners key is absent; each banner becomes an object with
     * height, width, url and html, using 0 or an empty string for each missing key.
     */
    public JSONArray parseInterstitialBanners(Bundle adResult) {
        JSONArray bannersArray = new JSONArray();

        if (adResult.containsKey("banners")) {
            // The value is cast without a type check to a list of Bundles.
            ArrayList<Bundle> banners = (ArrayList<Bundle>)adResult.get("banners");

            for (int i = 0; i < banners.size(); i++) {
                Bundle banner = banners.get(i);
                JSObject bannerContainer = new JSObject();
                bannerContainer.put("height", banner.containsKey("height") ? banner.get("height") : 0);
                bannerContainer.put("width", banner.containsKey("width") ? banner.get("width") : 0);
                bannerContainer.put("url", banner.containsKey("url") ? banner.get("url") : "");
                bannerContainer.put("html", banner.containsKey("html") ? banner.get("html") : "");
                bannersArray.put(bannerContainer);
            }
        }
        return bannersArray;
    }

    /**
     * onAdLoaded calls this only after finding the banners key; banners are converted the same way
     * as in parseInterstitialBanners, while format and title are copied without defaults and may
     * be null.
     */
    public JSObject parseSyncBanners(Bundle adResult) {
        JSObject bannerResponse = new JSObject();
        String format = adResult.getString("format");
        String title = adResult.getString("title");

        ArrayList<Bundle> banners = (ArrayList<Bundle>)adResult.get("banners");

        JSONArray bannersArray = new JSONArray();
        for (int i = 0; i < banners.size(); i++) {
            Bundle banner = banners.get(i);
            JSObject bannerContainer = new JSObject();
            bannerContainer.put("height", banner.containsKey("height") ? banner.get("height") : 0);
            bannerContainer.put("width", banner.containsKey("width") ? banner.get("width") : 0);
            bannerContainer.put("url", banner.containsKey("url") ? banner.get("url") : "");
            bannerContainer.put("html", banner.containsKey("html") ? banner.get("html") : "");
            bannersArray.put(bannerContainer);
        }
        bannerResponse.put("title", title);
        bannerResponse.put("format", format);
        bannerResponse.put("banners", bannersArray);
        return bannerResponse;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);

        Uri data = intent.getData();
        if(data == null) {
            return;
        } else{
            JSObject object = new JSObject();
            object.put("intent", data.toString());
            notifyListeners("intentReceived",object,true);
        }
    }

    @PluginMethod
    public void initializePlayer(PluginCall call) {
        // Created only once; later calls keep the existing player and whatever source it has.
        if (player == null) {
            player = new Player(getContext());
        }
        call.resolve();
    }

    @PluginMethod
    public void setPlayerStateListener(PluginCall call) {
        MediaPlayer.OnStateChangedListener stateListener = new MediaPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(MediaPlayer mediaPlayer, int state) {
                JSObject jsState = new JSObject();
                switch (state) {
                    case MediaPlayer.STATE_PLAYING:
                        jsState.put("state", "Playing");
                        break;
                    case MediaPlayer.STATE_STOPPED:
                        jsState.put("state", "Stopped");
                        break;
                    case MediaPlayer.STATE_CONNECTING:
                        jsState.put("state", "Connecting");
                        break;
                    case MediaPlayer.STATE_PAUSED:
                        jsState.put("state", "Paused");
                        break;
                    case MediaPlayer.STATE_RELEASED:
                        jsState.put("state", "Released");
                        break;
                    default:
                        jsState.put("state", "Error");
                        break;
                }
                notifyListeners("playStateChanged", jsState);
            }
        };
        if (player != null) {
            player.setPlayerStateListener(stateListener);
            call.setKeepAlive(true);
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void setCuePointReceivedListener(PluginCall call) {
        MediaPlayer.OnCuePointReceivedListener cuePointReceivedListener = new MediaPlayer.OnCuePointReceivedListener() {
            @Override
            public void onCuePointReceived(MediaPlayer mediaPlayer, Bundle trackInfo) {
                // The identity check drops cue points from any MediaPlayer other than the one the
                // wrapper currently holds.
                if (mediaPlayer == player.player && trackInfo != null) {
                    try {
                        JSObject trackData = new JSObject();
                        // Missing keys become empty strings, so a cue with only cue_title yields
                        // that title with empty cueType, artist, albumName and albumCover.
                        String cueType = trackInfo.containsKey("cue_type") ? trackInfo.getString("cue_type") : "";
                        String artist = trackInfo.containsKey("track_artist_name") ? trackInfo.getString("track_artist_name") : "";
                        String title = trackInfo.containsKey("cue_title") ? trackInfo.getString("cue_title") : "";
                        String album = trackInfo.containsKey("track_album_name") ? trackInfo.getString("track_album_name") : "";
                        String albumCoverUrl = trackInfo.containsKey("track_cover_url") ? trackInfo.getString("track_cover_url") : "";
                        trackData.put("cueType", cueType);
                        trackData.put("artist", artist);
                        trackData.put("title", title);
                        trackData.put("albumName", album);
                        trackData.put("albumCover", albumCoverUrl);
                        notifyListeners("cuePointReceived", trackData);
                    } catch(Exception ex) {
                        System.out.println(ex);
                    }
                }
            }
        };
        if(player != null) {
            player.setCuePointReceivedListener(cuePointReceivedListener);
            call.setKeepAlive(true);
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void selectStation(PluginCall call) {
        Bundle station = new Bundle();
        station.putString("broadcaster", call.getString("broadcaster"));
        station.putString("name", call.getString("name"));
        station.putString("mount", call.getString("mount"));
        player.setStation(getContext(), station);
        call.resolve();
    }
    @PluginMethod
    public void selectPodcast(PluginCall call) {
        String url = call.getString("url");
        Bundle podcast = new Bundle();
        podcast.putString("url", url);
        player.setPodcast(getContext(), podcast);
        call.resolve();
    }

    @PluginMethod
    public void getDuration(PluginCall call) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            JSObject result = new JSObject();
            if (player != null) {
                result.put("duration", player.getDuration());
            }
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getPlayerStateError(PluginCall call) {
        JSObject jsState = new JSObject();
        if (player != null) {
            jsState.put("errorMessage", player.getPlayerStateError());
        }
        call.resolve(jsState);
    }

    @PluginMethod
    public void getPlayerState(PluginCall call) {
        JSObject jsState = new JSObject();
        if (player != null) {
            switch (player.getPlayerState()) {
                case MediaPlayer.STATE_PLAYING:
                    jsState.put("state", "Playing");
                    break;
                case MediaPlayer.STATE_STOPPED:
                    jsState.put("state", "Stopped");
                    break;
                case MediaPlayer.STATE_CONNECTING:
                    jsState.put("state", "Connecting");
                    break;
                case MediaPlayer.STATE_PAUSED:
                    jsState.put("state", "Paused");
                    break;
                case MediaPlayer.STATE_RELEASED:
                    jsState.put("state", "Released");
                    break;
                default:
                    jsState.put("state", "Error");
                    break;
            }
        }
        call.resolve(jsState);
    }

    @PluginMethod
    public void setPosition(PluginCall call) {
        if (player != null) {
            // The position is in milliseconds and goes straight to the native seek.
            int msec = call.getInt("position");
            player.setPosition(msec);
        }
        call.resolve();
    }
    @PluginMethod
    public void getPosition(PluginCall call) {
        if (player != null) {
            (new Handler(Looper.getMainLooper())).post(() -> {
                JSObject result = new JSObject();
                result.put("position", player.getPosition());
                call.resolve(result);
            });
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        // Playback controls are skipped before initializePlayer, and each one always resolves.
        if (player != null) {
            player.play();
        }
        call.resolve();
    }
    @PluginMethod
    public void stop(PluginCall call) {
        if (player != null) {
            player.stop();
        }
        call.resolve();
    }
    @PluginMethod
    public void pause(PluginCall call) {
        if (player != null) {
            player.pause();
        }
        call.resolve();
    }
}
