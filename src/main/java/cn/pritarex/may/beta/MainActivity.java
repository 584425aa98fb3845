package cn.pritarex.may.beta;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher activity: hosts the web layer and registers the app's native plug-ins.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
