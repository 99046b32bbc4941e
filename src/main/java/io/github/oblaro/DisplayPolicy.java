/*
 * Applies window settings to the activity: a sensor-driven landscape lock, immersive fullscreen
 * with hidden system bars that also covers the cutout area, and a preferred display mode with the
 * highest refresh rate. applyImmersiveFullscreen can be called repeatedly: most steps check
 * current state first, and the one-time parts (decor fitting, insets listener) are gated by
 * boolean fields. The insets listener reschedules it when the navigation bar reappears, limited by
 * an attempt counter. requestHighRefreshRate caches the chosen mode per display and returns early
 * while the window still requests it.
 */
package io.github.oblaro;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Owns the display/window policy part of the Android shell: orientation,
 * immersive fullscreen and refresh rate.
 */
final class DisplayPolicy {
    private static final String TAG = "HM64SDLActivity";
    /**
     * Limit on automatic re-hides while the navigation bar keeps reappearing; the counter resets
     * once the bars are hidden or via resetImmersiveRehideAttempts.
     */
    private static final int IMMERSIVE_REHIDE_MAX_ATTEMPTS = 3;

    private final HM64SDLActivity activity;
    /**
     * One shared runnable instance so removeCallbacks can cancel a pending re-hide.
     */
    private final Runnable immersiveRehideRunnable = this::applyImmersiveFullscreen;

    private int immersiveRehideAttempts;
    private boolean decorFitsSystemWindowsApplied;
    private boolean immersiveInsetsListenerInstalled;
    /**
     * -1 so the first call finds no cached match.
     */
    private int cachedModeDisplayId = -1;
    private float cachedModeRefreshRate;
    private int cachedModeId;

    DisplayPolicy(HM64SDLActivity activity) {
        this.activity = activity;
    }

    void resetImmersiveRehideAttempts() {
        // Restores the full budget of re-hides for the next time the navigation bar shows.
        immersiveRehideAttempts = 0;
    }

    void lockLandscape() {
        // Landscape only, in either direction following the sensor.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    void applyImmersiveFullscreen() {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        if (decor == null) {
            return;
        }
        // Adds the flag only when missing, avoiding a window update on repeat calls.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Re-read after addFlags so the copy written back below includes the fullscreen flag.
        WindowManager.LayoutParams attrs = window.getAttributes();
        int desiredCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        if (attrs.layoutInDisplayCutoutMode != desiredCutoutMode) {
            attrs.layoutInDisplayCutoutMode = desiredCutoutMode;
            window.setAttributes(attrs);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // setDecorFitsSystemWindows(false) is applied once per instance.
            if (!decorFitsSystemWindowsApplied) {
                decorFitsSystemWindowsApplied = true;
                window.setDecorFitsSystemWindows(false);
            }

            WindowInsetsController wic = decor.getWindowInsetsController();
            if (wic != null) {
                wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }

        if (!immersiveInsetsListenerInstalled) {
            immersiveInsetsListenerInstalled = true;
            // Posts a second pass to run after the current call returns, once the view processes
            // its queue.
            decor.post(this::applyImmersiveFullscreen);
            // Re-hide the navigation bar a limited number of times after it
            // becomes visible.
            decor.setOnApplyWindowInsetsListener((v, insets) -> {
                // Before R the listener only passes insets through; the sticky legacy flags below
                // handle re-hiding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (insets.isVisible(WindowInsets.Type.navigationBars())) {
                        // Cancels any pending re-hide first so repeated insets changes leave at
                        // most one scheduled.
                        v.removeCallbacks(immersiveRehideRunnable);
                        if (immersiveRehideAttempts < IMMERSIVE_REHIDE_MAX_ATTEMPTS) {
                            immersiveRehideAttempts += 1;
                            // E.g. the bar shows four times without being hidden in between: the
                            // first three schedule a re-hide 1.5 s later, the fourth schedules
                            // nothing.
                            v.postDelayed(immersiveRehideRunnable, 1500);
                        }
                    } else {
                        immersiveRehideAttempts = 0;
                        v.removeCallbacks(immersiveRehideRunnable);
                    }
                }
                // Delegates so the view's default insets handling still runs.
                return v.onApplyWindowInsets(insets);
            });
        }

        // Legacy flags are set on every call at every SDK level, alongside the controller used on
        // R and later.
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    void requestHighRefreshRate() {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display == null) {
            return;
        }
        int displayId = display.getDisplayId();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // A cache hit needs the same display, a previously found mode, the window still requesting
        // it and the display within 0.5 Hz; e.g. cached 120 Hz and the display reports 119.8 →
        // skip, reports 60 → rescan.
        boolean cacheValid = displayId == cachedModeDisplayId
            && cachedModeId != 0
            && attrs.preferredDisplayModeId == cachedModeId
            && attrs.preferredRefreshRate == cachedModeRefreshRate
            && display.getRefreshRate() >= cachedModeRefreshRate - 0.5f;
        if (cacheValid) {
            return;
        }

        float bestRefresh = 0f;
        int bestModeId = 0;
        // Strict comparison keeps the first mode listed at the top rate when several share it.
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getRefreshRate() > bestRefresh) {
                bestRefresh = mode.getRefreshRate();
                bestModeId = mode.getModeId();
            }
        }
        // No usable mode: nothing is requested and the cache stays unchanged.
        if (bestRefresh <= 0f) {
            return;
        }

        cachedModeDisplayId = displayId;
        cachedModeRefreshRate = bestRefresh;
        cachedModeId = bestModeId;

        boolean modeIdAvailable = bestModeId != 0;
        // Skips setAttributes when the window already asks for these values.
        boolean alreadySet = attrs.preferredRefreshRate == bestRefresh &&
            (!modeIdAvailable || attrs.preferredDisplayModeId == bestModeId);
        if (alreadySet) {
            return;
        }

        attrs.preferredRefreshRate = bestRefresh;
        if (modeIdAvailable) {
            attrs.preferredDisplayModeId = bestModeId;
        }
        window.setAttributes(attrs);
        Log.i(TAG, "Requested display refresh rate " + bestRefresh + " Hz modeId=" + bestModeId);
        DeviceLog.append("Requested display refresh rate " + bestRefresh + " Hz modeId=" + bestModeId);
    }
}
