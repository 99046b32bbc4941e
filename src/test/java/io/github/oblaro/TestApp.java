package io.github.oblaro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Launches the app as Android does, and reads what reached the engine stand-in from the app's log. */
final class TestApp {
    /** What the app's crash handler hands on: the handler that was there before the first launch. */
    static final List<Throwable> handedOnCrashes = new CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOnCrashes.add(throwable));
    }

    private TestApp() {}

    static ActivityController<HM64SDLActivity> build() {
        return Robolectric.buildActivity(HM64SDLActivity.class);
    }

    /** Create, start, resume and show, then let the posted work and the first attach retry run. */
    static ActivityController<HM64SDLActivity> launch() {
        ActivityController<HM64SDLActivity> controller = build().setup();
        idle(300);
        return controller;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static File dataDir(HM64SDLActivity activity) {
        return activity.getExternalFilesDir(null);
    }

    static String log(HM64SDLActivity activity) throws Exception {
        return new String(Files.readAllBytes(new File(dataDir(activity), "HM64Recompiled.log").toPath()));
    }

    /** The engine stand-in's lines so far, without their prefix. */
    static List<String> engineLines(HM64SDLActivity activity) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : log(activity).split("\n")) {
            if (line.startsWith("[engine] ")) {
                lines.add(line.substring("[engine] ".length()));
            }
        }
        return lines;
    }

    /** The engine's lines that the given action adds. */
    static List<String> engineLinesOf(HM64SDLActivity activity, Runnable action) throws Exception {
        int before = engineLines(activity).size();
        action.run();
        List<String> lines = engineLines(activity);
        return lines.subList(before, lines.size());
    }

    /** Waits for text from a background thread: the log writer or the importer. */
    static void awaitLog(HM64SDLActivity activity, String text) throws Exception {
        for (int i = 0; i < 100 && !log(activity).contains(text); i++) {
            Thread.sleep(50);
        }
        if (!log(activity).contains(text)) {
            fail("The log has no \"" + text + "\":\n" + log(activity));
        }
    }

    /** The touch overlay's root view, found among the views added to the activity's window manager. */
    static View overlay(HM64SDLActivity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.button_group) != null) {
                return view;
            }
        }
        throw new AssertionError("The touch overlay is not attached");
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
