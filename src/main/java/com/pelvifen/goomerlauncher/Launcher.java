/*
 * Home-screen activity that keeps LockService running, opens the Pelvifen login screen when it is
 * the default home app, and otherwise starts the home chooser. It listens for SEND_REQUISITION
 * broadcasts, limited by LockService's permission. Their "requisition" extra, in English or
 * Portuguese, adds or removes one of two transparent overlays: a full-screen one or a status-bar
 * strip. Adding an overlay first checks draw-over-apps permission, opens the settings screen if it
 * is missing, and onActivityResult finishes the job once permission is granted. Touches on the
 * activity and on the full-screen overlay broadcast VERIFY_PELVIFEN_ON_TOP, and onDestroy removes
 * both overlays and sends INIT_LOCK.
 */
package com.pelvifen.goomerlauncher;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class Launcher extends FragmentActivity{

    private String TAG = "LauncherDev";
    /**
     * Set by the first requisition received, so clickHomeButton runs only once per activity
     * instance.
     */
    boolean buttonHomePressed = false;
    /**
     * Request codes for settings screens. onActivityResult acts only on
     * PERMISSION_LOCK_FULL_SCREEN and PERMISSION_LOCK_STATUS_BAR, so a result for
     * CAN_DRAW_OVER_LAYS adds no overlay.
     */
    private static int PERMISSION_LOCK_FULL_SCREEN = 2;
    private static int PERMISSION_LOCK_STATUS_BAR = 1;
    private static int CAN_DRAW_OVER_LAYS = 5;
    private static int CAN_WRITE = 6;
    private static int DATETIME_AUTOMATIC= 7;
    /**
     * Each is non-null only while its overlay is attached. The create methods add only when the
     * field is null, and the remove methods reset it, so at most one of each exists.
     */
    private CustomViewGroup viewFullScreen;
    private CustomViewGroup viewStatusBar;


    /**
     * Each lock and unlock request has an English and a Portuguese name, and receiveRequisition
     * treats the two names alike.
     */
    public static String SEND_REQUISITION = "sendRequisition";
    public static String LOCK_FULL_SCREEN = "lockFullScreen";
    public static String UNLOCK_FULL_SCREEN = "unlockFullScreen";
    public static String LOCK_STATUS_BAR = "lockStatusBar";
    public static String UNLOCK_STATUS_BAR = "unlockStatusBar";
    public static String TRAVAR_TELA_INTEIRA = "travarTelaInteira";
    public static String DESTRAVAR_TELA_INTEIRA = "destravarTelaInteira";
    public static String TRAVAR_BARRA_STATUS = "travarBarraStatus";
    public static String DESTRAVAR_BARRA_STATUS = "destravarBarraStatus";
    public static String ENVIAR_REQUISICAO = "enviarRequisicao";
    public static String REQUISICAO = "requisicao";
    public static String REQUISITION = "requisition";


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus while the status-bar strip is attached sends ACTION_CLOSE_SYSTEM_DIALOGS,
        // asking the system to close open panels and dialogs.
        if(viewStatusBar != null && !hasFocus) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Log.d(TAG, "tocou na tela");
        // Sent before normal dispatch, so the activity still handles every touch after asking the
        // service to check what is on top.
        sendRequisitionVerifyPelvifenOnTop();


        return super.dispatchTouchEvent(ev);
    }

    /**
     * The empty body swallows the back key, so it never finishes this activity.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "oncreate launcher");
        setContentView(R.layout.activity_launcher);

        hideSystemUI();

        viewFullScreen = null;
        viewStatusBar = null;

        // Only senders holding LockService.PERMISSION_REQUISITION reach this receiver. It is
        // unregistered in onDestroy.
        registerReceiver(receiveRequisition, new IntentFilter(SEND_REQUISITION), LockService.PERMISSION_REQUISITION, null);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it and adding it again would duplicate it.
        if (savedInstanceState == null) {
            Log.d(TAG, "savedInstance igual a null");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Runs on every return to the foreground, so the service start and home-app check repeat
        // each time.
        managePelvifenApp();
        hideSystemUI();

        Log.d(TAG, "fim onResume");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored. The overlay is added only if the permission check now
        // passes.
        if (requestCode == PERMISSION_LOCK_FULL_SCREEN && Settings.canDrawOverlays(this)) {
            createViewLockFullScreen();
        } else if (requestCode == PERMISSION_LOCK_STATUS_BAR && Settings.canDrawOverlays(this)) {
            createViewLockStatusBar();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Both overlays are held only in this activity's fields, so they are removed here while a
        // reference still exists.
        unregisterReceiver(receiveRequisition);
        removeViewLockFullScreen();
        removeViewLockStatusBar();
        sendRequisitionServiceLock(LockService.INIT_LOCK);
        super.onDestroy();

    }

    /**
     * Inicia o servico e, se este app for o launcher padrao, abre o Pelvifen.
     * Caso contrario, pede para escolher o launcher padrao.
     */
    private void managePelvifenApp() {
        initService();

        // When this package is the resolved home app, login opens only if Pelvifen is installed
        // and Utils.canOpenPelvifen returns true. Otherwise the home intent lets the user pick a
        // default.
        if (isHomeApp()) {

            initService();

            if (verifyIfPelvifenIsInstalled()) {

                if (Utils.canOpenPelvifen()) {
                    openPelvifen();
                }

            }


        } else {
            lockAsDefault();
        }

    }

    private void initService() {
        // From API 23 the service starts only once overlay permission is granted. Until then the
        // settings screen opens, and the next onResume tries again. From API 26
        // startForegroundService is used, which requires the service to call startForeground soon
        // after it starts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(myIntent, CAN_DRAW_OVER_LAYS);
                }

            } else {
                Intent intent = new Intent(this, LockService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        } else {
            // Below API 23 there is no runtime overlay check, so the service is started directly.
            startService(new Intent(this, LockService.class));
            Log.d(TAG, "iniciou o servico");
        }


    }

    private void openPelvifen() {
        Log.d(TAG, "Open Pelvifen");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Explicit component built from LockService's package name and a fixed login activity. The
        // caller checks that the package is installed first, because startActivity throws if the
        // target is missing.
        intent.setComponent(new ComponentName(LockService.PACKAGE_APP_PELVIFEN, "com.pelvifen.features.login.LoginActivity"));
        startActivity(intent);




    }

    private void lockAsDefault() {
        Intent push = new Intent(Intent.ACTION_MAIN);
        push.addCategory(Intent.CATEGORY_HOME);
        push.addCategory(Intent.CATEGORY_DEFAULT);
        push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(push);


    }

    private boolean verifyIfPelvifenIsInstalled() {
        PackageManager pm = getPackageManager();
        boolean appInstalled;
        try {

            // getPackageInfo signals a missing package only by throwing NameNotFoundException,
            // which this method turns into false.
            pm.getPackageInfo(LockService.PACKAGE_APP_PELVIFEN, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }

        return appInstalled;
    }

    public void hideSystemUI() {
        // Hides the status and navigation bars. With no immersive flag they come back after user
        // interaction, so this is reapplied in onResume and before each overlay is added.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        );

        // Lets the activity window show over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Sends the request to LockService, tagged with this class name so the receiver can tell who
     * sent it.
     */
    public void sendRequisitionServiceLock(String requisition) {
        Intent intent = new Intent(LockService.SEND_REQUISITION_SERVICE);
        intent.putExtra(Launcher.REQUISITION, requisition);
        intent.putExtra(LockService.CLASS, getClass().getName());
        sendBroadcast(intent);
    }


    private BroadcastReceiver receiveRequisition = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(!buttonHomePressed){
            clickHomeButton();
            buttonHomePressed = true;
        }

        String requisition = null;
        // If reading the extra fails, requisition stays null and no branch runs.
        try{
            requisition = intent.getStringExtra(Launcher.REQUISITION);
            Log.d(TAG, "receiveRequisition: " + requisition);
        } catch(Exception e){
            e.printStackTrace();
        }

        if(requisition != null) {
            // Maps each request name pair to an action. For example "travarBarraStatus" goes
            // through the permission check and then adds the status-bar strip.
            if (requisition.equals(LOCK_STATUS_BAR) || requisition.equals(TRAVAR_BARRA_STATUS)) {
                permissionLockStatusBar();

            } else if (requisition.equals(LOCK_FULL_SCREEN) || requisition.equals(TRAVAR_TELA_INTEIRA)) {
                permissionLockFullScreen();

            } else if (requisition.equals(UNLOCK_STATUS_BAR) || requisition.equals(DESTRAVAR_BARRA_STATUS)){ //Destravar barra de status
                removeViewLockStatusBar();

            } else if (requisition.equals(UNLOCK_FULL_SCREEN) || requisition.equals(DESTRAVAR_TELA_INTEIRA)) {
                removeViewLockFullScreen();

            }
        }
    }
};

    /**
     * Transparent overlay that places no children and consumes every touch. Only the "fullScreen"
     * tag also asks the service to check what is on top; any other tag just swallows the touch.
     */
    public static class CustomViewGroup extends ViewGroup {
        private Context context;
        private String screen;

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        public CustomViewGroup(Context context, String screen) {
            super(context);
            this.context = context;
            this.screen = screen;
        }

        @Override
        public boolean onInterceptTouchEvent(final MotionEvent ev) {
            Log.d("Launcher", "toque bloqueado!!!!!!!!!!!!!!!!!!");

            // The literal must match the tag passed in createViewLockFullScreen.
            if(screen.equals("fullScreen")) {
                Intent intent = new Intent(LockService.VERIFY_PELVIFEN_ON_TOP);
                intent.putExtra("class", "onIntercepted customView");
                context.sendBroadcast(intent);
                Log.d("Launcher", "mandou broadcast verificagoomerOnTop");
            }

            return true;
        }
    }

    public void createViewLockFullScreen() {
        try {
            hideSystemUI();
            if(viewFullScreen == null) {
                WindowManager manager = ((WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));

                // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
                // TYPE_SYSTEM_ERROR.
                int LAYOUT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

                WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
                localLayoutParams.type = LAYOUT_FLAG;
                localLayoutParams.gravity = Gravity.TOP;
                // NOT_FOCUSABLE leaves key input with the windows beneath. Because the size is
                // MATCH_PARENT, every touch still lands inside the overlay and is intercepted.
                localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;


                localLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                localLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                // A transparent format keeps the overlay invisible while it blocks touches.
                localLayoutParams.format = PixelFormat.TRANSPARENT;


                // Built with the application context, so the view's context does not depend on
                // this activity.
                viewFullScreen = new CustomViewGroup(getApplicationContext(), "fullScreen");

                manager.addView(viewFullScreen, localLayoutParams);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    public void createViewLockStatusBar() {
        Log.d(TAG, "createViewLockStatusBar");
        try {

            hideSystemUI();

            if(viewStatusBar == null) {

                WindowManager manager = ((WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));

                int LAYOUT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

                WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
                localLayoutParams.type = LAYOUT_FLAG;
                localLayoutParams.gravity = Gravity.TOP;
                localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;


                localLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;


                // 25 scaled pixels. For example, a scaledDensity of 2.0 gives a 50 px strip, and
                // scaledDensity includes the font scale, so a larger font setting makes the strip
                // taller.
                localLayoutParams.height = (int) (25 * getResources().getDisplayMetrics().scaledDensity);

                localLayoutParams.format = PixelFormat.TRANSPARENT;


                // The "barraStatus" tag is not "fullScreen", so touches on the strip are swallowed
                // without any broadcast.
                viewStatusBar = new CustomViewGroup(getApplicationContext(), "barraStatus");

                manager.addView(viewStatusBar, localLayoutParams);
            } else {
                Log.d(TAG, "view igual a null");
            }

        } catch (Exception e) {e.printStackTrace();}
    }

    public void removeViewLockFullScreen() {
        Log.d(TAG, "removeViewLockFullScreen");
        if(viewFullScreen != null){
            try {
                ((WindowManager)this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(viewFullScreen);
                viewFullScreen=null;
                Log.d(TAG, "removeu viewFullScreen");
            } catch (Exception e) {e.printStackTrace();}

        } else {
            Log.d(TAG, "view igual a null");
        }
    }


    public void removeViewLockStatusBar() {
        Log.d(TAG, "removeViewLockStatusBar");
        if(viewStatusBar != null){
            try {
                ((WindowManager)this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(viewStatusBar);
                viewStatusBar=null;
                Log.d(TAG, "removeu viewBarraStatus");
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    public void permissionLockFullScreen() {
        Log.d(TAG, "permissionLockFullScreen");

        // On API 23 and later without permission, settings opens with this request code and
        // onActivityResult adds the overlay. Otherwise it is added at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, PERMISSION_LOCK_FULL_SCREEN);
            } else {
                createViewLockFullScreen();
            }
        } else {
            createViewLockFullScreen();
        }
    }

    public void permissionLockStatusBar() {
        Log.d(TAG, "permissionLockStatusBar");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, PERMISSION_LOCK_STATUS_BAR);
            } else {
                createViewLockStatusBar();
            }
        } else {
            createViewLockStatusBar();
        }
    }

    boolean isHomeApp() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // With CATEGORY_HOME and no default set, this resolves to the system chooser, whose
        // package differs from ours, so the result is false.
        final ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
        final boolean isHome;
        if (res.activityInfo == null) {
            isHome = false;
        } else {
            isHome = getPackageName().equals(res.activityInfo.packageName);
        }


        return isHome;
    }

    public void clickHomeButton(){
        Intent push = new Intent(Intent.ACTION_MAIN);
        push.addCategory(Intent.CATEGORY_HOME);
        push.addCategory(Intent.CATEGORY_DEFAULT);
        push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(push);
    }

    private boolean isLockServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches LockService by class name across the running-service list returned by
        // ActivityManager.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LockService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void sendRequisitionVerifyPelvifenOnTop() {
        Intent intent = new Intent(LockService.VERIFY_PELVIFEN_ON_TOP);
        // The "class" extra labels this broadcast as coming from a touch on the activity.
        intent.putExtra("class", "onStartCommand");
        sendBroadcast(intent);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Fragments need a public no-argument constructor so the system can recreate them.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_launcher, container, false);



            return rootView;
        }
    }
}
