/*
 * Robolectric tests of the activity's display handling: orientation, immersive mode and
 * refresh-mode choice on the main display, and the Presentation shown on an external display.
 * Helpers add shadow displays and supported modes, treat the latest showing dialog as the
 * presentation, and emit fake surface changes on its SurfaceView. Results are read from the engine
 * lines the app logs. Each test launches through TestApp, which idles the main looper so posted
 * work has run.
 */
package io.github.oblaro;

import static io.github.oblaro.TestApp.engineLines;
import static io.github.oblaro.TestApp.engineLinesOf;
import static io.github.oblaro.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    /**
     * Adds an 800x480 dp external display and returns its id, which the presentation assertions
     * compare against.
     */
    private static int addExternalDisplay() {
        return ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
    }

    /**
     * Replaces the default display's modes with ids 1, 2, 3 in argument order, all 320x470, so
     * refresh rate is the only difference between them.
     */
    private static void setModes(float... refreshRates) {
        Display.Mode[] modes = new Display.Mode[refreshRates.length];
        for (int i = 0; i < modes.length; i++) {
            modes[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1)
                    .setWidth(320).setHeight(470).setRefreshRate(refreshRates[i]).build();
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    /**
     * Only a showing dialog counts, so a dismissed presentation reads as null.
     */
    private static Dialog presentation() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static int presentationDisplayId() {
        return ((Presentation) presentation()).getDisplay().getDisplayId();
    }

    private static SurfaceView surfaceView(Dialog presentation) {
        // The SurfaceView is the first child of the presentation's content view.
        return (SurfaceView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void surfaceChanged(SurfaceView view, int width, int height) {
        ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().emitSurfaceChanged(1, width, height);
    }

    @Test
    public void launchLocksLandscapeGoesFullscreenAndPicksTheFastestMode() {
        // Modes 60, 120 and 90 Hz get ids 1, 2 and 3, so the fastest, 120 Hz, is id 2.
        setModes(60, 120, 90);
        HM64SDLActivity activity = TestApp.launch().get();

        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Masking with the three flags checks that all three are set, whatever other bits are
        // present.
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        assertEquals(2, attrs.preferredDisplayModeId);
        assertEquals(120f, attrs.preferredRefreshRate, 0f);
    }

    @Test
    public void presentationOnAnExternalDisplayReachesTheEngineUntilPause() throws Exception {
        int external = addExternalDisplay();
        ActivityController<HM64SDLActivity> controller = TestApp.launch();
        HM64SDLActivity activity = controller.get();
        assertEquals(external, presentationDisplayId());
        SurfaceView view = surfaceView(presentation());

        // The surface size reaches native code, and a down touch at the view's centre arrives as
        // action 0 with coordinates normalised to 0.500.
        assertEquals(Arrays.asList("aux surface 800x480", "companion touch 0 0.500 0.500"), engineLinesOf(activity, () -> {
            surfaceChanged(view, 800, 480);
            TestApp.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        }));

        // Pausing clears the aux surface and dismisses the presentation.
        assertEquals(Arrays.asList("aux surface none"), engineLinesOf(activity, controller::pause));
        assertEquals(null, presentation());
    }

    @Test
    public void navigationBarIsRehiddenAtMostThreeTimesUntilItHides() {
        Window window = TestApp.launch().get().getWindow();
        View decor = window.getDecorView();
        // A shown navigation bar triggers a delayed re-hide; a hidden bar restarts the re-hide
        // count.
        WindowInsets barShown = new WindowInsets.Builder().setVisible(WindowInsets.Type.navigationBars(), true).build();
        WindowInsets barHidden = new WindowInsets.Builder().setVisible(WindowInsets.Type.navigationBars(), false).build();
        decor.dispatchApplyWindowInsets(barHidden);

        // A re-hide applies immersive fullscreen again, which restores the cutout mode.
        boolean[] rehidden = new boolean[5];
        // Each round resets the cutout mode to NEVER; a re-hide restores it, so a changed mode
        // means a re-hide ran. Rounds 0 to 3 show the bar with no hidden report between them, so
        // only the first three re-hide. Before round 4 the bar is reported hidden, which restarts
        // the count.
        for (int i = 0; i < rehidden.length; i++) {
            if (i == 4) {
                decor.dispatchApplyWindowInsets(barHidden);
            }
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            window.setAttributes(attrs);
            decor.dispatchApplyWindowInsets(barShown);
            // The re-hide waits 1500 ms: 1 ms earlier nothing has changed, and at the full delay
            // it has run.
            idle(1_499);
            assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, window.getAttributes().layoutInDisplayCutoutMode);
            idle(1);
            rehidden[i] = window.getAttributes().layoutInDisplayCutoutMode
                    != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        assertTrue(Arrays.equals(new boolean[] {true, true, true, false, true}, rehidden));
    }

    @Test
    public void modeCacheSkipsARescanOnlyWithinHalfAHertz() {
        // Launch sees 60 and 120 Hz and picks id 2; the 144 Hz mode added afterwards is found only
        // if a focus gain triggers a rescan.
        setModes(60, 120);
        HM64SDLActivity activity = TestApp.launch().get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        setModes(60, 120, 144);

        // 119.6 Hz is within half a hertz of the cached 120 Hz choice, so the cache is kept and id
        // 2 stays. At 60 Hz the rate is far off, so the rescan finds 144 Hz as id 3.
        shadowOf(display).setRefreshRate(119.6f);
        activity.onWindowFocusChanged(true);
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);

        shadowOf(display).setRefreshRate(60f);
        activity.onWindowFocusChanged(true);
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void lastUsedDisplayWinsOverALowerId() {
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        int lower = addExternalDisplay();
        int higher = addExternalDisplay();
        // Clearing the lower display's flags makes it unusable for a presentation, so launch has
        // to use the higher id.
        shadowOf(displays.getDisplay(lower)).setFlags(0);
        ActivityController<HM64SDLActivity> controller = TestApp.launch();
        assertEquals(higher, presentationDisplayId());
        controller.pause();

        // Once the lower display qualifies again, resume still chooses the higher one because it
        // was used last.
        shadowOf(displays.getDisplay(lower)).setFlags(Display.FLAG_PRESENTATION);
        // A Display's flags are fixed when it is made, and Android caches Displays weakly.
        System.gc();
        controller.resume();
        assertEquals(higher, presentationDisplayId());
    }

    @Test
    public void removedDisplayMovesThePresentationToTheNextOne() throws Exception {
        int first = addExternalDisplay();
        int second = addExternalDisplay();
        HM64SDLActivity activity = TestApp.launch().get();
        // With both displays usable, launch picks the first.
        assertEquals(first, presentationDisplayId());

        // Removing the display clears the aux surface; after the posted work runs, the
        // presentation moves to the second display.
        ShadowDisplayManager.removeDisplay(first);
        idle(10);

        assertEquals(second, presentationDisplayId());
        assertTrue(engineLines(activity).contains("aux surface none"));
    }

    @Test
    public void disabledCompanionIsRememberedAndEnablingShowsItAgain() {
        addExternalDisplay();
        ActivityController<HM64SDLActivity> controller = TestApp.launch();
        // The setting takes effect through posted work. The relaunch after destroy shows the
        // disabled state persists until native code enables the companion again.
        HM64SDLActivity.setCompanionDisabled(true);
        idle(10);
        assertEquals(null, presentation());
        controller.pause().stop().destroy();

        TestApp.launch();
        assertEquals(null, presentation());
        HM64SDLActivity.setCompanionDisabled(false);
        idle(10);
        assertTrue(presentation() != null);
    }

    @Test
    public void lateSurfaceCallbackFromADismissedPresentationIsIgnored() throws Exception {
        addExternalDisplay();
        ActivityController<HM64SDLActivity> controller = TestApp.launch();
        SurfaceView retired = surfaceView(presentation());
        // Pause and resume replace the presentation. The retired view's late surface change must
        // not reach native code, while the current view's change must arrive last.
        controller.pause().resume();
        SurfaceView current = surfaceView(presentation());

        surfaceChanged(retired, 111, 111);
        surfaceChanged(current, 800, 480);

        List<String> lines = engineLines(controller.get());
        assertFalse(lines.contains("aux surface 111x111"));
        assertEquals("aux surface 800x480", lines.get(lines.size() - 1));
    }
}
