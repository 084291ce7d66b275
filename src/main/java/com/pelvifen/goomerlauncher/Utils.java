/*
 * Allows a launch of the target app at most once per 10 s, counted from the last allowed call.
 */
package com.pelvifen.goomerlauncher;

public class Utils {
    private static int DELAY_TO_OPEN_PELVIFEN = 10000;
    private static Long lastOpenPelvifen;

    public static boolean canOpenPelvifen() {
        long currentTime = System.currentTimeMillis();
        // At exactly 10000 ms it still refuses; 10001 ms allows and restarts the window.
        if (lastOpenPelvifen != null && currentTime - lastOpenPelvifen <= DELAY_TO_OPEN_PELVIFEN) {
            return false;
        } else {
            lastOpenPelvifen = currentTime;
            return true;
        }
    }
}
