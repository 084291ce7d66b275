package com.pelvifen.goomerlauncher;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: runs the launcher under Robolectric as a device starts it (mvn -q test -Dtest=Start).
 * It does the host's part only: Pelvifen installed and overlays allowed, Launcher created, started
 * and resumed, each service that the app asks for started, and each activity it asks for printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.installPelvifen(80);
        ShadowSettings.setCanDrawOverlays(true);

        new Host().startLauncher();

        for (Intent intent : Host.startedActivities()) {
            System.out.println("started activity: " + intent);
        }
    }
}
