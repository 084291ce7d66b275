/*
 * Downloads one file, named by the starting intent, from a fixed base address through the system
 * DownloadManager, then broadcasts INSTALL_APP and stops. onCreate registers a receiver for
 * download-complete events. The first start command that carries an intent calls startDownload,
 * which stores the id returned by enqueue. When a completion event carries that same id, the
 * receiver clears the flag, sends INSTALL_APP and stops the service. If building or enqueueing the
 * request throws, the same broadcast is sent and the service stops at once.
 */
package com.pelvifen.goomerlauncher;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

public class DownloadService extends Service {

    private static String TAG = "DownloadService";
    private DownloadManager manager;
    private boolean downloading;
    private long downloadReference;
    /**
     * Set by the first start command that has an intent, so later start commands to this instance
     * never enqueue a second download.
     */
    private boolean controlOpenService;
    public static final String URI = "https://download.launcher-vendor.example/";
    public static final String FILE_NAME = "fileName";
    public static final String INSTALL_APP = "downgradeinstallApp";

    private BroadcastReceiver downloadConcluded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "downloadConcluded");
            // The extra falls back to -1 when absent. downloadReference is 0 before any enqueue,
            // so neither that case nor downloads from other apps match.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadReference == referenceId) {
                downloading = false;
                mandaBroadcastInstallApp();
                stopSelf();
            }
        }
    };


    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        downloading = false;
        controlOpenService = false;
        // Registered here and unregistered in onDestroy; both calls must stay paired in these two
        // callbacks.
        registerReceiver(downloadConcluded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A null intent is skipped without setting the flag, so a later start command with an
        // intent can still begin the download.
        if(!controlOpenService && intent != null){
            controlOpenService = true;
            startDownload(intent.getStringExtra(FILE_NAME), "Downloading!");
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        unregisterReceiver(downloadConcluded);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void mandaBroadcastInstallApp() {
        Log.d(TAG, "mandaBroadcastInstallApp");
        Intent intent = new Intent(INSTALL_APP);
        sendBroadcast(intent);
    }

    private void startDownload(String fileName, String nameInterface) {
        Log.d(TAG, "downloadFile: " + fileName);
        try{
            if (!downloading) {
                manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                // The name is appended to the base, so for example "app.apk" becomes the base
                // address followed by "app.apk".
                Uri uri = Uri.parse(URI + fileName);
                DownloadManager.Request request = new DownloadManager.Request(uri);

                // Limited to Wi-Fi with roaming off, and saved under this app's external Downloads
                // directory with the same file name.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setTitle(nameInterface);
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
                downloadReference = manager.enqueue(request);

                downloading = true;
                Log.d(TAG, "esta fazendo o download: "+fileName);
            }
        } catch (Exception e) {
            // A failure still sends INSTALL_APP, so listeners hear from the service even when no
            // download was queued.
            e.printStackTrace();
            mandaBroadcastInstallApp();
            stopSelf();
        }
    }

}
