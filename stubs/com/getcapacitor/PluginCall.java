// Stand-in for Capacitor's Android runtime: one JavaScript call, its options and where its results go.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> results;
    private boolean keepAlive;
    private boolean done;

    /**
     * Results go to the given consumer; Capacitor's PluginCall sends them through its message
     * handler.
     */
    public PluginCall(JSObject data, Consumer<JSObject> results) {
        this.data = data;
        this.results = results;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /** A call that is not kept alive takes one result; a kept one takes each result sent to it. */
    public void resolve(JSObject result) {
        if (!done) {
            done = !keepAlive;
            results.accept(result);
        }
    }
}
