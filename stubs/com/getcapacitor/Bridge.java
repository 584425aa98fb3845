// Stand-in for the Android side of the bridge between the app's web layer and its plug-ins.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds the activity's plug-ins by name, routes the web layer's calls to their methods and hands
 * their events to the listeners that the web layer added.
 */
public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(this, name);
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not create plug-in " + name, exception);
            }
        }
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * Runs the plug-in's @PluginMethod of that name with the call's data; its outcome reaches
     * the listener.
     */
    public void callPluginMethod(String pluginName, String methodName, JSObject data,
                                 PluginCall.Listener listener) {
        PluginCall call = new PluginCall(data, listener);
        Plugin plugin = plugins.get(pluginName);
        if (plugin != null) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(methodName)
                        && method.isAnnotationPresent(PluginMethod.class)) {
                    try {
                        method.invoke(plugin, call);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException(exception);
                    }
                    return;
                }
            }
        }
        call.reject(pluginName + "." + methodName + " is not implemented.", "UNIMPLEMENTED");
    }

    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, key -> new ArrayList<>())
                .add(listener);
    }

    void notifyListeners(String pluginName, String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(
                pluginName + "." + eventName, List.of())) {
            listener.accept(data);
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
