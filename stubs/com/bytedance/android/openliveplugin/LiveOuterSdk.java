// Stand-in for the ByteDance live SDK's LiveOuterSdk (the SDK is not served): no live start is ever pending here.
package com.bytedance.android.openliveplugin;

public final class LiveOuterSdk {
    /** Cancels the live start: closes the loading dialog. */
    public static void cancelLiveInit() {
        LiveLoadingDialog.dismiss();
    }
}
