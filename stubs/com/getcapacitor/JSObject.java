// Stand-in for the Android side of the bridge between the app's web layer and its plug-ins.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose put never throws a checked exception.
 */
public class JSObject extends JSONObject {
    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        return this;
    }
}
