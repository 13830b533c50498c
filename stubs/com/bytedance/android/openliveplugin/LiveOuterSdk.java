// Stand-in for the ByteDance live SDK's LiveOuterSdk (the SDK is not served).
package com.bytedance.android.openliveplugin;

public final class LiveOuterSdk {
    /** The live start waiting for the SDK; null when none. */
    public static Runnable pendingLiveStart;

    /** Drops the pending live start and closes the loading dialog. */
    public static void cancelLiveInit() {
        pendingLiveStart = null;
        LiveLoadingDialog.dismiss();
    }
}
