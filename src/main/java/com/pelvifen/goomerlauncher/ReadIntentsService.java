/*
 * Relaunches a target app when another app comes forward while a lock flag is set. The flag is set
 * and queried through the PelvifenLockRequest broadcast. The target's versionCode, read in
 * onCreate and onStartCommand, picks the detection mode: below 74 a timer polls the foreground
 * packages every 2 s, while from 74 on the target reports its own pause and resume through
 * MonitorScreens broadcasts. Both receivers require LockService.PERMISSION_REQUISITION from
 * senders.
 */
package com.pelvifen.goomerlauncher;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ReadIntentsService extends Service {

    private String TAG = "PelvifenLockService";

    /**
     * Set in onStartCommand; the polling helpers use it, so they rely on onStartCommand having run
     * first.
     */
    private ActivityManager am;
    private int ACAO_INICIA_ACT = 1;
    private int ACAO_TERMINA_ACT = 1;
    private int acao;

    /**
     * Written by the request receiver and read from Timer threads; volatile so they see the latest
     * value.
     */
    private volatile boolean locked = false;
    private boolean bringPelvifenToFront = false;
    private Timer timer = null;
    private Timer timerCloseDialogs = null;
    /**
     * versionCode of the target package; it stays 0 when the package is not installed, which
     * selects the polling mode.
     */
    private int verCode = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Create");

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo("com.pelvifen", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pInfo = null;
        }
        // Read again in onStartCommand, so an update of the target can switch the mode on the next
        // start.
        if(pInfo != null)
            verCode = pInfo.versionCode;

        Log.d(TAG, "Version Code: " + verCode);

        IntentFilter filter = new IntentFilter("PelvifenLockRequest");
        registerReceiver(receiver, filter, LockService.PERMISSION_REQUISITION, null);

        IntentFilter filterMonitorScreens;
        filterMonitorScreens = new IntentFilter("MonitorScreens");
        registerReceiver(receiverMonitorScreens, filterMonitorScreens, LockService.PERMISSION_REQUISITION, null);

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private boolean onResume = false, onPause;
        @Override
        public void onReceive(Context context, Intent intent) {

            // A checking request only asks for the state, answered with a PelvifenLockResponse
            // broadcast carrying isLocked.
            boolean checking = intent.getBooleanExtra("checking", false);
            Log.d(TAG, "Recebi o broadcast, checking: "+checking);
            if(checking)
            {
                Log.d(TAG, "Respondendo do pelvifen lock... Locked: "+isLocked());
                Intent sendIntent = new Intent("PelvifenLockResponse");
                sendIntent.putExtra("isLocked", isLocked());
                sendBroadcast(sendIntent);
            }
            else {
                // Defaults to true, so a set request without a locked extra locks.
                boolean l = intent.getBooleanExtra("locked", true);
                Log.d(TAG, "Recebi o broadcast no pelvifen lock para setar Locked: "+l);
                setLocked(l);
            }
        }
    };

    private BroadcastReceiver receiverMonitorScreens = new BroadcastReceiver() {
        private volatile boolean onResume = false, onPause = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // From version 74 the target reports its own pause and resume; below that the polling
            // timer covers detection instead.
            if(verCode >= 74)
            {
                onPause = intent.getBooleanExtra("onpause", false);
                if(onPause)
                {
                    // Each pause clears onResume and starts a new Timer that checks 300 ms later:
                    // a resume arriving in that window stops the relaunch, otherwise the target is
                    // launched again if still locked.
                    onResume = false;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(onResume)
                            {
                                onPause = false;
                                return;
                            }
                            onPause = false;

                            if(locked)
                            {
                                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.pelvifen");
                                startActivity(LaunchIntent);
                            }
                        }
                    }, 300);

                }
                // Checked after the pause branch, so an intent carrying both extras leaves
                // onResume true and the scheduled check does nothing.
                if(intent.getBooleanExtra("onresume", false))
                {
                    onResume = true;
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Entrei no servico");

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo("com.pelvifen", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pInfo = null;
        }
        if(pInfo != null)
            verCode = pInfo.versionCode;

        Log.d(TAG, "Version Code: " + verCode);

        am = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        // The timer is made once per instance; later starts only refresh verCode and am.
        if(timer == null)
        {
            timer = new Timer();
            // First check after 2000 ms, then every 2000 ms; each run does nothing once verCode is
            // 74 or more.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(verCode < 74) {
                        Log.d(TAG, "Entrei no run");
                        String[] activePackages;
                        // Above API 20 the foreground process list is used; API 20 and below read
                        // the top task.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                            Log.d(TAG, "Versao maior que KitKat");
                            activePackages = getActivePackages();
                        } else {
                            Log.d(TAG, "Versao menor ou igual ao KitKat");
                            activePackages = getActivePackagesCompat();
                        }

                        if (activePackages != null) {
                            for (String activePackage : activePackages) {
                                Log.d(TAG, "ActivePackage: " + activePackage);
                                // && binds tighter than ||, so a launch happens when locked and
                                // the package matches none of the listed names and prefixes, or
                                // when locked and it contains either of the last two substrings. A
                                // foreground package outside the list triggers a launch; this
                                // app's own package never does, and each matching package launches
                                // once per run.
                                if (!activePackage.equalsIgnoreCase("com.pelvifen") &&
                                        !activePackage.equalsIgnoreCase("com.pelvifen.goomerlauncher") &&
                                        !activePackage.equalsIgnoreCase("android") &&
                                        !activePackage.contains("com.android") &&
                                        !activePackage.contains("com.nuance.xt9.input") &&
                                        !activePackage.contains("com.lge") &&
                                        !activePackage.contains("com.qualcomm") &&
                                        !activePackage.contains("com.quicinc") &&
                                        !activePackage.contains("com.google.android.gms") &&
                                        isLocked() ||
                                        activePackage.contains("com.android.settings") &&
                                                isLocked() ||
                                        activePackage.contains("com.android.vending") &&
                                                isLocked()
                                ) {
                                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.pelvifen");
                                    startActivity(LaunchIntent);
                                    Log.d(TAG, "Strange app detected");
                                }
                            }
                        }
                    }
                }
            }, 2000, 2000);
        }
        return START_STICKY;
    }

    String[] getActivePackagesCompat() {
        // Only the top task is asked for, and only its package is returned.
        final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        final ComponentName componentName = taskInfo.get(0).topActivity;
        final String[] activePackages = new String[1];
        activePackages[0] = componentName.getPackageName();
        return activePackages;
    }

    String[] getActivePackages() {
        final Set<String> activePackages = new HashSet<String>();
        // Collects the packages of every process at foreground importance; one process may hold
        // several packages, and the set drops duplicates. With no foreground process the array is
        // empty and the timer run does nothing.
        final List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }
        return activePackages.toArray(new String[activePackages.size()]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(receiverMonitorScreens);
        // Only the polling timer is cancelled here.
        if(timer != null)
            timer.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
