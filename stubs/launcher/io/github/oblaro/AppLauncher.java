/*
 * Stand-in for Android's launcher, run under Robolectric: it launches HM64SDLActivity as the home
 * screen does (create, start, resume), lets the main looper run for about a second, prints the
 * app's log file and finishes the activity. Optional system properties let it also play the user:
 * -Drom=FILE answers native code's ROM request with FILE, -Dtouch presses A, R, the
 * stick and the toggle twice, and -Ddisplay plugs in an external display and touches its
 * middle.
 */
package io.github.oblaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        if (System.getProperty("display") != null) {
            ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<HM64SDLActivity> controller =
                Robolectric.buildActivity(HM64SDLActivity.class, home).setup();
        HM64SDLActivity activity = controller.get();
        runMainLooper(1000);

        String rom = System.getProperty("rom");
        if (rom != null) {
            HM64SDLActivity.openFileDialog();
            runMainLooper(10);
            ShadowActivity shadow = shadowOf(activity);
            Intent picker = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rom))));
            Thread.sleep(500);
        }
        if (System.getProperty("touch") != null) {
            View overlay = null;
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
                overlay = view.findViewById(R.id.button_group) != null ? view : overlay;
            }
            tap(overlay.findViewById(R.id.buttonA), 5, 5);
            tap(overlay.findViewById(R.id.buttonR), 5, 5);
            View stick = overlay.findViewById(R.id.joystick_area);
            touch(stick, MotionEvent.ACTION_DOWN, 100, 200);
            touch(stick, MotionEvent.ACTION_MOVE, 160, 280);
            // Toggled while the stick is held: hiding the buttons releases it.
            for (int i = 0; i < 2; i++) {
                overlay.findViewById(R.id.buttonToggle).performClick();
                boolean shown = overlay.findViewById(R.id.button_group).getVisibility() == View.VISIBLE;
                System.out.println("[launcher] toggle tapped, buttons " + (shown ? "shown" : "hidden"));
            }
        }
        Dialog presentation = ShadowDialog.getLatestDialog();
        if (presentation != null) {
            SurfaceView surface = (SurfaceView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
            ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder().emitSurfaceChanged(1, 800, 480);
            tap(surface, 400, 240);
        }

        Thread.sleep(300);
        System.out.print(new String(Files.readAllBytes(
                new File(activity.getExternalFilesDir(null), "HM64Recompiled.log").toPath())));
        activity.finish();
        controller.pause().stop().destroy();
    }

    private static void runMainLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
