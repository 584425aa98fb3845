// Stand-in for the Android side of the bridge between the app's web layer and its plug-ins.
package com.getcapacitor;

import org.json.JSONObject;

/**
 * One call from the web layer: its data, and the listener that gets its outcome.
 */
public class PluginCall {
    /**
     * Receives a call's outcome, as the web layer's promise does.
     */
    public interface Listener {
        void resolved(JSObject data);

        void rejected(String message, String code, Exception exception);
    }

    private final JSONObject data;
    private final Listener listener;

    public PluginCall(JSONObject data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve(JSObject result) {
        listener.resolved(result);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, String code, Exception exception) {
        listener.rejected(message, code, exception);
    }
}
