/*
 * Drives DownloadService through a Robolectric ServiceController whose intent carries "app.apk" as
 * the FILE_NAME extra. It then reads back the request queued in the shadow DownloadManager and
 * fakes completion broadcasts. The first test checks the request's URI, network limits and
 * destination, and that finishing it broadcasts INSTALL_APP and stops the service. The second test
 * checks that repeated or null-intent starts queue one download only, and that an unrelated
 * download id changes nothing.
 */
package com.pelvifen.goomerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh controller and
     * service. Every startCommand redelivers this same intent.
     */
    private final ServiceController<DownloadService> controller = Robolectric.buildService(
            DownloadService.class, new Intent().putExtra(DownloadService.FILE_NAME, "app.apk"));

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * sendBroadcast only queues the intent, so idling the main looper makes the receivers run
     * before the caller asserts.
     */
    private static void complete(long id) {
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.idle();
    }

    @Test
    public void downloadsOverWifiIntoDownloadsAndAsksToInstallWhenComplete() {
        // startCommand(0, 1) passes no flags and start id 1.
        DownloadService service = controller.create().startCommand(0, 1).get();

        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        // The URI is DownloadService.URI with the file name appended, so a prefix P gives
        // "Papp.apk".
        assertEquals(DownloadService.URI + "app.apk", request.getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertFalse(request.getAllowedOverRoaming());
        // The file is expected in the app's own external Downloads directory, not a shared one.
        File target = new File(Host.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        assertEquals(target.getAbsolutePath(), request.getDestination().getPath());

        // The test takes 0 to be the id of the single request queued above.
        complete(0);
        assertTrue(Host.has(Host.broadcasts(), DownloadService.INSTALL_APP));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void restartsWithoutIntentOtherDownloadsAndSecondStartsAreIgnored() {
        DownloadService service = controller.create().get();
        // A null intent carries no file name. Together with the two starts below, it must still
        // leave exactly one queued request.
        service.onStartCommand(null, 0, 1);
        controller.startCommand(0, 2).startCommand(0, 3);
        assertEquals(1, downloads().getRequestCount());

        // Id 7 matches no queued request, so the service must neither ask to install nor stop
        // itself.
        complete(7);
        assertFalse(Host.has(Host.broadcasts(), DownloadService.INSTALL_APP));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
