/*
 * Stand-in for the game engine (a host that is not rebuilt here). It renders nothing: it records
 * what the app gives it (config, loaded URLs, registered actions, answers sent to the game), and
 * deliver() calls a registered action by name, as the game's script would.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static class Config {
        public String preloadPath;
        public boolean useNativeRender;
    }

    public final Config config = new Config();
    public final List<String> loadedUrls = new ArrayList<>();
    public final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<>();
    public final Map<String, String> sentToGame = new HashMap<>();
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public boolean initialize(String url) {
        loadedUrls.add(url);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        externalInterfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        sentToGame.put(name, message);
    }

    public void deliver(String name, String message) {
        externalInterfaces.get(name).callback(message);
    }
}
