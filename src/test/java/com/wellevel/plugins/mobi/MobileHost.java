/*
 * Replays a script of JSON lines against one MobilePlugin under Robolectric and prints what comes
 * back. run reads the file, play picks an action by the first key it recognises, and call invokes
 * plugin methods by reflection with a PluginCall that prints each result. After every line the
 * main looper is idled, so posted work such as ad results and media callbacks finishes before the
 * next line runs. A media line must come before the play call that opens that source.
 */
package com.wellevel.plugins.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part that Capacitor's bridge does on a device: loads the plugin, hands it JavaScript
 * calls, intents and stream events from a file of JSON lines, and prints what comes back.
 * Run: mvn -q test -Dtest=MobileHost -Dcalls=example/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class MobileHost {
    /**
     * One instance serves the whole script, so listeners and state from earlier lines carry into
     * later ones.
     */
    private final MobilePlugin plugin = new MobilePlugin();

    @Test
    public void run() throws Exception {
        // getContext gives null until this is set, so it must happen before any line runs.
        plugin.setContext(RuntimeEnvironment.getApplication());
        // Without -Dcalls the path falls back to example/calls.jsonl, resolved against the working
        // directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.jsonl")))) {
            if (!line.isBlank()) {
                play(new JSONObject(line));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void play(JSONObject line) throws Exception {
        // Keys are checked in this order and the first match wins; a line with none of them does
        // nothing.
        if (line.has("call")) {
            // Options default to an empty object, so a line with only a call key sends a call with
            // no options.
            call(line.getString("call"), new JSObject(line.optString("options", "{}")));
        } else if (line.has("intent")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An intent value of JSON null sends a VIEW intent with no data.
            if (!line.isNull("intent")) {
                intent.setData(Uri.parse(line.getString("intent")));
            }
            plugin.handleOnNewIntent(intent);
        } else if (line.has("media")) {
            // duration is in milliseconds and the 0 is Robolectric's preparation delay.
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(line.getInt("duration"), 0);
            if (line.has("error")) {
                // at is the playback offset in ms where the error fires; the error value becomes
                // the extra code, which TritonPlayer stores as its error code.
                media.scheduleErrorAtOffset(line.getInt("at"), 1, line.getInt("error"));
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(line.getString("media")), media);
        } else if (line.has("cuePoint")) {
            // Feeds the cue point straight into the plugin's current Triton player, as the stream
            // would.
            plugin.player.player.receiveCuePoint(bundle(line.getJSONObject("cuePoint")));
        } else if (line.has("cuePointAd")) {
            plugin.loadCuePointAd(bundle(line.getJSONObject("cuePointAd")));
        } else if (line.has("wait")) {
            // Advances the looper clock, so delayed work such as scheduled media errors runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(line.getLong("wait")));
        }
    }

    private void call(String name, JSObject options) throws Exception {
        Method method;
        try {
            // getMethod finds only public methods taking exactly one PluginCall, inherited ones
            // such as addListener included.
            method = plugin.getClass().getMethod(name, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        // Without the PluginMethod check a script could reach any public method, not only those
        // JavaScript may call.
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            System.out.println(name + ": no such plugin method");
            return;
        }
        String event = options.optString("eventName");
        // Every resolve prints, so a kept-alive listener prints once per event, labelled with its
        // eventName.
        PluginCall call = new PluginCall(options, result -> System.out.println(
                name.equals("addListener") ? "event " + event + " " + result : name + " -> " + result));
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            // Exceptions from the plugin method are printed and the script goes on; other
            // reflection failures end the test.
            System.out.println(name + " threw " + e.getCause());
        }
    }

    private static Bundle bundle(JSONObject json) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns every value into text, so a number 5 goes in as "5".
            bundle.putString(key, json.optString(key));
        }
        return bundle;
    }
}
