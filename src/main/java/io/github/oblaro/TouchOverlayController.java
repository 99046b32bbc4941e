/*
 * Builds an on-screen virtual gamepad in a separate panel window above the activity and turns
 * touches into button and axis states sent through the activity's setButton and setAxis.
 * setupControllerOverlay inflates the layout, builds the window parameters, posts the window
 * attach to the decor view, and binds each control view to a button code or a fixed axis value.
 * Two preferences drive visibility: one removes the whole overlay and makes its window
 * untouchable, the other hides only the button group through the toggle. The joystick tracks one
 * pointer id at a time, recentres under the finger, and maps displacement through a deadzone onto
 * LX and LY. Each first touch asks the controller session to attach before any state is sent.
 */
package io.github.oblaro;

import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Owns the virtual-controller overlay: the WindowManager overlay window that hosts the
 * touch-control view, its buttons and joystick, the attach / touchability / visibility
 * lifecycle, and routing of touch input to controller button states and axes. The owning
 * activity reaches SDL input and its own window through the hooks bridged on the activity.
 */
final class TouchOverlayController {
    private static final String TAG = "HM64SDLActivity";
    private static final String PREF_TOUCH_CONTROLS_HIDDEN = "touchControlsHidden";
    static final String PREF_TOUCH_CONTROLS_DISABLED = "touchControlsDisabled";
    /**
     * Fraction of the joystick's maximum radius that reads as centred; with a radius of 100 px,
     * drags of 15 px or less send zero on both axes.
     */
    private static final float JOYSTICK_DEADZONE = 0.15f;

    private final HM64SDLActivity activity;
    private final VirtualControllerSession controllerSession;
    /**
     * These three lists are filled as listeners are bound and are read only by releaseAllControls,
     * which zeroes every recorded button and axis and unpresses every recorded view.
     */
    private final ArrayList<Button> boundButtonViews = new ArrayList<>();
    private final ArrayList<Integer> boundButtons = new ArrayList<>();
    private final ArrayList<Integer> boundAxes = new ArrayList<>();
    private boolean overlayAttached;
    private View overlayView;
    private ViewGroup buttonGroup;
    private Button buttonToggle;
    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayParams;
    private FrameLayout leftJoystick;
    private ImageView leftJoystickKnob;
    /**
     * -1 means no pointer owns the joystick; any other value is a MotionEvent pointer id.
     */
    private int joystickPointerId = -1;
    /**
     * Layout position of the joystick base, recorded by the layout listener and restored by
     * resetJoystick.
     */
    private float joystickRestX;
    private float joystickRestY;
    /**
     * Where the owning finger first touched, in the touch area's parent coordinates; later pointer
     * positions are measured from here.
     */
    private float joystickOriginX;
    private float joystickOriginY;
    /**
     * Stays 0 until the layout listener sees a measured base and knob; while it is 0,
     * applyJoystickDelta clamps every drag to zero.
     */
    private float joystickMaxRadius;

    TouchOverlayController(HM64SDLActivity activity, VirtualControllerSession controllerSession) {
        this.activity = activity;
        this.controllerSession = controllerSession;
    }

    /**
     * Expected to run once; it must run before any other method here, since they all depend on the
     * views and parameters it sets.
     */
    void setupControllerOverlay() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(HM64SDLActivity.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.touchcontrol_overlay, null);
        windowManager = activity.getWindowManager();
        overlayParams = buildOverlayWindowParams();
        // Posted rather than called directly because the decor view may not have a window token
        // yet; the attach runs on a later main-thread pass, after the listeners below are bound.
        activity.getWindow().getDecorView().post(this::attachOverlayWindow);
        buttonGroup = overlayView.findViewById(R.id.button_group);
        buttonToggle = overlayView.findViewById(R.id.buttonToggle);
        leftJoystick = overlayView.findViewById(R.id.left_joystick);
        leftJoystickKnob = overlayView.findViewById(R.id.left_joystick_knob);
        addButtonTouchListener(overlayView.findViewById(R.id.buttonA), ControllerButtons.BUTTON_A);
        addButtonTouchListener(overlayView.findViewById(R.id.buttonB), ControllerButtons.BUTTON_X);
        addButtonTouchListener(overlayView.findViewById(R.id.buttonL), ControllerButtons.BUTTON_LB);
        // R and Z act as triggers held at full Short.MAX_VALUE while pressed and zero on release.
        addAxisButtonTouchListener(overlayView.findViewById(R.id.buttonR), ControllerButtons.AXIS_RT, Short.MAX_VALUE);
        addAxisButtonTouchListener(overlayView.findViewById(R.id.buttonZ), ControllerButtons.AXIS_LT, Short.MAX_VALUE);
        addButtonTouchListener(overlayView.findViewById(R.id.buttonStart), ControllerButtons.BUTTON_START);
        addButtonTouchListener(overlayView.findViewById(R.id.buttonBack), ControllerButtons.BUTTON_BACK);
        // The C buttons push the right stick to one extreme: Up and Left use Short.MIN_VALUE, Down
        // and Right use Short.MAX_VALUE. Two views share each axis, so releasing either one writes
        // zero to that axis.
        addAxisButtonTouchListener(overlayView.findViewById(R.id.buttonCUp), ControllerButtons.AXIS_RY, Short.MIN_VALUE);
        addAxisButtonTouchListener(overlayView.findViewById(R.id.buttonCDown), ControllerButtons.AXIS_RY, Short.MAX_VALUE);
        addAxisButtonTouchListener(overlayView.findViewById(R.id.buttonCLeft), ControllerButtons.AXIS_RX, Short.MIN_VALUE);
        addAxisButtonTouchListener(overlayView.findViewById(R.id.buttonCRight), ControllerButtons.AXIS_RX, Short.MAX_VALUE);
        setupJoystick();
        setupToggleButton();
        applyTouchControlsVisibility();
    }

    private void setupToggleButton() {
        if (this.buttonToggle == null) {
            Log.w(TAG, "Overlay toggle button missing; skipping");
            DeviceLog.append("Overlay toggle button missing; skipping");
            return;
        }
        this.buttonToggle.setOnClickListener((v) -> {
            // Stores hidden as true when the group is currently visible, so each click flips the
            // saved state; with no button group it always stores false.
            boolean hidden = this.buttonGroup != null && this.buttonGroup.getVisibility() == View.VISIBLE;
            this.activity.preferences.edit().putBoolean(PREF_TOUCH_CONTROLS_HIDDEN, hidden).apply();
            applyTouchControlsVisibility();
        });
    }

    private WindowManager.LayoutParams buildOverlayWindowParams() {
        int overlayFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // A panel window needs the activity's window token, and FLAG_NOT_FOCUSABLE leaves key input
        // with the activity window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                overlayFlags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // The token read here may still be null; attachOverlayWindow reads it again just before
        // adding the view.
        params.token = activity.getWindow().getDecorView().getWindowToken();
        // Copies the decor view's system UI visibility flags onto the panel window's parameters.
        params.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        return params;
    }

    /**
     * Skips when already attached. A null token re-posts the attempt with no limit until the
     * activity window has one. If addView throws, overlayAttached stays false and nothing retries.
     */
    private void attachOverlayWindow() {
        if (this.overlayAttached || this.overlayView == null) {
            return;
        }
        this.overlayParams.token = activity.getWindow().getDecorView().getWindowToken();
        if (this.overlayParams.token == null) {
            Log.w(TAG, "overlay window token not ready; retrying next frame");
            activity.getWindow().getDecorView().post(this::attachOverlayWindow);
            return;
        }
        try {
            this.windowManager.addView(this.overlayView, this.overlayParams);
            this.overlayAttached = true;
            // Runs again now that the window exists, because the call from setupControllerOverlay
            // returned early from applyOverlayTouchability while overlayAttached was false.
            applyTouchControlsVisibility();
        } catch (Exception e) {
            Log.e(TAG, "Failed to add the touch overlay window", e);
            DeviceLog.append("Failed to add the touch overlay window", e);
        }
    }

    void detach() {
        if (!this.overlayAttached || this.overlayView == null) {
            return;
        }
        try {
            // Removes the window synchronously; the flag is cleared even if this throws, so a
            // later attach will try addView again.
            this.windowManager.removeViewImmediate(this.overlayView);
        } catch (Exception e) {
            Log.w(TAG, "Failed to remove the touch overlay window", e);
        }
        this.overlayAttached = false;
    }

    /**
     * Adds or clears FLAG_NOT_TOUCHABLE on the live window; with it set, touches fall through to
     * the activity window below. Leaves the window alone when not attached or when the flags would
     * not change.
     */
    private void applyOverlayTouchability(boolean touchable) {
        if (!this.overlayAttached || this.overlayParams == null) {
            return;
        }
        int newFlags = touchable
                ? this.overlayParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                : this.overlayParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (newFlags == this.overlayParams.flags) {
            return;
        }
        this.overlayParams.flags = newFlags;
        try {
            this.windowManager.updateViewLayout(this.overlayView, this.overlayParams);
        } catch (Exception e) {
            Log.w(TAG, "Failed to update the touch overlay window", e);
        }
    }

    /**
     * Reads both preferences each time, so callers only need to change a preference and call this.
     * Whenever the overlay is disabled or the buttons are hidden, all controls are released so no
     * press stays held after its view disappears.
     */
    void applyTouchControlsVisibility() {
        if (this.buttonGroup == null) {
            return;
        }
        boolean enabled = !this.activity.preferences.getBoolean(PREF_TOUCH_CONTROLS_DISABLED, false);
        // overlayView is not checked here; a non-null buttonGroup means setupControllerOverlay has
        // already inflated it.
        this.overlayView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        boolean hidden = this.activity.preferences.getBoolean(PREF_TOUCH_CONTROLS_HIDDEN, false);
        this.buttonGroup.setVisibility(hidden ? View.GONE : View.VISIBLE);
        applyOverlayTouchability(enabled);
        if (!enabled || hidden) {
            releaseAllControls();
        }
    }

    private void releaseAllControls() {
        for (int i = 0; i < this.boundButtons.size(); i += 1) {
            this.activity.setButton(this.boundButtons.get(i), false);
        }
        for (int i = 0; i < this.boundAxes.size(); i += 1) {
            this.activity.setAxis(this.boundAxes.get(i), (short) 0);
        }
        for (int i = 0; i < this.boundButtonViews.size(); i += 1) {
            this.boundButtonViews.get(i).setPressed(false);
        }
        if (this.leftJoystick != null && this.leftJoystickKnob != null) {
            resetJoystick();
        } else {
            this.joystickPointerId = -1;
            this.activity.setAxis(ControllerButtons.AXIS_LX, (short) 0);
            this.activity.setAxis(ControllerButtons.AXIS_LY, (short) 0);
        }
    }

    /**
     * Views that are missing from the layout are logged and skipped, so they are never added to
     * the release lists.
     */
    private void addButtonTouchListener(Button button, int buttonCode) {
        if (button == null) {
            Log.w(TAG, "Overlay button missing for controller button " + buttonCode + "; skipping");
            DeviceLog.append("Overlay button missing for controller button " + buttonCode + "; skipping");
            return;
        }
        this.boundButtonViews.add(button);
        this.boundButtons.add(buttonCode);
        // Every event returns true so the view keeps receiving the whole gesture, including the
        // ACTION_UP or ACTION_CANCEL that releases the button.
        button.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    this.controllerSession.ensureTouchControllerAttached();
                    this.activity.setButton(buttonCode, true);
                    button.setPressed(true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.activity.setButton(buttonCode, false);
                    button.setPressed(false);
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Same flow as addButtonTouchListener, but a press writes the given value to the axis and a
     * release writes zero.
     */
    private void addAxisButtonTouchListener(Button button, int axis, short value) {
        if (button == null) {
            Log.w(TAG, "Overlay button missing for controller axis " + axis + "; skipping");
            DeviceLog.append("Overlay button missing for controller axis " + axis + "; skipping");
            return;
        }
        this.boundButtonViews.add(button);
        this.boundAxes.add(axis);
        button.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    this.controllerSession.ensureTouchControllerAttached();
                    this.activity.setAxis(axis, value);
                    button.setPressed(true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.activity.setAxis(axis, (short) 0);
                    button.setPressed(false);
                    return true;
                default:
                    return true;
            }
        });
    }

    private void resetJoystick() {
        this.joystickPointerId = -1;
        this.leftJoystick.setX(this.joystickRestX);
        this.leftJoystick.setY(this.joystickRestY);
        // Centres the knob inside the base; a 200 px base and an 80 px knob give a knob x of 100 -
        // 40 = 60.
        this.leftJoystickKnob.setX((this.leftJoystick.getWidth() / 2.0f) - (this.leftJoystickKnob.getWidth() / 2.0f));
        this.leftJoystickKnob.setY((this.leftJoystick.getHeight() / 2.0f) - (this.leftJoystickKnob.getHeight() / 2.0f));
        this.activity.setAxis(ControllerButtons.AXIS_LX, (short) 0);
        this.activity.setAxis(ControllerButtons.AXIS_LY, (short) 0);
    }

    /**
     * Clamps the drag to a circle, draws the knob there, then maps distance beyond the deadzone
     * onto 0 to Short.MAX_VALUE. Example: radius 100 and delta (120, 160) give distance 200,
     * scaled by 0.5 to (60, 80) at distance 100; deadzone 15; normalized = (85 / 85) / 100 = 0.01;
     * LX = 0.6 × 32767 = 19660 and LY = 26213.
     */
    private void applyJoystickDelta(float deltaX, float deltaY, float maxRadius) {
        float distance = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        if (distance > maxRadius && distance > 0.0f) {
            float scale = maxRadius / distance;
            deltaX *= scale;
            deltaY *= scale;
            distance = maxRadius;
        }
        this.leftJoystickKnob.setX((this.leftJoystick.getWidth() / 2.0f) + deltaX - (this.leftJoystickKnob.getWidth() / 2.0f));
        this.leftJoystickKnob.setY((this.leftJoystick.getHeight() / 2.0f) + deltaY - (this.leftJoystickKnob.getHeight() / 2.0f));
        float deadzone = maxRadius * JOYSTICK_DEADZONE;
        if (distance <= deadzone) {
            this.activity.setAxis(ControllerButtons.AXIS_LX, (short) 0);
            this.activity.setAxis(ControllerButtons.AXIS_LY, (short) 0);
            return;
        }
        // The first factor remaps deadzone..maxRadius onto 0..1, and dividing by distance turns
        // the delta into a unit direction. Distance is above the deadzone here, so it is never
        // zero.
        float normalized = ((distance - deadzone) / (maxRadius - deadzone)) / distance;
        this.activity.setAxis(ControllerButtons.AXIS_LX, (short) (deltaX * normalized * Short.MAX_VALUE));
        // Screen Y grows downward, so dragging down gives a positive LY.
        this.activity.setAxis(ControllerButtons.AXIS_LY, (short) (deltaY * normalized * Short.MAX_VALUE));
    }

    private void setupJoystick() {
        View touchArea = this.overlayView.findViewById(R.id.joystick_area);
        if (touchArea == null || this.leftJoystick == null || this.leftJoystickKnob == null) {
            Log.w(TAG, "Joystick overlay views missing; skipping joystick setup");
            DeviceLog.append("Joystick overlay views missing; skipping joystick setup");
            return;
        }
        // setX and setY only change translation, so left and top here stay the layout position
        // that resetJoystick restores. The knob width check keeps the radius from being computed
        // from an unmeasured knob.
        this.leftJoystick.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            if (width > 0 && height > 0 && this.leftJoystickKnob.getWidth() > 0) {
                this.joystickMaxRadius = (width / 2.0f) - (this.leftJoystickKnob.getWidth() / 2.0f);
                this.joystickRestX = left;
                this.joystickRestY = top;
            }
        });
        // ACTION_DOWN always takes the first finger. Later fingers take over only when no pointer
        // is tracked, so a second finger does not disturb a drag already in progress.
        touchArea.setOnTouchListener((view, event) -> {
            int pointerIndex;
            float pointerX;
            float pointerY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    adoptJoystickPointer(view, event, 0);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (this.joystickPointerId == -1) {
                        adoptJoystickPointer(view, event, event.getActionIndex());
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    pointerIndex = event.findPointerIndex(this.joystickPointerId);
                    // The tracked pointer is gone from this event, so the stick returns to centre
                    // rather than holding its last value.
                    if (pointerIndex < 0) {
                        resetJoystick();
                        return true;
                    }
                    // Origin and pointer both include the touch area's offset, so the offset
                    // cancels in the delta.
                    pointerX = view.getX() + event.getX(pointerIndex);
                    pointerY = view.getY() + event.getY(pointerIndex);
                    applyJoystickDelta(pointerX - this.joystickOriginX, pointerY - this.joystickOriginY, this.joystickMaxRadius);
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any other finger is ignored. Once the tracked finger lifts, fingers
                    // already down are not adopted; only the next pointer-down event can take
                    // over.
                    if (event.getPointerId(event.getActionIndex()) == this.joystickPointerId) {
                        resetJoystick();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    resetJoystick();
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Moves the base so it is centred under the finger, then applies a zero delta, which centres
     * the knob and sends zero on both axes because distance 0 never exceeds the deadzone.
     */
    private void adoptJoystickPointer(View view, MotionEvent event, int pointerIndex) {
        this.controllerSession.ensureTouchControllerAttached();
        this.joystickPointerId = event.getPointerId(pointerIndex);
        this.joystickOriginX = view.getX() + event.getX(pointerIndex);
        this.joystickOriginY = view.getY() + event.getY(pointerIndex);
        this.leftJoystick.setX(this.joystickOriginX - (this.leftJoystick.getWidth() / 2.0f));
        this.leftJoystick.setY(this.joystickOriginY - (this.leftJoystick.getHeight() / 2.0f));
        applyJoystickDelta(0.0f, 0.0f, this.joystickMaxRadius);
    }
}
