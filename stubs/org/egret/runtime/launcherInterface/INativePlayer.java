/*
 * Stand-in for the game engine's player interface: only the bridge callback that the game's
 * script calls by name.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
