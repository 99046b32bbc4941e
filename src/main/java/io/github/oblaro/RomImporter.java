/*
 * Imports user-picked ROM and mod files from content URIs into app storage on one background
 * thread and reports each outcome to native code. importRom and importMods only queue work on the
 * single-thread executor, so imports run one at a time in request order. A ROM is size-checked,
 * copied under a unique sanitized name, then rewritten in place into z64 byte order if its header
 * shows another order. Mod files are copied unchanged into a cache subdirectory. The two notify
 * methods share nativeCallLock and nativeCallsDisabled with shutdown, so no native callback starts
 * once shutdown has set the flag.
 */
package io.github.oblaro;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RomImporter {
    private static final String TAG = "RomImporter";
    private static final long MAX_ROM_SIZE_BYTES = 64L * 1024L * 1024L;
    private static final int COPY_CHUNK_BYTES = 1024 * 1024;

    private final HM64SDLActivity activity;
    private final File appDataDir;
    /**
     * Single worker thread: a ROM import and a mod import never copy at the same time, and results
     * reach native code in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object nativeCallLock = new Object();
    /**
     * Volatile so the unlocked checks in importRom and importMods see the value set by shutdown;
     * the notify methods read it again under nativeCallLock.
     */
    private volatile boolean nativeCallsDisabled;

    RomImporter(HM64SDLActivity activity, File appDataDir) {
        this.activity = activity;
        this.appDataDir = appDataDir;
    }

    void importRom(Uri uri) {
        if (nativeCallsDisabled) {
            Log.w(TAG, "ROM import requested after shutdown; ignoring");
            return;
        }
        executor.execute(() -> doImportRom(uri));
    }

    void importMods(Intent resultData) {
        if (nativeCallsDisabled) {
            Log.w(TAG, "Mod import requested after shutdown; ignoring");
            return;
        }
        executor.execute(() -> doImportMods(resultData));
    }

    /**
     * Setting the flag under the lock waits for any native callback already running, and every
     * later callback sees the flag and is dropped. executor.shutdown still lets queued imports
     * run, but they can no longer reach native code.
     */
    void shutdown() {
        synchronized (nativeCallLock) {
            nativeCallsDisabled = true;
        }
        executor.shutdown();
    }

    private void notifyRomResult(boolean success, String path) {
        synchronized (nativeCallLock) {
            if (nativeCallsDisabled) {
                Log.w(TAG, "Dropping ROM import result after shutdown (success=" + success + ")");
                DeviceLog.append("Dropping ROM import result after shutdown (success=" + success + ")");
                return;
            }
            HM64SDLActivity.nativeOnFileDialogResult(success, path);
        }
    }

    private void notifyModResult(boolean success, String[] paths) {
        synchronized (nativeCallLock) {
            if (nativeCallsDisabled) {
                Log.w(TAG, "Dropping mod import result after shutdown (success=" + success + ")");
                DeviceLog.append("Dropping mod import result after shutdown (success=" + success + ")");
                return;
            }
            HM64SDLActivity.nativeOnFileDialogMultipleResult(success, paths);
        }
    }

    /**
     * A too-large stream reports (false, null) and any other failure reports (false, ""), so the
     * native side gets different failure paths for the two cases.
     */
    private void doImportRom(Uri uri) {
        File destination = null;
        try {
            DeviceLog.append("handlePickedFile uri=" + uri);
            // queryFileSize returns -1 when the provider reports no size, which passes this check;
            // the byte limit in copyUriToFile is then the only guard.
            long pickedSize = queryFileSize(uri);
            if (pickedSize > MAX_ROM_SIZE_BYTES) {
                DeviceLog.append("Rejected picked file: reported size " + pickedSize
                        + " exceeds the 64 MB N64 ROM limit");
                notifyRomResult(false, null);
                return;
            }

            File romDir = getRomDir();
            if (!romDir.exists() && !romDir.mkdirs()) {
                throw new IOException("Failed to create ROM dir: " + romDir);
            }

            String displayName = getDisplayName(uri);
            DeviceLog.append("Picked file displayName=" + displayName);
            // destination is assigned before the copy so the catch blocks can delete a partial
            // file.
            destination = uniqueFileForName(romDir, sanitizeFileName(displayName));
            copyUriToFile(uri, destination, MAX_ROM_SIZE_BYTES);
            Log.i(TAG, "Copied selected file to " + destination.getAbsolutePath());

            String sourceFormat = normalizeRomInPlace(destination);
            DeviceLog.append("Picked ROM at " + destination.getAbsolutePath()
                    + " size=" + destination.length()
                    + " sourceFormat=" + sourceFormat);
            DeviceLog.append("Calling nativeOnFileDialogResult");
            notifyRomResult(true, destination.getAbsolutePath());
            DeviceLog.append("nativeOnFileDialogResult returned");
        } catch (RomTooLargeException e) {
            if (destination != null) {
                destination.delete();
            }
            DeviceLog.append("Rejected picked file: larger than the 64 MB N64 ROM limit (" + uri + ")");
            notifyRomResult(false, null);
        } catch (Exception e) {
            // A partial or invalid copy is removed, as in the too-large case.
            if (destination != null) {
                destination.delete();
            }
            Log.e(TAG, "Failed to import selected file", e);
            DeviceLog.append("Failed to import selected file", e);
            notifyRomResult(false, "");
        }
    }

    /**
     * ClipData is read first because a multi-select result lists its items there; getData is used
     * only when there is no ClipData. An exception on any item fails the whole batch, and an empty
     * result is also reported as failure.
     */
    private void doImportMods(Intent resultData) {
        try {
            File modImportDir = getModImportDir();
            ArrayList<String> importedPaths = new ArrayList<>();

            ClipData clipData = resultData.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    // Clip items without a URI are skipped and do not count as imported.
                    if (uri != null) {
                        importedPaths.add(copyPickedModFile(uri, modImportDir));
                    }
                }
            } else if (resultData.getData() != null) {
                importedPaths.add(copyPickedModFile(resultData.getData(), modImportDir));
            }

            if (importedPaths.isEmpty()) {
                DeviceLog.append("Mod import produced no files");
                notifyModResult(false, new String[0]);
                return;
            }
            notifyModResult(true, importedPaths.toArray(new String[0]));
        } catch (Exception e) {
            Log.e(TAG, "Failed to import selected mod file(s)", e);
            DeviceLog.append("Failed to import selected mod file(s)", e);
            notifyModResult(false, new String[0]);
        }
    }

    private String copyPickedModFile(Uri uri, File modImportDir) throws IOException {
        String displayName = getDisplayName(uri);
        File destination = uniqueFileForName(modImportDir, sanitizeFileName(displayName));
        // Long.MAX_VALUE is a limit totalRead cannot exceed, so mod copies have no size cap.
        copyUriToFile(uri, destination, Long.MAX_VALUE);
        Log.i(TAG, "Copied selected mod file to " + destination.getAbsolutePath());
        return destination.getAbsolutePath();
    }

    /**
     * Streams the URI into destination in 1 MiB chunks. The running total is checked before each
     * write, so with maxBytes of 64 MiB a read that takes the total to 64 MiB plus 1 byte throws
     * RomTooLargeException and that chunk is never written.
     */
    private void copyUriToFile(Uri uri, File destination, long maxBytes) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream input = resolver.openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) {
                throw new IOException("Content resolver returned null stream for " + uri);
            }
            byte[] buffer = new byte[COPY_CHUNK_BYTES];
            int bytesRead;
            long totalRead = 0;
            while ((bytesRead = input.read(buffer)) != -1) {
                totalRead += bytesRead;
                if (totalRead > maxBytes) {
                    throw new RomTooLargeException("Stream exceeds " + maxBytes + " bytes: " + uri);
                }
                output.write(buffer, 0, bytesRead);
            }
        }
    }

    // Detects the ROM byte order from its header and rewrites v64/n64 dumps into z64 order
    private static String normalizeRomInPlace(File romFile) throws IOException {
        int b0, b1, b2, b3;
        try (FileInputStream fis = new FileInputStream(romFile)) {
            byte[] header = new byte[4];
            int read = 0;
            // A single read may return fewer than 4 bytes, so the loop keeps reading until the
            // header is full or the stream ends.
            while (read < 4) {
                int n = fis.read(header, read, 4 - read);
                if (n < 0) break;
                read += n;
            }
            if (read < 4) {
                throw new IOException("Picked file is too small to be an N64 ROM");
            }
            b0 = header[0] & 0xFF;
            b1 = header[1] & 0xFF;
            b2 = header[2] & 0xFF;
            b3 = header[3] & 0xFF;
        }

        String format;
        // Worked example: a v64 header 37 80 40 12 and an n64 header 40 12 37 80 both become 80 37
        // 12 40 after swapChunk, the z64 header this branch matches.
        if (b0 == 0x80 && b1 == 0x37) {
            format = "z64";
        } else if (b0 == 0x37 && b1 == 0x80) {
            format = "v64";
        } else if (b0 == 0x40 && b1 == 0x12 && b2 == 0x37 && b3 == 0x80) {
            format = "n64";
        } else {
            format = "unknown";
        }

        if (!format.equals("v64") && !format.equals("n64")) {
            return format;
        }

        File temp = new File(romFile.getParentFile(), romFile.getName() + ".byteswap.tmp");
        try {
            try (FileInputStream input = new FileInputStream(romFile);
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[COPY_CHUNK_BYTES];
                int pending = 0;
                int read;
                // Bytes are collected until the 1 MiB buffer is full before swapping. Because the
                // buffer size is a multiple of 4, every swap group falls inside one call, even
                // when a read returns an odd number of bytes.
                while ((read = input.read(buffer, pending, buffer.length - pending)) != -1) {
                    pending += read;
                    if (pending == buffer.length) {
                        swapChunk(buffer, pending, format);
                        output.write(buffer, 0, pending);
                        pending = 0;
                    }
                }
                if (pending > 0) {
                    swapChunk(buffer, pending, format);
                    output.write(buffer, 0, pending);
                }
            }
            // If the plain rename fails, the original is deleted and the rename tried again; the
            // exception is thrown only when both attempts fail.
            if (!temp.renameTo(romFile) && (!romFile.delete() || !temp.renameTo(romFile))) {
                throw new IOException("Failed to replace ROM with byte-swapped copy: " + romFile);
            }
        } finally {
            // After a successful rename the temp file no longer exists and this delete has nothing
            // to remove; on failure it removes the partial copy.
            temp.delete();
        }
        return format;
    }

    /**
     * v64 swaps each byte pair and n64 reverses each 4-byte group. The loop bounds leave any
     * trailing 1 to 3 bytes that do not fill a group unchanged.
     */
    private static void swapChunk(byte[] buffer, int length, String format) {
        if (format.equals("v64")) {
            for (int i = 0; i + 1 < length; i += 2) {
                byte tmp = buffer[i];
                buffer[i] = buffer[i + 1];
                buffer[i + 1] = tmp;
            }
            return;
        }
        for (int i = 0; i + 3 < length; i += 4) {
            byte tmp = buffer[i];
            buffer[i] = buffer[i + 3];
            buffer[i + 3] = tmp;
            tmp = buffer[i + 1];
            buffer[i + 1] = buffer[i + 2];
            buffer[i + 2] = tmp;
        }
    }

    private File getRomDir() {
        return new File(appDataDir, "roms");
    }

    private File getModImportDir() {
        File dir = new File(activity.getCacheDir(), "mod_imports");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Failed to create mod import dir: " + dir);
        }
        return dir;
    }

    /**
     * Returns -1 when the provider gives no row, no SIZE column, a null size, or throws.
     */
    private long queryFileSize(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    return cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to query size for " + uri, e);
        }
        return -1;
    }

    /**
     * Falls back to the URI's last path segment, then to "selected.rom", when the provider gives
     * no usable display name.
     */
    private String getDisplayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    String name = cursor.getString(nameIndex);
                    if (name != null && !name.isEmpty()) {
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to query display name for " + uri, e);
        }

        String path = uri.getLastPathSegment();
        return path == null || path.isEmpty() ? "selected.rom" : path;
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore. For example, "a/b:c.z64" becomes
     * "a_b_c.z64", and a name that is blank after trimming becomes "selected.rom".
     */
    private static String sanitizeFileName(String name) {
        String sanitized = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return sanitized.isEmpty() ? "selected.rom" : sanitized;
    }

    /**
     * Adds -1, -2 and so on before the extension until a name is free: with game.z64 and
     * game-1.z64 taken, this returns game-2.z64. A dot at index 0 does not count as an extension,
     * so ".cfg" becomes ".cfg-1".
     */
    private static File uniqueFileForName(File dir, String name) {
        File destination = new File(dir, name);
        if (!destination.exists()) {
            return destination;
        }

        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int i = 1;
        while (true) {
            File candidate = new File(dir, base + "-" + i + ext);
            if (!candidate.exists()) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * Subclass of IOException, so doImportRom's earlier catch can tell an oversized stream apart
     * from other I/O errors.
     */
    private static final class RomTooLargeException extends IOException {
        RomTooLargeException(String message) {
            super(message);
        }
    }
}
