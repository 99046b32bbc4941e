/*
 * Sets up the app's directories and copies the bundled "program" asset tree to internal storage.
 * resolveDataDirs must run first because it sets programDir, which createProgramAndModDirs and
 * extractProgramAssets both read. Asset extraction is skipped when a marker file for the current
 * install already exists. The marker is written only after a full copy, and older markers are then
 * removed.
 */
package io.github.oblaro;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class RomStorage {
    private static final String TAG = "HM64SDLActivity";
    private static final String[] USER_DATA_SUBDIRS = {"mods", "mod_config", "roms", "saves"};

    private final HM64SDLActivity activity;

    private File programDir;
    private File appDataDir;
    private File nativeModLibDir;

    RomStorage(HM64SDLActivity activity) {
        this.activity = activity;
    }

    File getProgramDir() {
        return programDir;
    }

    File getAppDataDir() {
        return appDataDir;
    }

    File getNativeModLibDir() {
        return nativeModLibDir;
    }

    /**
     * User data goes under the external app-specific files dir when available; program files
     * always go under internal storage.
     */
    void resolveDataDirs() {
        programDir = new File(activity.getFilesDir(), "program");
        appDataDir = resolveAppDataDir();
        prepareAppDataDir(appDataDir);
    }

    void createProgramAndModDirs() {
        nativeModLibDir = new File(activity.getCodeCacheDir(), "native_mods");
        if (!programDir.exists() && !programDir.mkdirs()) {
            Log.w(TAG, "Failed to create program dir: " + programDir);
            DeviceLog.append("Failed to create program dir: " + programDir);
        }
        if (!nativeModLibDir.exists() && !nativeModLibDir.mkdirs()) {
            Log.w(TAG, "Failed to create native mod library dir: " + nativeModLibDir);
            DeviceLog.append("Failed to create native mod library dir: " + nativeModLibDir);
        }
    }

    private static final String ASSET_TAG_UNKNOWN = "unknown";

    /**
     * The tag combines the version code with the last update time, so reinstalling the same
     * version still forces a new extraction.
     */
    void extractProgramAssets() {
        String tag = getAssetPayloadTag();
        boolean unknownTag = ASSET_TAG_UNKNOWN.equals(tag);
        // Marker file name is specific to the installed build
        File marker = new File(programDir, ".program_assets_" + tag);
        // Skip the copy if we have already extracted this build's assets
        if (!unknownTag && marker.exists()) {
            Log.i(TAG, "bundled program assets already extracted; skipping copy");
            DeviceLog.append("Bundled program assets already extracted (marker " + marker.getName() + ")");
            return;
        }
        try {
            Log.i(TAG, "extracting bundled program assets");
            DeviceLog.append("Extracting bundled program assets");
            // Files are overwritten in place and nothing is deleted first, so files from an older
            // asset set that are not in the new one stay in programDir.
            copyAssetTree("program", programDir);
            // Only write marker if we had valid version info
            if (!unknownTag) {
                new FileOutputStream(marker).close();
                deleteStaleAssetMarkers(marker);
            }
            Log.i(TAG, "bundled program assets extracted");
            DeviceLog.append("Bundled program assets extracted");
        } catch (IOException e) {
            marker.delete();
            Log.e(TAG, "Failed to extract bundled program assets", e);
            DeviceLog.append("Failed to extract bundled program assets", e);
        }
    }

    private String getAssetPayloadTag() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return "v" + info.getLongVersionCode() + "_" + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to read package info; forcing asset re-extract", e);
            return ASSET_TAG_UNKNOWN;
        }
    }

    private void deleteStaleAssetMarkers(File keep) {
        File[] markers = programDir.listFiles((dir, name) -> name.startsWith(".program_assets_"));
        if (markers == null) {
            return;
        }
        for (File marker : markers) {
            if (marker.equals(keep)) {
                continue;
            }
            if (!marker.delete()) {
                Log.w(TAG, "Failed to delete stale asset marker " + marker.getName());
            }
        }
    }

    /**
     * AssetManager.list returns no children for a file path, so an empty result is copied as a
     * single file; otherwise the directory is created and each child handled recursively.
     */
    private void copyAssetTree(String assetPath, File output) throws IOException {
        String[] children = activity.getAssets().list(assetPath);
        if (children == null || children.length == 0) {
            copyAssetFile(assetPath, output);
            return;
        }
        if (!output.exists() && !output.mkdirs()) {
            throw new IOException("Failed to create directory " + output);
        }
        for (String child : children) {
            copyAssetTree(assetPath + "/" + child, new File(output, child));
        }
    }

    private void copyAssetFile(String assetPath, File output) throws IOException {
        File parent = output.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory " + parent);
        }
        try (InputStream input = activity.getAssets().open(assetPath);
             FileOutputStream stream = new FileOutputStream(output)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                stream.write(buffer, 0, read);
            }
        }
    }

    private File resolveAppDataDir() {
        // getExternalFilesDir returns null when shared storage is unavailable; the fallback keeps
        // data under internal storage instead.
        File dataDir = activity.getExternalFilesDir(null);
        if (dataDir == null) {
            dataDir = new File(activity.getFilesDir(), "data");
        }
        Log.i(TAG, "Using app-scoped data dir: " + dataDir.getAbsolutePath());
        return dataDir;
    }

    /**
     * Failures are only logged, and if the root cannot be created the subdirectories are not
     * attempted.
     */
    private void prepareAppDataDir(File appDataDir) {
        if (!appDataDir.exists() && !appDataDir.mkdirs()) {
            Log.w(TAG, "Failed to create app data dir: " + appDataDir);
            return;
        }
        for (String subdir : USER_DATA_SUBDIRS) {
            File candidate = new File(appDataDir, subdir);
            if (!candidate.exists() && !candidate.mkdirs()) {
                Log.w(TAG, "Failed to create app data subdir: " + candidate);
            }
        }
    }
}
