package io.github.oblaro;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Manages the secondary {@link Presentation} that shows the companion
 * overlay on an external presentation display. Lifecycle hooks
 * ({@link #setupAuxDisplay}, {@link #onResume}, {@link #onPause}, {@link #onStop},
 * {@link #onWindowFocusGained}, {@link #onDestroy}) are driven by
 * {@link HM64SDLActivity}; surface and touch events are forwarded to native code
 * through HM64SDLActivity.nativeAuxSurfaceChanged / nativeCompanionTouch.
 */
final class AuxPresentationManager {
    private static final String TAG = "HM64SDLActivity";
    private static final String PREF_COMPANION_DISABLED = "companionDisabled";

    private final HM64SDLActivity activity;

    private DisplayManager auxDisplayManager;
    private DisplayManager.DisplayListener auxDisplayListener;
    private Presentation auxPresentation;
    /**
     * Bumped for every new presentation and on every dismiss. A presentation's surface callbacks
     * reach native code only while its own generation equals this value. For example, show gives
     * gen 1 and dismiss bumps it to 2, so a late surfaceDestroyed from gen 1 is ignored.
     */
    private int auxSurfaceGeneration;
    // Last non-primary display we presented on. Used to prefer returning to
    // it over another non-primary display if multiple are present.
    private int lastAuxDisplayId = -1;

    AuxPresentationManager(HM64SDLActivity activity) {
        this.activity = activity;
    }

    /**
     * Without a DisplayManager no listener is registered and pickAuxDisplay always returns null,
     * so no presentation is ever shown.
     */
    void setupAuxDisplay() {
        auxDisplayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (auxDisplayManager == null) {
            return;
        }

        auxDisplayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Log.i(TAG, "aux display added id=" + displayId);
                if (activity.activityResumed) {
                    showAuxPresentation();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Log.i(TAG, "aux display removed id=" + displayId);
                // The Presentation is still showing but its display has gone
                // away. (If it was already dismissed, the field is null and
                // we no-op.)
                if (auxPresentation != null
                        && auxPresentation.getDisplay() != null
                        && auxPresentation.getDisplay().getDisplayId() == displayId) {
                    // Must be dismissed first, because showAuxPresentation returns early while the
                    // field is non-null.
                    dismissAuxPresentation();
                    // Try to slide to the next-best display only while
                    // the activity is resumed.
                    if (activity.activityResumed) {
                        // Passing the removed id makes the picker skip it even if it is still
                        // listed.
                        showAuxPresentation(displayId);
                    }
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {}
        };
        // Callbacks run on the main looper, the same thread as the lifecycle hooks, so
        // auxPresentation is only touched from one thread.
        auxDisplayManager.registerDisplayListener(auxDisplayListener,
            new Handler(Looper.getMainLooper()));
    }

    void onResume() {
        showAuxPresentation();
    }

    void onPause() {
        dismissAuxPresentation();
    }

    void onStop() {
        // Make sure we hide on the way out even if onPause didn't.
        dismissAuxPresentation();
    }

    void onWindowFocusGained() {
        // Re-show in case a previous show attempt bailed during onResume.
        if (activity.activityResumed) {
            showAuxPresentation();
        }
    }

    void onDestroy() {
        if (auxDisplayManager != null && auxDisplayListener != null) {
            auxDisplayManager.unregisterDisplayListener(auxDisplayListener);
            auxDisplayListener = null;
        }
        dismissAuxPresentation();
    }

    /**
     * Persist and apply the Companion display disable flag, as requested by
     * native code.
     */
    void setCompanionDisabledFromNative(boolean disabled) {
        if (activity.preferences != null) {
            activity.preferences.edit().putBoolean(PREF_COMPANION_DISABLED, disabled).apply();
        }
        // The preference is written first. The Presentation itself is only changed on the UI
        // thread, whichever thread native code calls from.
        activity.runOnUiThread(() -> {
            if (disabled) {
                dismissAuxPresentation();
            } else if (activity.activityResumed) {
                showAuxPresentation();
            }
        });
    }

    // Pick the best display to use for the Presentation. Prefers the
    // last non-primary display we used; otherwise takes the non-primary
    // display with the lowest id.
    private Display pickAuxDisplay(int excludeDisplayId) {
        if (auxDisplayManager == null) {
            return null;
        }
        Display[] displays = auxDisplayManager.getDisplays(
            DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display primary;
        // Activity.getDisplay() needs API 30; older releases fall back to the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            primary = activity.getDisplay();
        } else {
            primary = activity.getWindowManager().getDefaultDisplay();
        }
        // Here -1 is never a listed display id, so an unknown primary excludes nothing, and
        // neither does excludeDisplayId -1.
        int primaryId = primary != null ? primary.getDisplayId() : -1;
        Display lowestIdDisplay = null;
        for (Display d : displays) {
            if (d == null) {
                continue;
            }
            int id = d.getDisplayId();
            if (id == primaryId) {
                continue;
            }
            if (id == excludeDisplayId) {
                continue; // caller asked to skip (e.g. just detached)
            }
            Log.i(TAG, "aux display candidate id=" + id + " name=" + d.getName());
            // This check comes before the lowest-id comparison, so the last-used display wins even
            // when a lower id is present.
            if (id == lastAuxDisplayId) {
                return d; // sticky match — wins immediately
            }
            if (lowestIdDisplay == null || id < lowestIdDisplay.getDisplayId()) {
                // Stable lowest-id tiebreaker.
                lowestIdDisplay = d;
            }
        }
        return lowestIdDisplay;
    }

    private void showAuxPresentation() {
        showAuxPresentation(-1);
    }

    private void showAuxPresentation(int excludeDisplayId) {
        try {
            // At most one Presentation exists at a time.
            if (auxPresentation != null) {
                return; // already showing
            }
            // Don't bring up the Presentation when the companion is
            // disabled in settings.
            if (activity.preferences != null
                    && activity.preferences.getBoolean(PREF_COMPANION_DISABLED, false)) {
                return;
            }
            Display target = pickAuxDisplay(excludeDisplayId);
            if (target == null) {
                return;
            }
            // The pre-increment gives the new presentation the newest generation, which retires
            // callbacks from any older one.
            auxPresentation = new AuxPresentation(activity, target, ++auxSurfaceGeneration);
            auxPresentation.show();
            // Recorded only after show() returns, so a failed show never becomes the sticky
            // choice.
            lastAuxDisplayId = target.getDisplayId();
            Log.i(TAG, "aux presentation shown on display " + lastAuxDisplayId);
            DeviceLog.append("Aux presentation shown on display " + lastAuxDisplayId);
        } catch (Exception err) {
            Log.e(TAG, "Failed to show aux presentation", err);
            DeviceLog.append("Failed to show aux presentation", err);
            // On failure the generation is bumped so the half-built presentation's callbacks are
            // ignored. The field is cleared so later calls can retry.
            if (auxPresentation != null) {
                auxSurfaceGeneration++;
                try {
                    auxPresentation.dismiss();
                } catch (Exception ignored) {
                }
                auxPresentation = null;
            }
        }
    }

    private void dismissAuxPresentation() {
        if (auxPresentation != null) {
            // Bumped before dismiss(), so the surfaceDestroyed that dismissal triggers counts as
            // stale; native is told directly below instead.
            auxSurfaceGeneration++;
            try {
                auxPresentation.dismiss();
            } catch (Exception err) {
                Log.w(TAG, "Aux presentation dismiss failed", err);
            }
            auxPresentation = null;
        }
        // Runs even when nothing was showing, so native always ends with no aux surface.
        HM64SDLActivity.nativeAuxSurfaceChanged(null, 0, 0);
    }


    private class AuxPresentation extends Presentation {
        private final int generation;

        AuxPresentation(Context context, Display display, int generation) {
            super(context, display);
            this.generation = generation;
        }

        private boolean isCurrentAuxSurface() {
            return generation == auxSurfaceGeneration;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Keep the screen on and don't take focus from the main window.
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                // Hide the system bars so the Presentation fills the whole
                // external display.
                View decor = window.getDecorView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && decor != null) {
                    WindowInsetsController wic = decor.getWindowInsetsController();
                    if (wic != null) {
                        wic.hide(WindowInsets.Type.statusBars()
                                | WindowInsets.Type.navigationBars());
                        wic.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                }
            }

            SurfaceView sv = new SurfaceView(getContext());

            // Companion touch input: forward raw touches as normalized
            // coordinates. `MotionEvent.getX()` etc. are in view-local
            // pixels, so divide by view dimensions to get [0..1].
            sv.setOnTouchListener((v, event) -> {
                // Codes sent to native: 0 down, 1 move, 2 up, 3 anything else (cancel, extra
                // pointers). Only the first pointer's coordinates are sent.
                int action;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        action = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        action = 2;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        action = 1;
                        break;
                    default:
                        action = 3;
                        break;
                }
                // The clamp avoids division by zero before layout. For example, x=960 on a
                // 1920-wide view gives 0.5.
                int w = Math.max(1, v.getWidth());
                int h = Math.max(1, v.getHeight());
                float nx = event.getX() / w;
                float ny = event.getY() / h;
                HM64SDLActivity.nativeCompanionTouch(action, nx, ny);
                return true;
            });

            sv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Dimensions arrive via surfaceChanged.
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,
                                           int width, int height) {
                    // Surfaces from retired presentations must not replace the current one in
                    // native code.
                    if (!isCurrentAuxSurface()) {
                        return;
                    }

                    HM64SDLActivity.nativeAuxSurfaceChanged(
                        holder.getSurface(), width, height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (!isCurrentAuxSurface()) {
                        Log.i(TAG, "ignoring surfaceDestroyed from retired aux presentation gen=" + generation);
                        return;
                    }

                    HM64SDLActivity.nativeAuxSurfaceChanged(null, 0, 0);
                }
            });

            setContentView(sv);
        }
    }

}
