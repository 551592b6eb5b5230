// Stand-in for Capacitor's Android runtime: a JSONObject whose put chains and throws no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Here a rejected value throws; Capacitor's JSObject ignores the JSONException and
            // returns itself.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }
}
