/*
 * Tests Launcher as a kiosk home screen: its fragment and hidden navigation bar, the LockService
 * it starts, the throttled opening of the Pelvifen login, and the overlay-permission request. It
 * also covers the status-bar and full-screen overlays that requisition broadcasts add and remove,
 * and the guards for back, touches, focus loss and destroy. Each test starts Launcher through a
 * Host, which also starts the services that Launcher requested. Host.startedActivities empties the
 * record it reads, so a call sees only the starts made since the previous call. Several tests call
 * it just to discard earlier starts. overlays() reads the window manager's views and keeps only
 * the launcher's touch-blocking groups.
 */
package com.pelvifen.goomerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The Host instance remembers the services it started, so host.service(...) can return them
     * later in the same test.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // Overlays are allowed by default here. Tests that need a refusal turn the permission off
        // themselves.
        ShadowSettings.setCanDrawOverlays(true);
        // Utils keeps the last opening time in a static field across tests. Without clearing it,
        // an opening in an earlier test could fall inside the 10-second window and block the login
        // start.
        Host.forgetLastOpen();
    }

    /** The touch-blocking views that the launcher added to the WindowManager. */
    private static List<View> overlays() {
        WindowManager manager = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        // The window manager can hold views other than the overlays, so only
        // Launcher.CustomViewGroup instances are counted.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(manager)).getViews()) {
            if (view instanceof Launcher.CustomViewGroup) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    @Test
    public void homeScreenShowsPlaceholderFragmentAndHidesSystemUi() throws Exception {
        Launcher launcher = host.startLauncher().get();

        Launcher.PlaceholderFragment fragment = (Launcher.PlaceholderFragment)
                launcher.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(fragment);
        ViewGroup container = launcher.findViewById(R.id.container);
        assertSame(container, fragment.getView().getParent());
        // The bit test passes only if HIDE_NAVIGATION is among the decor view's system UI flags.
        assertTrue((launcher.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void resumeStartsLockServiceAndOpensPelvifenLoginAtMostOnceIn10Seconds() throws Exception {
        // Without this install, the launcher has nothing to open; that case is covered by
        // resumeWithoutPelvifenOpensNothing.
        Host.installPelvifen(80);
        ActivityController<Launcher> launcher = host.startLauncher();

        assertNotNull(host.service(LockService.class));
        // Host.has matches LOGIN_ACTIVITY against the class name of each started intent's
        // component.
        assertTrue(Host.has(Host.startedActivities(), Host.LOGIN_ACTIVITY));

        // This second resume comes well within 10 seconds of the first, so no login start may
        // follow. The drain above means only new starts are checked.
        launcher.pause().resume();
        assertFalse(Host.has(Host.startedActivities(), Host.LOGIN_ACTIVITY));
    }

    @Test
    public void resumeWithoutOverlayPermissionAsksForItAndStartsNoService() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // The activity is built without Host, so no requested service is started. The next check
        // reads the raw record of service requests, which must be empty.
        Robolectric.buildActivity(Launcher.class).setup();

        assertTrue(Host.has(Host.startedActivities(), Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void resumeWhenNotTheDefaultHomeAsksForTheHomeAppAndOpensNothing() throws Exception {
        Host.installPelvifen(80);
        // Resolving the HOME intent to the system chooser stands for a device where this launcher
        // is not the default home. The launcher is then expected to start a HOME intent and not
        // the login.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ResolverActivity";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), chooser);

        host.startLauncher();

        List<Intent> started = Host.startedActivities();
        assertTrue(Host.has(started, Intent.CATEGORY_HOME));
        assertFalse(Host.has(started, Host.LOGIN_ACTIVITY));
    }

    @Test
    public void resumeWithoutPelvifenOpensNothing() throws Exception {
        host.startLauncher();

        // No Pelvifen is installed in this test, so not even the login is started.
        assertTrue(Host.startedActivities().isEmpty());
    }

    @Test
    public void statusBarRequisitionAddsA25dpOverlayAndFirstPressesHome() throws Exception {
        Launcher launcher = host.startLauncher().get();

        Host.requisition(Launcher.LOCK_STATUS_BAR);

        // A status-bar lock is expected to start a HOME-category intent first, as pressing Home
        // would.
        assertTrue(Host.has(Host.startedActivities(), Intent.CATEGORY_HOME));
        List<View> views = overlays();
        assertEquals(1, views.size());
        // The expected height is 25 times scaledDensity, cast to int; at a density of 1.5 that is
        // 37.5, truncated to 37 pixels.
        float density = launcher.getResources().getDisplayMetrics().scaledDensity;
        assertEquals((int) (25 * density), views.get(0).getLayoutParams().height);

        Host.requisition(Launcher.UNLOCK_STATUS_BAR);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void portugueseRequisitionsLockAndUnlockTheFullScreen() throws Exception {
        host.startLauncher();

        // These are the Portuguese-named action, extra and values, expected to work like their
        // English counterparts.
        Host.send(LockService.ENVIAR_REQUISICAO_SERVICO, Launcher.REQUISICAO, Launcher.TRAVAR_TELA_INTEIRA);
        List<View> views = overlays();
        assertEquals(1, views.size());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, views.get(0).getLayoutParams().height);

        Host.send(LockService.ENVIAR_REQUISICAO_SERVICO, Launcher.REQUISICAO, Launcher.DESTRAVAR_TELA_INTEIRA);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void touchOnTheFullScreenOverlayAsksToVerifyPelvifen() throws Exception {
        host.startLauncher();
        Host.requisition(Launcher.LOCK_FULL_SCREEN);
        // Host.broadcasts does not empty its record, so the earlier broadcasts are cleared to make
        // the check below see only those caused by the touch.
        shadowOf(Host.app()).clearBroadcastIntents();

        overlays().get(0).dispatchTouchEvent(Host.touch());

        assertTrue(Host.has(Host.broadcasts(), LockService.VERIFY_PELVIFEN_ON_TOP));
        // Releases the full-screen lock before the test ends.
        Host.requisition(Launcher.UNLOCK_FULL_SCREEN);
    }

    @Test
    public void lockWithoutOverlayPermissionAsksForItAndLocksOnceGranted() throws Exception {
        Launcher launcher = host.startLauncher().get();
        ShadowSettings.setCanDrawOverlays(false);
        // Called only to discard the starts made while the launcher was coming up.
        Host.startedActivities();

        Host.requisition(Launcher.LOCK_STATUS_BAR);
        Host.requisition(Launcher.LOCK_FULL_SCREEN);

        assertTrue(Host.has(Host.startedActivities(), Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertTrue(overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // The result is delivered for the same settings intent, with a package URI. It is marked
        // RESULT_CANCELED, yet the test expects the lock to follow from the permission that is now
        // granted.
        Intent asked = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + launcher.getPackageName()));
        shadowOf(launcher).receiveResult(asked, Activity.RESULT_CANCELED, null);
        // Of the two locks asked for while overlays were refused, the test expects the full-screen
        // one, with a MATCH_PARENT height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlays().get(0).getLayoutParams().height);
    }

    @Test
    public void kioskGuardsIgnoreBackReportTouchesCloseDialogsAndCleanUpOnDestroy() throws Exception {
        ActivityController<Launcher> controller = host.startLauncher();
        Launcher launcher = controller.get();
        Host.requisition(Launcher.LOCK_STATUS_BAR);
        shadowOf(Host.app()).clearBroadcastIntents();

        launcher.onBackPressed();
        // Back must be ignored: the activity is not finishing afterwards.
        assertFalse(launcher.isFinishing());

        launcher.dispatchTouchEvent(Host.touch());
        // The touch and the loss of window focus are together expected to send both the
        // Pelvifen-on-top check and ACTION_CLOSE_SYSTEM_DIALOGS.
        launcher.onWindowFocusChanged(false);
        List<Intent> broadcasts = Host.broadcasts();
        assertTrue(Host.has(broadcasts, LockService.VERIFY_PELVIFEN_ON_TOP));
        assertTrue(Host.has(broadcasts, Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Emptied here so that the first start recorded after destroy is the relaunch checked
        // below.
        Host.startedActivities();
        controller.pause().stop().destroy();
        // Idling runs any work posted during destroy before the overlays and starts are checked.
        Host.idle();
        assertTrue(overlays().isEmpty());
        Intent relaunch = Host.startedActivities().get(0);
        assertEquals(LockService.PACKAGE_APP_LOCK, relaunch.getComponent().getPackageName());
    }
}
