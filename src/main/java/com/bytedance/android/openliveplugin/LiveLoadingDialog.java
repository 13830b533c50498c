/*
 * Shows one shared, small, transparent loading dialog whose cancel button asks LiveOuterSdk to
 * cancel live initialization. The show method builds the dialog on first use from the given
 * activity and ties its lifetime to that activity through a lifecycle callback, while later calls
 * only show it again. The dismiss method hides it if visible, and the static field is the state
 * shared by both methods and the callback.
 */
package com.bytedance.android.openliveplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.ylm.jimusenlin.g458461d0058c4482aaf7571f7f883676.R;

public class LiveLoadingDialog {
    /**
     * Created with an activity and reused by later calls until that activity is destroyed; then it
     * is closed and cleared, and the next call creates it with its own activity.
     */
    public static Dialog loadingDialog;

    /**
     * Returns true only when a visible dialog was hidden, and false when none exists or it is
     * already hidden.
     */
    public static boolean dismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            return true;
        }
        return false;
    }

    public static void show(Activity activity) {
        // A null activity is ignored and leaves the dialog as it was.
        if (activity == null) {
            return;
        }
        if (loadingDialog == null) {
            float density = activity.getResources().getDisplayMetrics().density;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);

            View view = activity.getLayoutInflater().inflate(R.layout.live_init_progress_dialog, null);
            view.findViewById(R.id.live_progress_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveOuterSdk.cancelLiveInit();
                }
            });
            builder.setView(view);

            loadingDialog = builder.create();
            final Application application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityDestroyed(Activity destroyed) {
                    // Only the activity that built the dialog clears it, and the callback then
                    // unregisters itself so it runs once.
                    if (destroyed == activity) {
                        dismiss();
                        loadingDialog = null;
                        application.unregisterActivityLifecycleCallbacks(this);
                    }
                }

                @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
            });
            if (loadingDialog.getWindow() == null) {
                return;
            }
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.getWindow().setDimAmount(0);
            loadingDialog.show();
            // The size is set after show and converts 92 by 80 dp to pixels, so a density of 2.0
            // gives 184 by 160.
            loadingDialog.getWindow().setLayout(Math.round(density * 92), Math.round(density * 80));
        } else {
            // Reuse path: the dialog built earlier is shown again instead of rebuilt.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }
}
