// Stand-in for Capacitor's Android runtime: the plugin base class, its Context and its JavaScript listeners.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private Context context;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Gives whatever setContext stored, null before; Capacitor's Plugin takes its Context from the
     * bridge.
     */
    public Context getContext() {
        return context;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With retainUntilConsumed and no listener yet, the event waits for the first listener added. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null && retainUntilConsumed) {
            retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        } else if (calls != null) {
            for (PluginCall call : calls) {
                call.resolve(data);
            }
        }
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        call.setKeepAlive(true);
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> events = retained.remove(eventName);
        if (events != null) {
            events.forEach(call::resolve);
        }
    }

    protected void handleOnNewIntent(Intent intent) {
    }
}
