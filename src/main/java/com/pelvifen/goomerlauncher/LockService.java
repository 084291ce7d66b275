/*
 * Keeps a target app in front while a full-screen lock is on, and relays lock and unlock requests
 * to the launcher. Requests arrive as permission-protected broadcasts at receiveRequisition, which
 * forwards status-bar and full-screen changes to the launcher, sets the shared lockedScreen and
 * appLocked flags and fires a verify broadcast. verifyPelvifenOnTop then starts a GenericTask, one
 * at a time, that relaunches the target while lockedScreen holds and the screen is on.
 * onStartCommand runs the first lock once per service instance, and onDestroy starts the service
 * again.
 */
package com.pelvifen.goomerlauncher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class LockService extends Service {
    public static String PACKAGE_APP_LOCK = "com.pelvifen.goomerlauncher";
    public static String PACKAGE_APP_PELVIFEN = "com.pelvifen";
    public static String INIT_LOCK = "initLock";
    public static String LOCK_APP_PELVIFEN = "lockApp";
    public static String UNLOCK_APP_PELVIFEN = "unlockApp";
    public static String VERIFY_PELVIFEN_ON_TOP = "verifyPelvifenApp";
    public static String CLASS = "class";
    public static String SEND_REQUISITION_SERVICE = "sendRequisitionService";
    public static String ENVIAR_REQUISICAO_SERVICO = "enviarRequisicaoServico";
    public static String START_DOWNGRADE_ACTIVITY = "startDowngradeActivity";
    public static String PERMISSION_REQUISITION = "com.pelvifen.goomerlauncher.permission.REQUISITION";
    private static final String TAG = "LockServiceDev";
    private static final String TAG_LOGIC = "logicDev";
    /**
     * Last task started by verifyPelvifenOnTop; a new one is only made when this one is not
     * RUNNING.
     */
    private GenericTask task;

    /**
     * Set by lockAppPelvifen and cleared by unlockAppPelvifen; the relaunch task is only started
     * while it is true.
     */
    private boolean appLocked;
    /**
     * True between a full-screen lock request and its unlock; volatile so the task's loops see a
     * change made by the receiver if they run on another thread, which ends their waits early.
     */
    private volatile boolean lockedScreen;
    private boolean appPelvifenInstalled;
    /**
     * Makes the first-lock steps in onStartCommand run once per instance, since START_STICKY
     * restarts and repeated starts call onStartCommand again.
     */
    private boolean serviceInitiated;

    private final BroadcastReceiver receiveRequisition = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshed on every request so appPelvifenInstalled follows installs and removals
            // before the verify receiver reads it.
            verifyPelvifenInstalled();
            String requisition = null;
            try {
                requisition = intent.getStringExtra(Launcher.REQUISITION);
                // Falls back to the second extra key, so a sender may use either key name.
                if (requisition == null) {
                    requisition = intent.getStringExtra(Launcher.REQUISICAO);
                }
                Log.d(TAG, "receiveRequisition: " + requisition);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each request is matched in either of two spellings but is always forwarded to the
            // launcher under the first one; a missing or unknown value is ignored.
            if (requisition != null) {
                if (requisition.equals(Launcher.LOCK_STATUS_BAR) || requisition.equals(Launcher.TRAVAR_BARRA_STATUS)) {
                    sendRequisitionLauncher(Launcher.LOCK_STATUS_BAR);
                } else if (requisition.equals(Launcher.LOCK_FULL_SCREEN) || requisition.equals(Launcher.TRAVAR_TELA_INTEIRA)) {
                    // Set before the verify broadcast so the task it starts finds the lock on and
                    // keeps looping until an unlock clears it.
                    lockedScreen = true;
                    sendRequisitionLauncher(Launcher.LOCK_FULL_SCREEN);
                    sendRequisitionVerifyPelvifenOnTop();
                } else if (requisition.equals(Launcher.UNLOCK_STATUS_BAR) || requisition.equals(Launcher.DESTRAVAR_BARRA_STATUS)) {
                    sendRequisitionLauncher(Launcher.UNLOCK_STATUS_BAR);
                } else if (requisition.equals(Launcher.UNLOCK_FULL_SCREEN) || requisition.equals(Launcher.DESTRAVAR_TELA_INTEIRA)) {
                    // Clearing this ends a running task's loops at their next check; nothing else
                    // stops the task.
                    lockedScreen = false;
                    sendRequisitionLauncher(Launcher.UNLOCK_FULL_SCREEN);
                } else if (requisition.equals(INIT_LOCK)) {
                    initLock();
                } else if (requisition.equals(LOCK_APP_PELVIFEN)) {
                    lockAppPelvifen();
                } else if (requisition.equals(UNLOCK_APP_PELVIFEN)) {
                    unlockAppPelvifen();
                }
            }
        }
    };

    private final BroadcastReceiver verifyPelvifenOnTop = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG_LOGIC, "entrou broadcast verificaPelvifenOnTop");
            // Both must hold, the app lock from lockAppPelvifen and an installed target; otherwise
            // the broadcast only logs.
            if (appLocked && appPelvifenInstalled) {
                // At most one task runs; a broadcast arriving while one is RUNNING is dropped.
                if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
                    Log.d(TAG_LOGIC, "criou nova task");
                    task = new GenericTask();
                    task.setDo(new GenericTask.Do() {
                        @Override
                        public void onDo() {
                            Log.d(TAG_LOGIC, "entrou onDo task");
                            long timeStart = System.currentTimeMillis();
                            // espera ativa de ate 1,5 s enquanto a tela estiver travada
                            while (System.currentTimeMillis() - timeStart < 1500L && lockedScreen) {
                                // NAO APAGAR ESTE WHILE
                            }
                            // The outer loop stops once the lock is lifted or the screen is found
                            // off; after that only a new verify broadcast starts it again.
                            boolean isScreenActive = true;
                            while (lockedScreen && isScreenActive) {
                                Log.d(TAG_LOGIC, "inicio while task");

                                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                // isInteractive is used from API 21, older releases fall back to
                                // isScreenOn.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    isScreenActive = powerManager.isInteractive();
                                } else {
                                    isScreenActive = powerManager.isScreenOn();
                                }
                                Log.d(TAG_LOGIC, "ScreenActive: " + isScreenActive);

                                // Utils.canOpenPelvifen allows one launch per 10 s; when it
                                // refuses, the loop repeats at once without the 1.5 s wait.
                                if (isScreenActive && Utils.canOpenPelvifen()) {
                                    // abre o app pelvifen
                                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(PACKAGE_APP_PELVIFEN);
                                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    startActivity(LaunchIntent);
                                    Log.d(TAG_LOGIC, "mandou abrir o pelvifen");

                                    // nova espera ativa de ate 1,5 s depois de abrir o pelvifen
                                    long timeStartOnDo = System.currentTimeMillis();
                                    while ((System.currentTimeMillis() - timeStartOnDo) < 1500 && lockedScreen) {
                                        // NAO APAGAR ESTE WHILE
                                    }
                                }

                                Log.d(TAG_LOGIC, "final while task");
                            }
                            Log.d(TAG_LOGIC, "saiu onDo task");
                        }
                    });
                    task.execute();
                }
            }
            Log.d(TAG_LOGIC, "fim do broadcast verificaPelvifenOnTop");
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        appLocked = false;
        appPelvifenInstalled = false;
        lockedScreen = false;
        serviceInitiated = false;

        // Both action names go to the same receiver so either spelling of the broadcast is
        // handled; senders must hold PERMISSION_REQUISITION for all three registrations.
        registerReceiver(receiveRequisition, new IntentFilter(SEND_REQUISITION_SERVICE), PERMISSION_REQUISITION, null);
        registerReceiver(receiveRequisition, new IntentFilter(ENVIAR_REQUISICAO_SERVICO), PERMISSION_REQUISITION, null);
        registerReceiver(verifyPelvifenOnTop, new IntentFilter(VERIFY_PELVIFEN_ON_TOP), PERMISSION_REQUISITION, null);

        super.onCreate();

        // From API 26 a service started with startForegroundService must call startForeground;
        // this posts a low-importance notification with id 1 on a channel whose id is TAG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            startForeground(1, new Notification.Builder(this, TAG).setSmallIcon(R.drawable.ic_lock).build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Locks the app, which cancels notifications, and sends the verify broadcast; since
        // lockedScreen is still false here, the task it starts ends at once until a full-screen
        // lock arrives.
        if (!serviceInitiated) {
            verifyPelvifenInstalled();
            lockAppPelvifen();
            sendRequisitionVerifyPelvifenOnTop();
            serviceInitiated = true;
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Unregistered before the restart below, whose new instance registers them again in
        // onCreate.
        unregisterReceiver(receiveRequisition);
        unregisterReceiver(verifyPelvifenOnTop);

        Intent serviceIntent = new Intent(getApplicationContext(), LockService.class);
        // On API 26+ the restart goes through startForegroundService, matching the startForeground
        // call in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(serviceIntent);
        } else {
            getApplicationContext().startService(serviceIntent);
        }
    }

    private void verifyPelvifenInstalled() {
        PackageManager packageManager = getPackageManager();
        try {
            // Only the lookup's success matters; NameNotFoundException marks the package absent.
            packageManager.getPackageInfo(PACKAGE_APP_PELVIFEN, PackageManager.GET_ACTIVITIES);
            appPelvifenInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appPelvifenInstalled = false;
        }
    }

    private void sendRequisitionLauncher(String requisition) {
        Intent intent = new Intent(Launcher.SEND_REQUISITION);
        intent.putExtra(Launcher.REQUISITION, requisition);
        sendBroadcast(intent);
    }

    private void sendRequisitionVerifyPelvifenOnTop() {
        Intent intent = new Intent(VERIFY_PELVIFEN_ON_TOP);
        intent.putExtra(CLASS, "onStartCommand");
        sendBroadcast(intent);
    }

    private void initLock() {
        Log.d(TAG, "initLock");

        try {
            // Launches this app's own launcher activity.
            Intent LaunchIntent = this.getPackageManager().getLaunchIntentForPackage(LockService.PACKAGE_APP_LOCK);
            startActivity(LaunchIntent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void lockAppPelvifen() {
        Log.d(TAG, "lockAppPelvifen");

        // Cancels every notification this app has posted, then sets the flag the verify receiver
        // checks.
        NotificationUtil.cancelAll(getApplicationContext());
        appLocked = true;
    }

    private void unlockAppPelvifen() {
        Log.d(TAG, "unlockAppPelvifen");

        appLocked = false;
    }
}
