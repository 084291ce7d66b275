/*
 * Shows and hides a zero-sized, non-cancelable dialog of system-error window type that consumes
 * every touch it receives. lock creates and shows an OverlayDialog only when none is held, and
 * unlock dismisses it and drops the reference, so repeated calls to either do nothing.
 * customViewGroup is a separate view group that lays out nothing and intercepts every touch.
 */
package com.pelvifen.goomerlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class HomeKeyLock {

    private Activity activity;
    private OverlayDialog mOverlayDialog;

    public HomeKeyLock(Activity activity) {
        this.activity = activity;
    }

    public void lock() {
        if (mOverlayDialog == null) {
            mOverlayDialog = new OverlayDialog(activity);
            mOverlayDialog.show();
            Log.d("LauncherDev", "homeKeyLock travou!!!");
        }
    }

    public void unlock() {
        if (mOverlayDialog != null) {
            mOverlayDialog.dismiss();
            mOverlayDialog = null;
            Log.d("LauncherDev", "homeKeyLock destravou!!!");
        }
    }

    /**
     * Both constructors build the same window except that the one-argument form also adds
     * FLAG_DISMISS_KEYGUARD.
     */
    private static class OverlayDialog extends AlertDialog {

        public OverlayDialog(Activity activity, int theme) {
            super(activity, R.style.AppBaseTheme);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params.dimAmount = 0;
            // Zero width and height anchored at the bottom keep the window from covering visible
            // content.
            params.width = 0;
            params.height = 0;
            params.gravity = Gravity.BOTTOM;
            getWindow().setAttributes(params);
            // NOT_TOUCH_MODAL lets touches outside the window reach windows behind it, and
            // SHOW_WHEN_LOCKED keeps the window above the lock screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 0xFFFFFF);


            setOwnerActivity(activity);
            // Non-cancelable, so the back key cannot dismiss it and only unlock removes it.
            setCancelable(false);
        }

        public OverlayDialog(Activity activity) {
            super(activity, R.style.AppBaseTheme);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params.dimAmount = 0;
            params.width = 0;
            params.height = 0;
            params.gravity = Gravity.BOTTOM;
            getWindow().setAttributes(params);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, 0xFFFFFF);


            setOwnerActivity(activity);
            setCancelable(false);
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A transparent, empty container gives the dialog content without drawing anything.
            FrameLayout container = new FrameLayout(getContext());
            container.setBackgroundColor(Color.TRANSPARENT);
            this.setContentView(container);
        }

        /**
         * Returning true marks each touch that reaches the dialog as handled and never passes it
         * on to the content.
         */
        @Override
        public final boolean dispatchTouchEvent(MotionEvent ev) {
            return true;
        }
    }

    public static class customViewGroup extends ViewGroup {

        public customViewGroup(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }


        /**
         * Returning true takes every touch away from child views, and onLayout is empty because
         * nothing is placed.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            Log.v("customViewGroup", "**********Intercepted");
            return true;
        }
    }
}
