// Plain stand-in for Facebook sign-in and posting (cloud.FbMgr): no sign-in service here, so nobody is
// ever signed in, signing in fails and every post/share answers onShared(false, reason).
package com.sytetra.android.BeMakeup.cloud;

import android.app.Activity;
import android.content.Intent;

public class FbMgr {
    private static Activity context;
    private static AuthListener authListener;

    public interface AuthListener {
        void onSignedIn(String name);

        void onSignInFailed(String reason);

        void onShared(boolean success, String message);
    }

    public static void setContext(Activity activity) {
        context = activity;
    }

    public static void setAuthListener(AuthListener listener) {
        authListener = listener;
    }

    public static boolean isSignedIn() {
        return false;
    }

    public static void signIn() {
        if (authListener != null) authListener.onSignInFailed("Facebook sign-in is not available");
    }

    public static void postPhotoToWall(String path, String caption) {
        if (authListener != null) authListener.onShared(false, "Facebook sharing is not available");
    }

    public static void shareOnWall(String message, String link) {
        if (authListener != null) authListener.onShared(false, "Facebook sharing is not available");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
