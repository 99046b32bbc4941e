package io.github.oblaro;

/**
 * Named ordinals of controller buttons and axes. Pure constants, no state.
 */
final class ControllerButtons {
    private ControllerButtons() {}

    /**
     * The values are not contiguous. Keep each number as is, since they are passed around as raw
     * ints.
     */
    static final int BUTTON_A = 0;
    static final int BUTTON_X = 2;
    static final int BUTTON_START = 6;
    static final int BUTTON_BACK = 4;
    static final int BUTTON_LB = 9;

    static final int AXIS_LX = 0;
    static final int AXIS_LY = 1;
    static final int AXIS_RX = 2;
    static final int AXIS_RY = 3;
    static final int AXIS_LT = 4;
    static final int AXIS_RT = 5;
}
