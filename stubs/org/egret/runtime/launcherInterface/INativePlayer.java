// Stand-in for the Egret Native engine's player interface: only the callback type the app registers.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** What the game reaches when it calls an external interface by name. */
    interface INativeInterface {
        void callback(String message);
    }
}
