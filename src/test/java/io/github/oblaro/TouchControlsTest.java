/*
 * Robolectric tests of the touch overlay and the virtual controller it feeds: button and axis
 * events, the stick's dead zone and finger tracking, hiding and disabling the overlay, and the
 * attach retry schedule. Touches are dispatched straight to overlay views found by id. The
 * assertions compare the engine lines each action adds, where button and axis numbers are SDL
 * game-controller ordinals.
 */
package io.github.oblaro;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static io.github.oblaro.TestApp.engineLines;
import static io.github.oblaro.TestApp.engineLinesOf;
import static io.github.oblaro.TestApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private HM64SDLActivity activity;
    private View overlay;

    /**
     * Stores the activity and its overlay view for the press helpers.
     */
    private ActivityController<HM64SDLActivity> launch() {
        ActivityController<HM64SDLActivity> controller = TestApp.launch();
        activity = controller.get();
        overlay = TestApp.overlay(activity);
        return controller;
    }

    private void press(int id, int action) {
        // (5, 5) is a point near the view's top-left corner, in the view's own coordinates.
        touch(overlay.findViewById(id), action, 5, 5);
    }

    /**
     * Builds a multi-pointer event in which pointer i has id i and the coordinates points[i].
     */
    private static void pointer(View view, int action, int index, float[][] points) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // The pointer index is packed into the action bits, so POINTER_DOWN and POINTER_UP name
        // the finger that changed.
        int masked = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, masked, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pressingAReachesTheEngine() throws Exception {
        launch();
        View buttonA = overlay.findViewById(R.id.buttonA);

        // Button A is SDL button 0, and the view's pressed state follows the touch.
        assertEquals(Collections.singletonList("button 0 down"), engineLinesOf(activity, () -> press(R.id.buttonA, ACTION_DOWN)));
        assertTrue(buttonA.isPressed());
        assertEquals(Collections.singletonList("button 0 up"), engineLinesOf(activity, () -> press(R.id.buttonA, ACTION_UP)));
        assertFalse(buttonA.isPressed());
    }

    @Test
    public void earlyAttachFailsAndARetryAfterResumeAttachesUntilTheEnd() throws Exception {
        // The retry that onCreate schedules is cancelled by onPause, so only resume can re-arm it.
        ActivityController<HM64SDLActivity> controller = TestApp.build().create().start().resume().pause();
        activity = controller.get();
        // After a second without resume, the lines after the log-path line show one refused
        // attach, main starting and the pause clearing the aux surface, with no retry.
        TestApp.idle(1_000);
        assertEquals(Arrays.asList("virtual controller attach refused: main has not started", "main started", "aux surface none"),
                engineLines(activity).subList(1, engineLines(activity).size()));

        // Resuming schedules the retry again, which attaches within 250 ms now that main has
        // started; destroying detaches.
        assertEquals(Collections.singletonList("virtual controller attached"), engineLinesOf(activity, () -> {
            controller.resume();
            TestApp.idle(250);
        }));
        assertTrue(engineLinesOf(activity, () -> controller.pause().stop().destroy()).contains("virtual controller detached"));
    }

    @Test
    public void triggersAndCButtonsHoldTheirAxes() throws Exception {
        launch();
        // The R and Z triggers drive axes 5 and 4, going to 32767 when pressed and back to 0 when
        // released.
        assertEquals(Arrays.asList("axis 5 32767", "axis 5 0"), engineLinesOf(activity, () -> {
            press(R.id.buttonR, ACTION_DOWN);
            press(R.id.buttonR, ACTION_UP);
        }));
        assertEquals(Arrays.asList("axis 4 32767", "axis 4 0"), engineLinesOf(activity, () -> {
            press(R.id.buttonZ, ACTION_DOWN);
            press(R.id.buttonZ, ACTION_UP);
        }));
        // The C buttons drive axes 3 and 2. Up gives -32768 and Down 32767; releasing Up while
        // Down is still held gives 0, not Down's value. Left and Right behave the same on axis 2.
        assertEquals(Arrays.asList("axis 3 -32768", "axis 3 32767", "axis 3 0", "axis 2 -32768", "axis 2 32767", "axis 2 0"),
                engineLinesOf(activity, () -> {
                    press(R.id.buttonCUp, ACTION_DOWN);
                    press(R.id.buttonCDown, ACTION_DOWN);
                    press(R.id.buttonCUp, ACTION_UP);
                    press(R.id.buttonCLeft, ACTION_DOWN);
                    press(R.id.buttonCRight, ACTION_DOWN);
                    press(R.id.buttonCRight, ACTION_UP);
                }));
    }

    @Test
    public void stickHasADeadZoneScalesAndFollowsItsOwnFinger() throws Exception {
        launch();
        View area = overlay.findViewById(R.id.joystick_area);
        // The stick is 240 px across with a 40 px knob, so its radius is 100.
        assertEquals(Collections.emptyList(), engineLinesOf(activity, () -> {
            // A move of (10, 5) px from the down point, about 11 px, stays inside the dead zone
            // and sends nothing.
            touch(area, ACTION_DOWN, 100, 200);
            touch(area, ACTION_MOVE, 110, 205);
        }));
        assertEquals(Arrays.asList("axis 0 19660", "axis 1 26213"), engineLinesOf(activity, () -> {
            // The offset (60, 80) from the down point is 0.6 and 0.8 of the 100 px radius, so 0.6
            // × 32767 gives 19660 and 0.8 × 32767 gives 26213 after truncation. A second finger
            // going down and up elsewhere sends nothing.
            pointer(area, ACTION_MOVE, 0, new float[][] {{160, 280}});
            pointer(area, MotionEvent.ACTION_POINTER_DOWN, 1, new float[][] {{160, 280}, {300, 50}});
            pointer(area, MotionEvent.ACTION_POINTER_UP, 1, new float[][] {{160, 280}, {300, 50}});
        }));
        // Lifting the stick's own finger recentres both axes to 0.
        assertEquals(Arrays.asList("axis 0 0", "axis 1 0"), engineLinesOf(activity, () ->
                pointer(area, MotionEvent.ACTION_POINTER_UP, 0, new float[][] {{160, 280}, {300, 50}})));
    }

    @Test
    public void toggleHidesTheButtonsRemembersItAndReleasesInputs() throws Exception {
        ActivityController<HM64SDLActivity> first = launch();
        // Button A is held when the toggle is clicked, so hiding the buttons must release it.
        press(R.id.buttonA, ACTION_DOWN);

        assertEquals(Collections.singletonList("button 0 up"),
                engineLinesOf(activity, () -> overlay.findViewById(R.id.buttonToggle).performClick()));
        assertEquals(View.GONE, overlay.findViewById(R.id.button_group).getVisibility());
        assertFalse(overlay.findViewById(R.id.buttonA).isPressed());
        first.pause().stop().destroy();

        // The hidden state survives a relaunch, and clicking the toggle shows the group again.
        launch();
        View group = overlay.findViewById(R.id.button_group);
        assertEquals(View.GONE, group.getVisibility());
        overlay.findViewById(R.id.buttonToggle).performClick();
        assertEquals(View.VISIBLE, group.getVisibility());
    }

    @Test
    public void disablingHidesTheOverlayAndLetsTouchesThrough() throws Exception {
        launch();
        // R is held when the overlay is disabled, so its axis is released. The overlay becomes
        // gone and not touchable, so touches pass to what lies beneath; re-enabling restores both.
        press(R.id.buttonR, ACTION_DOWN);

        assertEquals(Collections.singletonList("axis 5 0"), engineLinesOf(activity, () -> {
            HM64SDLActivity.setTouchControlsDisabled(true);
            TestApp.idle(10);
        }));
        int flags = ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags;
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        HM64SDLActivity.setTouchControlsDisabled(false);
        TestApp.idle(10);
        flags = ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags;
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void retriesStopAfterTwentyAndATouchStillAttaches() throws Exception {
        // Without resume nothing cancels the retries: after 10 s there are 21 refusals, the first
        // attempt plus 20 retries, and then no more.
        ActivityController<HM64SDLActivity> controller = TestApp.build().create().start();
        activity = controller.get();
        TestApp.idle(10_000);
        assertEquals(21, engineLines(activity).stream().filter(line -> line.startsWith("virtual controller attach refused")).count());

        // Once the retries are spent, resuming does not attach within a second; the first touch
        // attaches before its button is sent.
        controller.resume().visible();
        TestApp.idle(1_000);
        overlay = TestApp.overlay(activity);
        assertFalse(engineLines(activity).contains("virtual controller attached"));

        assertEquals(Arrays.asList("virtual controller attached", "button 0 down"),
                engineLinesOf(activity, () -> press(R.id.buttonA, ACTION_DOWN)));
    }
}
