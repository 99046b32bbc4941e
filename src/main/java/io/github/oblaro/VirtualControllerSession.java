package io.github.oblaro;

import android.util.Log;

/**
 * Owns the virtual gamepad session that backs the on-screen touch controls: attaching and
 * detaching the touch controller, and re-attaching with a bounded retry when the controller
 * fails to attach early in an SDL session. The owning activity reaches SDL through the
 * attach/detach bridge and schedules retries on the main handler.
 */
final class VirtualControllerSession {
    private static final String TAG = "HM64SDLActivity";
    private static final long TOUCH_CONTROLLER_ATTACH_RETRY_DELAY_MS = 250;
    private static final int TOUCH_CONTROLLER_ATTACH_RETRY_LIMIT = 20;

    private final HM64SDLActivity activity;
    /**
     * A single Runnable instance is kept so removeCallbacks matches the posted retry.
     */
    private final Runnable touchControllerAttachRetry = this::retryTouchControllerAttach;
    private boolean touchControllerAttached;
    private int touchControllerAttachRetries;

    VirtualControllerSession(HM64SDLActivity activity) {
        this.activity = activity;
    }

    void attachTouchController() {
        this.touchControllerAttached = this.activity.attachController();
        // Failure schedules a timed retry. Each later touch also tries to attach directly, even
        // after the retry limit is used up.
        if (!this.touchControllerAttached) {
            Log.w(TAG, "Touch controller attach failed; controls will retry on first touch");
            DeviceLog.append("Touch controller attach failed; controls will retry");
            scheduleTouchControllerAttachRetry();
            return;
        }
        // Success resets the retry budget and drops any pending retry.
        this.touchControllerAttachRetries = 0;
        this.activity.mainHandler.removeCallbacks(this.touchControllerAttachRetry);
    }

    /** Called from touch-button handlers so the controller attaches even if the early attach failed. */
    void ensureTouchControllerAttached() {
        if (!this.touchControllerAttached) {
            attachTouchController();
        }
    }

    /** Re-arms a pending attach retry when the activity resumes while no controller is attached. */
    void onResume() {
        // The retry counter is not reset here, so once the limit is used up, resuming schedules
        // nothing.
        if (!this.touchControllerAttached) {
            scheduleTouchControllerAttachRetry();
        }
    }

    void cancelPendingAttachRetries() {
        this.activity.mainHandler.removeCallbacks(this.touchControllerAttachRetry);
    }

    void detachTouchController() {
        if (!this.touchControllerAttached) {
            return;
        }
        this.activity.detachController();
        this.touchControllerAttached = false;
    }

    private void scheduleTouchControllerAttachRetry() {
        // Removing first keeps at most one retry pending.
        this.activity.mainHandler.removeCallbacks(this.touchControllerAttachRetry);
        // 20 retries at 250 ms allow about 5 s of timed attempts until a success resets the count.
        if (this.touchControllerAttached || this.touchControllerAttachRetries >= TOUCH_CONTROLLER_ATTACH_RETRY_LIMIT) {
            return;
        }
        this.activity.mainHandler.postDelayed(this.touchControllerAttachRetry, TOUCH_CONTROLLER_ATTACH_RETRY_DELAY_MS);
    }

    private void retryTouchControllerAttach() {
        if (this.touchControllerAttached) {
            return;
        }
        this.touchControllerAttachRetries += 1;
        this.touchControllerAttached = this.activity.attachController();
        if (this.touchControllerAttached) {
            this.touchControllerAttachRetries = 0;
        } else {
            scheduleTouchControllerAttachRetry();
        }
    }
}
