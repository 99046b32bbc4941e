/*
 * Buffers timestamped diagnostic lines in a bounded in-memory queue and writes them to an appended
 * log file from a low-priority daemon thread, while crash reports skip the queue and are written
 * synchronously. A single static instance serves the static entry points; building a new one makes
 * it current and interrupts the old writer. setupPersistentLogs must run before logging has any
 * effect, because appendLog discards messages while logFile is null. pendingLock guards the queue
 * and drop counter, and fileLock serialises log-file writes so the writer thread and the crash
 * path never interleave batches.
 */
package io.github.oblaro;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Crash and diagnostics file writer. Owns two files in the given directory:
 * {@link #LOG_FILE_NAME} (appended log of activity flow + exceptions)
 * and {@link #CRASH_FILE_NAME} (crash dump that's overwritten each
 * crash). All Java-side diagnostics funnel through {@link #append(String)}
 * and {@link #append(String, Throwable)}; crash calls use static
 * convenience wrappers.
 */
final class DeviceLog {
    private static final String TAG = "HM64SDLActivity";
    private static final String LOG_FILE_NAME = "HM64Recompiled.log";
    private static final String CRASH_FILE_NAME = "HM64Recompiled_crash.txt";
    /**
     * Queue cap: once this many entries are waiting, further entries are only counted, and the
     * count is written as a notice with the next batch.
     */
    private static final int MAX_PENDING_ENTRIES = 512;
    /**
     * SimpleDateFormat is not thread-safe, so each thread (caller, writer, crash handler) gets its
     * own formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                }
            };

    /**
     * volatile so static calls from any thread see the newest instance without locking.
     */
    private static volatile DeviceLog instance;
    private static boolean javaCrashHandlerInstalled;
    private static Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;

    private final HM64SDLActivity activity;
    private final Object pendingLock = new Object();
    private final Object fileLock = new Object();
    private final ArrayDeque<String> pendingEntries = new ArrayDeque<>();
    private volatile File logFile;
    private volatile File crashFile;
    private Thread writerThread;
    /**
     * Entries refused by enqueue since the last batch; guarded by pendingLock and reset when the
     * notice is written.
     */
    private int droppedEntries;

    DeviceLog(HM64SDLActivity activity) {
        this.activity = activity;
        // Each construction replaces the global instance; the replaced one's writer flushes and
        // exits.
        DeviceLog previous = instance;
        instance = this;
        // If the old writer is mid-write rather than waiting, the interrupt flag stays set and its
        // next wait throws at once, so it still flushes and exits.
        if (previous != null && previous.writerThread != null) {
            previous.writerThread.interrupt();
        }
    }

    /** No-op when no DeviceLog has been constructed yet. */
    static void append(String message) {
        DeviceLog log = instance;
        if (log != null) log.appendLog(message);
    }

    static void append(String message, Throwable throwable) {
        DeviceLog log = instance;
        if (log != null) log.appendLog(message, throwable);
    }

    static void writeCrash(String prefix, Throwable throwable) {
        DeviceLog log = instance;
        if (log != null) log.writeJavaCrash(prefix, throwable);
    }

    // Sets up the log and crash file paths, starts the writer thread and
    // writes a startup banner.
    void setupPersistentLogs(File dataDir) {
        // Only paths are set here; FileWriter creates the files on first write.
        logFile = new File(dataDir, LOG_FILE_NAME);
        crashFile = new File(dataDir, CRASH_FILE_NAME);
        startWriterThread();

        // An empty message still produces a timestamped line, which separates sessions in the
        // appended file.
        appendLog("");
        appendLog("==== Harvest Moon 64: Recompiled Android startup ====");
        appendLog("Device=" + Build.MANUFACTURER + " " + Build.MODEL +
                " SDK=" + Build.VERSION.SDK_INT + " ABI=" + Build.SUPPORTED_ABIS[0]);
    }

    // Records uncaught Java exceptions, then defers to the previous handler.
    static void installJavaCrashHandler() {
        if (javaCrashHandlerInstalled) return;
        javaCrashHandlerInstalled = true;
        // Captured before replacing it so the new handler can chain to it.
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (HM64SDLActivity.currentActivity != null) {
                writeCrash("Uncaught Java exception on " + thread.getName(), throwable);
            }
            if (previousUncaughtExceptionHandler != null) {
                previousUncaughtExceptionHandler.uncaughtException(thread, throwable);
            } else {
                // With no earlier handler to defer to, the process ends with status 2 instead of
                // continuing after the uncaught exception.
                System.exit(2);
            }
        });
    }

    // Hand native code the paths for breadcrumb and fatal logs.
    void configureNativeLogging() {
        try {
            // logFile and crashFile are null until setupPersistentLogs runs, so this must be
            // called after it.
            HM64SDLActivity.nativeSetLogPaths(logFile.getAbsolutePath(), crashFile.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            appendLog("Native logging is unavailable", e);
        }
    }

    private void appendLog(String message) {
        if (logFile == null) return;
        enqueue(timestamp() + " " + message + "\n");
    }

    private void appendLog(String prefix, Throwable throwable) {
        if (logFile == null) return;
        enqueue(formatEntry(prefix, throwable));
    }

    // Writes the entry synchronously to the log, then overwrites the crash file.
    private void writeJavaCrash(String prefix, Throwable throwable) {
        // Formatting happens before taking fileLock to keep the locked section short.
        String entry = formatEntry(prefix, throwable);
        synchronized (fileLock) {
            // Writing under fileLock with the crash entry as the extra drains any queued lines
            // first, so earlier lines precede the crash entry, without depending on the writer
            // thread running again.
            writeBatchLocked(entry);
        }
        // Falls back to the app files directory when setupPersistentLogs has not run.
        File target = crashFile != null
                ? crashFile
                : new File(activity.getFilesDir(), CRASH_FILE_NAME);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opened without append, so the file holds only the latest crash.
        try (PrintWriter writer = new PrintWriter(new FileWriter(target, false))) {
            writer.println("Harvest Moon 64: Recompiled Android crash");
            writer.println(timestamp());
            writer.println(prefix);
            writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
            writer.println("Android SDK: " + Build.VERSION.SDK_INT);
            writer.println("App version: " + activity.getAndroidVersionName());
            writer.println();
            throwable.printStackTrace(writer);
        } catch (IOException ioException) {
            Log.w(TAG, "Failed to write crash file", ioException);
        }
    }

    private void enqueue(String entry) {
        synchronized (pendingLock) {
            // Drops the new entry instead of blocking the caller; e.g. with 512 queued and three
            // more calls, droppedEntries becomes 3 and the next batch ends with "(3 log lines
            // dropped: writer backlog)".
            if (pendingEntries.size() >= MAX_PENDING_ENTRIES) {
                droppedEntries++;
            } else {
                pendingEntries.add(entry);
            }
            // Notifies even on a drop so a waiting writer drains the full queue.
            pendingLock.notify();
        }
    }

    private void startWriterThread() {
        // At most one writer per instance; repeated setup calls reuse it.
        if (writerThread != null) return;
        writerThread = new Thread(this::runWriterLoop, "hm64-devicelog");
        // Daemon so the thread does not keep the process alive; lines still queued when the
        // process ends are not written.
        writerThread.setDaemon(true);
        writerThread.setPriority(Thread.MIN_PRIORITY);
        writerThread.start();
    }

    private void runWriterLoop() {
        while (true) {
            try {
                synchronized (pendingLock) {
                    // Loop guards against spurious wakeups and only leaves with at least one
                    // entry.
                    while (pendingEntries.isEmpty()) {
                        pendingLock.wait();
                    }
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt status; flushPending does not wait, so the final flush
                // still writes.
                Thread.currentThread().interrupt();
                flushPending();
                return;
            }
            // Called outside pendingLock so file I/O never blocks threads that enqueue.
            flushPending();
        }
    }

    private void flushPending() {
        synchronized (fileLock) {
            writeBatchLocked(null);
        }
    }

    private void writeBatchLocked(String extraEntry) {
        // Read the volatile field once so the whole batch goes to one file.
        File target = logFile;
        if (target == null) return;

        String[] snapshot;
        int dropped;
        synchronized (pendingLock) {
            // A drop count alone never needs writing: drops happen only while the queue is full,
            // and both are cleared together here.
            if (pendingEntries.isEmpty() && extraEntry == null) return;
            // Snapshot and clear under pendingLock, then write outside it.
            snapshot = pendingEntries.toArray(new String[0]);
            pendingEntries.clear();
            dropped = droppedEntries;
            droppedEntries = 0;
        }

        try (FileWriter writer = new FileWriter(target, true)) {
            for (String entry : snapshot) {
                writer.write(entry);
            }
            if (dropped > 0) {
                writer.write(timestamp() + " (" + dropped + " log lines dropped: writer backlog)\n");
            }
            if (extraEntry != null) {
                writer.write(extraEntry);
            }
        } catch (IOException ioException) {
            // The snapshot was already cleared, so a failed batch is lost and reported only to
            // logcat.
            Log.w(TAG, "Failed to write persistent log", ioException);
        }
    }

    private static String formatEntry(String prefix, Throwable throwable) {
        StringWriter buffer = new StringWriter(256);
        PrintWriter writer = new PrintWriter(buffer);
        writer.print(timestamp());
        writer.print(" ");
        writer.println(prefix);
        // The stack trace follows the header line, so one entry spans several lines.
        throwable.printStackTrace(writer);
        writer.flush();
        return buffer.toString();
    }

    private static String timestamp() {
        return TIMESTAMP_FORMAT.get().format(new Date());
    }
}
