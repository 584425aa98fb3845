// Stand-in for the Android side of the bridge between the app's web layer and its plug-ins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/**
 * Base of a native plug-in; the bridge creates it and hands it the activity.
 */
public class Plugin {
    private Bridge bridge;
    private String name;

    void load(Bridge bridge, String name) {
        this.bridge = bridge;
        this.name = name;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(name, eventName, data);
    }

    protected void handleOnDestroy() {
    }
}
