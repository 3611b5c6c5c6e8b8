// Stand-in for the Egret Native engine, which no registry here serves. It runs no JavaScript: it keeps
// the interfaces the app registers, so the game's side (a test or the start example) can call them by
// name, and keeps in order what the app sends to the game.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
    }

    public final Config config = new Config();

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final List<Map.Entry<String, String>> messagesToGame = new ArrayList<>();
    private String url;
    private FrameLayout rootFrameLayout;
    private String state = "created";

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    /** True when the device supports OpenGL ES 2.0 or later. */
    public boolean checkGlEsVersion() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        messagesToGame.add(new AbstractMap.SimpleEntry<>(name, message));
    }

    public boolean initialize(String url) {
        this.url = url;
        rootFrameLayout = new FrameLayout(context);
        state = "running";
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void pause() {
        state = "paused";
    }

    public void resume() {
        state = "running";
    }

    public void exitGame() {
        state = "exited";
    }

    /** The game's side: calls the interface the app registered under this name. */
    public void callFromGame(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface != null) {
            nativeInterface.callback(message);
        }
    }

    /** The game's side: what the app has sent to the game, in order (interface name, message). */
    public List<Map.Entry<String, String>> getMessagesToGame() {
        return messagesToGame;
    }
}
