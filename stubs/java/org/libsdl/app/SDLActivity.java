/*
 * Stand-in for SDL's Java layer, which SDL ships as source to copy into an app. It keeps only what
 * this app calls or overrides: it loads the native library in onCreate as SDL does, and starts the
 * native main when the activity first resumes, as SDL does once its surface exists.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    private boolean mainStarted;

    public static native void nativeSetupJNI();

    public static native void nativeRunMain();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("main");
        nativeSetupJNI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mainStarted) {
            mainStarted = true;
            nativeRunMain();
        }
    }
}
