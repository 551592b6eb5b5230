/*
 * Checks MobilePlugin's replies and events under Robolectric, with each PluginCall resolving into
 * a list that assertions then read. Ad tests serve VAST documents over a local HTTP server or pass
 * them inline, for AdLoader to parse; player tests register media with ShadowMediaPlayer and step
 * the main looper so prepare and error callbacks fire. Much of the plugin's output is posted to
 * the main looper, so results are read only after idle, which last() does itself.
 */
package com.wellevel.plugins.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;
import com.tritondigital.player.MediaPlayer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MobilePluginTest {
    private final MobilePlugin plugin = new MobilePlugin();
    /**
     * Every call() resolves into this shared list in order, so last() is the newest result of any
     * call in the test.
     */
    private final List<JSObject> resolved = new ArrayList<>();

    @Before
    public void load() {
        plugin.setContext(RuntimeEnvironment.getApplication());
    }

    private PluginCall call(String options) throws JSONException {
        // org.json parses leniently, so options like {mount: 'X'} with unquoted keys and single
        // quotes are accepted.
        return new PluginCall(new JSObject(options), resolved::add);
    }

    private JSObject last() {
        idle();
        // Throws IndexOutOfBoundsException if nothing has resolved yet.
        return resolved.get(resolved.size() - 1);
    }

    private List<JSObject> listen(String eventName) throws JSONException {
        List<JSObject> events = new ArrayList<>();
        // addListener keeps the call alive, so this list collects every event of that name, plus
        // any retained before the listener was added.
        plugin.addListener(new PluginCall(new JSObject().put("eventName", eventName), events::add));
        return events;
    }

    private void initializeAdLoader() throws JSONException {
        // Until both run, requestInterstitialAd resolves but sends no request, as the first test
        // shows.
        plugin.initializeAdLoader(call("{}"));
        plugin.setAdLoaderListener(call("{}"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void media(String source, int error) {
        // 60000 ms of media with no preparation delay; a nonzero error fires 1 ms into playback
        // with that code as extra.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        if (error != 0) {
            info.scheduleErrorAtOffset(1, 1, error);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    }

    private static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    @Test
    public void requestsAndParsesAnInterstitialAd() throws Exception {
        List<String> queries = new ArrayList<>();
        byte[] vast = Files.readAllBytes(Paths.get("example/ad.xml"));
        // Port 0 lets the system pick a free port, read back through getAddress when building
        // adHostUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad", exchange -> {
            // Keeps the raw query so the test sees the encoding and the parameter order exactly as
            // sent.
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, vast.length);
            exchange.getResponseBody().write(vast);
            exchange.close();
        });
        server.start();
        try {
            String options = "{adHostUrl: 'http://127.0.0.1:" + server.getAddress().getPort() + "/ad', stationName: 'STN',"
                    + " bundleId: 'com.app', storeId: '42', storeUrl: 'https://store.example/a?b=1'}";
            plugin.requestInterstitialAd(call(options));
            // The early request still resolves at once, yet no HTTP request reaches the server.
            assertEquals(1, resolved.size());
            assertTrue(queries.isEmpty());

            List<JSObject> interstitials = listen("interstitialAdLoaded");
            List<JSObject> banners = listen("adLoaded");
            initializeAdLoader();
            // Three results: the early request, initializeAdLoader and setAdLoaderListener; the
            // listeners resolve into their own lists.
            assertEquals(3, resolved.size());
            plugin.requestInterstitialAd(call(options));
            // AdLoader posts its result to the main looper, so the events arrive only after idle.
            idle();
            // storeUrl arrives percent-encoded, the other values as given, and the parameters in
            // this order.
            assertEquals(List.of("type=preroll&at=video&stn=STN&bundle-id=com.app&store-id=42"
                    + "&store-url=https%3A%2F%2Fstore.example%2Fa%3Fb%3D1"), queries);
            // A field the VAST lacks, here format, comes back as an empty string; replace undoes
            // org.json's escaping of slashes.
            assertEquals("{\"format\":\"\",\"title\":\"Example Ad\",\"duration\":\"00:00:15\",\"mime_type\":\"video/mp4\","
                    + "\"url\":\"file:example/ad.mp4\",\"banners\":[{\"height\":250,\"width\":300,"
                    + "\"url\":\"file:example/banner.png\",\"html\":\"\"}]}", interstitials.get(0).toString().replace("\\/", "/"));
            // The adLoaded event carries the same title as the interstitial one.
            assertEquals("Example Ad", banners.get(0).getString("title"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cuePointAdPrefersInlineVastAndCancelsWithoutOne() throws Exception {
        List<JSObject> ads = listen("interstitialAdLoaded");
        initializeAdLoader();
        String inline = "<VAST><Ad><AdTitle>Inline</AdTitle><MediaFile type='audio/mp3'>a.mp3</MediaFile></Ad></VAST>";
        // With both keys present, the inline ad_vast document wins over ad_vast_url.
        plugin.loadCuePointAd(bundle("ad_vast", inline, "ad_vast_url", "file:example/ad.xml"));
        idle();
        // An empty ad_vast falls back to the URL, here a file: URL to the sample ad.
        plugin.loadCuePointAd(bundle("ad_vast", "", "ad_vast_url", "file:example/ad.xml"));
        idle();
        assertEquals("Inline", ads.get(0).getString("title"));
        assertEquals("Example Ad", ads.get(1).getString("title"));

        plugin.loadCuePointAd(bundle("ad_vast", inline));
        // A cue-point ad with neither key cancels the inline load still pending, so no third event
        // arrives.
        plugin.loadCuePointAd(new Bundle());
        idle();
        assertEquals(2, ads.size());
    }

    @Test
    public void missingAdFieldsGetDefaults() throws Exception {
        List<JSObject> ads = listen("interstitialAdLoaded");
        List<JSObject> banners = listen("adLoaded");
        initializeAdLoader();
        // An Ad with no title or duration and a bare Companion exercise the defaults.
        plugin.loadCuePointAd(bundle("ad_vast", "<VAST><Ad><MediaFile type='video/mp4'>v.mp4</MediaFile><Companion/></Ad></VAST>"));
        idle();
        // duration defaults to the string "0", while banner sizes default to the number 0.
        assertEquals("{\"format\":\"\",\"title\":\"\",\"duration\":\"0\",\"mime_type\":\"video/mp4\",\"url\":\"v.mp4\","
                + "\"banners\":[{\"height\":0,\"width\":0,\"url\":\"\",\"html\":\"\"}]}", ads.get(0).toString().replace("\\/", "/"));
        // adLoaded carries only the banners.
        assertEquals("{\"banners\":[{\"height\":0,\"width\":0,\"url\":\"\",\"html\":\"\"}]}", banners.get(0).toString());
    }

    @Test
    public void intentUriIsHeldUntilAListenerIsAdded() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open?x=1"));
        // No listener exists yet, so the plugin must hold this intent.
        plugin.handleOnNewIntent(intent);
        List<JSObject> intents = listen("intentReceived");
        // An intent without data adds no event, so the only one seen is the held URI.
        plugin.handleOnNewIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(1, intents.size());
        assertEquals("myapp://open?x=1", intents.get(0).getString("intent"));
    }

    @Test
    public void playerReportsStatesAndErrors() throws Exception {
        media("TRITONRADIOMUSIC", 0);
        List<JSObject> states = listen("playStateChanged");
        plugin.initializePlayer(call("{}"));
        plugin.setPlayerStateListener(call("{}"));
        plugin.play(call("{}"));
        // Idle lets ShadowMediaPlayer finish preparing, whose callback moves TritonPlayer from
        // Connecting to Playing.
        idle();
        plugin.pause(call("{}"));
        plugin.getPlayerState(call("{}"));
        // last() idles first, then reads the state pause set.
        assertEquals("Paused", last().getString("state"));
        plugin.stop(call("{}"));
        List<String> names = new ArrayList<>();
        for (JSObject state : states) {
            names.add(state.getString("state"));
        }
        // The listener saw every change in order, ending with Stopped from stop.
        assertEquals(List.of("Connecting", "Playing", "Paused", "Stopped"), names);

        // UNKNOWN has no media info registered, and the test expects Error with the Invalid URL
        // message.
        assertEquals("Error: Invalid URL", errorAfterPlaying("UNKNOWN"));
        media("BLOCKED", 453);
        // Extra code 453 gives the blocked message; an unlisted code such as 999 gives the generic
        // one.
        assertEquals("Error: This station is blocked in your area", errorAfterPlaying("BLOCKED"));
        media("BROKEN", 999);
        assertEquals("Error: Unable to connect to station", errorAfterPlaying("BROKEN"));
    }

    private String errorAfterPlaying(String mount) throws Exception {
        plugin.selectStation(call("{mount: '" + mount + "'}"));
        plugin.play(call("{}"));
        // One second covers the error scheduled 1 ms into playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plugin.getPlayerState(call("{}"));
        String state = last().getString("state");
        plugin.getPlayerStateError(call("{}"));
        return state + ": " + last().getString("errorMessage");
    }

    @Test
    public void podcastHasDurationAndPosition() throws Exception {
        media("https://pod.example/1.mp3", 0);
        plugin.getDuration(call("{}"));
        // Before initializePlayer, getDuration resolves with an empty object.
        assertEquals("{}", last().toString());
        plugin.initializePlayer(call("{}"));
        plugin.selectPodcast(call("{url: 'https://pod.example/1.mp3'}"));
        plugin.play(call("{}"));
        idle();
        // Cleared so the next check shows whether getDuration resolved before idle.
        resolved.clear();
        plugin.getDuration(call("{}"));
        // Nothing has resolved yet: the duration only arrives once the looper runs, which last()
        // then does.
        assertTrue(resolved.isEmpty());
        assertEquals(60000, last().getInt("duration"));
        // Positions are in milliseconds; 30000 is half of the 60000 ms media.
        plugin.setPosition(call("{position: 30000}"));
        plugin.getPosition(call("{}"));
        assertEquals(30000, last().getInt("position"));
    }

    @Test
    public void cuePointsComeFromTheCurrentPlayerOnly() throws Exception {
        List<JSObject> cuePoints = listen("cuePointReceived");
        List<JSObject> states = listen("playStateChanged");
        plugin.initializePlayer(call("{}"));
        plugin.setCuePointReceivedListener(call("{}"));
        plugin.setPlayerStateListener(call("{}"));
        // Kept so the test can feed cue points to this player after a new station replaces it.
        MediaPlayer released = plugin.player.player;
        released.receiveCuePoint(bundle("cue_type", "track", "cue_title", "Song"));
        // Keys missing from the cue point come out as empty strings.
        assertEquals("{\"cueType\":\"track\",\"artist\":\"\",\"title\":\"Song\",\"albumName\":\"\",\"albumCover\":\"\"}",
                cuePoints.get(0).toString());

        plugin.selectStation(call("{mount: 'OTHER'}"));
        // After selectStation this old player's cue point must not reach the listener.
        released.receiveCuePoint(bundle("cue_title", "Late"));
        plugin.play(call("{}"));
        assertEquals(1, cuePoints.size());
        // The test expects Released as the last state heard, even after play on the new station.
        assertEquals("Released", states.get(states.size() - 1).getString("state"));
    }
}
