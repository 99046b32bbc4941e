/*
 * Robolectric tests of what a launch leaves behind: storage directories, extracted program assets,
 * log and crash files, and the virtual controller's attach sequence. awaitLog polls because a
 * background thread writes the log. TestApp installs a default crash handler before the first
 * launch, and the crash test checks that exceptions are passed on to it.
 */
package io.github.oblaro;

import static io.github.oblaro.TestApp.awaitLog;
import static io.github.oblaro.TestApp.dataDir;
import static io.github.oblaro.TestApp.engineLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchSetsUpStorageLogsAndTheController() throws Exception {
        HM64SDLActivity activity = TestApp.launch().get();

        // Subdirectories are created under the external files dir; program assets go under files
        // and native mods under the code cache.
        for (String subdir : new String[] {"mods", "mod_config", "roms", "saves"}) {
            assertTrue(subdir, new File(dataDir(activity), subdir).isDirectory());
        }
        assertTrue(new File(activity.getFilesDir(), "program/README.txt").isFile());
        assertTrue(new File(activity.getCodeCacheDir(), "native_mods").isDirectory());
        awaitLog(activity, "==== Harvest Moon 64: Recompiled Android startup ====");
        awaitLog(activity, "Bundled program assets extracted");
        // The first attach is refused because native main has not started; the retry that runs
        // during launch's idle then succeeds.
        assertEquals(Arrays.asList(
                "log paths set, crash file " + new File(dataDir(activity), "HM64Recompiled_crash.txt"),
                "virtual controller attach refused: main has not started",
                "main started",
                "virtual controller attached"), engineLines(activity));
        assertTrue(TestApp.overlay(activity).isAttachedToWindow());
    }

    @Test
    public void extractionRunsOncePerBuildAndDropsStaleMarkers() throws Exception {
        File programDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "program");
        // A marker with an old name must be deleted and replaced by exactly one current marker.
        File staleMarker = new File(programDir, ".program_assets_v0_0");
        assertTrue(programDir.mkdirs() && staleMarker.createNewFile());

        ActivityController<HM64SDLActivity> first = TestApp.launch();
        String[] markers = programDir.list((dir, name) -> name.startsWith(".program_assets_"));
        assertEquals(1, markers.length);
        assertFalse(staleMarker.exists());
        File extracted = new File(programDir, "README.txt");
        // Changing an extracted file shows that the second launch skips extraction instead of
        // overwriting it.
        Files.write(extracted.toPath(), "changed by the user".getBytes());
        first.pause().stop().destroy();
        // Writer threads of the first launch's log are found by name; once the second launch
        // replaces the log, each must stop within 5 s.
        List<Thread> oldWriters = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("hm64-devicelog")).collect(Collectors.toList());

        HM64SDLActivity second = TestApp.launch().get();
        for (Thread writer : oldWriters) {
            writer.join(5000);
            assertFalse("A replaced log's writer still runs", writer.isAlive());
        }
        awaitLog(second, "Bundled program assets already extracted (marker " + markers[0] + ")");
        assertEquals("changed by the user", new String(Files.readAllBytes(extracted.toPath())));
    }

    @Test
    public void crashIsWrittenWithTheVersionNameThenHandedOn() throws Exception {
        HM64SDLActivity activity = TestApp.launch().get();
        IllegalStateException crash = new IllegalStateException("boom");

        // Calling the default handler directly simulates an uncaught exception without killing the
        // test thread. The handler must write the crash file with the version name, log the event
        // and pass the exception to the handler TestApp set earlier.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        String crashFile = new String(Files.readAllBytes(
                new File(dataDir(activity), "HM64Recompiled_crash.txt").toPath()));
        assertTrue(crashFile, crashFile.contains("App version: 1.0"));
        assertTrue(crashFile, crashFile.contains("java.lang.IllegalStateException: boom"));
        awaitLog(activity, "Uncaught Java exception on " + Thread.currentThread().getName());
        assertTrue(TestApp.handedOnCrashes.contains(crash));
    }
}
