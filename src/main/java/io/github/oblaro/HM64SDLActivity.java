/*
 * Hosts the SDL-run native game and connects the Java helpers to the Android lifecycle. onCreate
 * builds them in dependency order: logging and storage first, then display policy, then the
 * virtual controller and its touch overlay, then the auxiliary display manager; later lifecycle
 * callbacks forward to them. Native code calls into Java through static bridges that read
 * currentActivity; the picker and overlay bridges post their work to the UI thread. A picker is
 * started with a request code, and onActivityResult either hands a successful pick to RomImporter
 * or reports the failure to native code itself.
 */
package io.github.oblaro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.libsdl.app.SDLActivity;

/**
 * The app's activity: SDL runs the native game in it, and it creates the Java-side parts and
 * drives them from its lifecycle. Native code calls the static bridges below from its own thread.
 */
public class HM64SDLActivity extends SDLActivity {
    /**
     * Distinct request codes let onActivityResult tell a single-document ROM pick from a
     * multi-document mod pick, so the two values must differ.
     */
    private static final int REQUEST_PICK_ROM = 1;
    private static final int REQUEST_PICK_MODS = 2;

    /**
     * Assigned before super.onCreate so a bridge called during setup already finds this instance.
     * It is volatile because native threads read it. onDestroy clears it only if it still points
     * here, so a newer activity created before an old one is destroyed keeps its reference.
     */
    static volatile HM64SDLActivity currentActivity;

    /**
     * Package-visible, like the two fields below, so helpers built with this activity can post to
     * the main thread and read its state.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the UI thread in onResume and onPause; volatile so other threads see the latest
     * value.
     */
    volatile boolean activityResumed;
    /**
     * Null until onCreate runs. setTouchControlsDisabled stores the overlay switch here, so the
     * choice outlives the activity.
     */
    SharedPreferences preferences;

    private DeviceLog deviceLog;
    private RomStorage romStorage;
    private RomImporter romImporter;
    private DisplayPolicy displayPolicy;
    private VirtualControllerSession controllerSession;
    private TouchOverlayController touchOverlay;
    private AuxPresentationManager auxPresentationManager;

    static native void nativeSetLogPaths(String logPath, String crashPath);

    static native void nativeOnFileDialogResult(boolean success, String path);

    static native void nativeOnFileDialogMultipleResult(boolean success, String[] paths);

    static native void nativeAuxSurfaceChanged(Surface surface, int width, int height);

    static native void nativeCompanionTouch(int action, float x, float y);

    static native boolean nativeAttachController();

    static native void nativeDetachController();

    /** The button and axis numbers are SDL's game controller ordinals, as in ControllerButtons. */
    static native void nativeSetButton(int button, boolean pressed);

    static native void nativeSetAxis(int axis, short value);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentActivity = this;
        super.onCreate(savedInstanceState);
        preferences = getPreferences(MODE_PRIVATE);

        deviceLog = new DeviceLog(this);
        romStorage = new RomStorage(this);
        // Data directories are resolved before anything else because the persistent logs and the
        // importer are both rooted at the app data directory.
        romStorage.resolveDataDirs();
        deviceLog.setupPersistentLogs(romStorage.getAppDataDir());
        DeviceLog.installJavaCrashHandler();
        deviceLog.configureNativeLogging();
        DeviceLog.append("onCreate");
        // Directory creation and asset extraction run after logging is live, so their messages
        // reach the log file.
        romStorage.createProgramAndModDirs();
        romStorage.extractProgramAssets();
        romImporter = new RomImporter(this, romStorage.getAppDataDir());

        displayPolicy = new DisplayPolicy(this);
        // Landscape lock, immersive mode and the fastest display mode are set here;
        // onWindowFocusChanged re-applies the last two.
        displayPolicy.lockLandscape();
        displayPolicy.applyImmersiveFullscreen();
        displayPolicy.requestHighRefreshRate();

        // The overlay needs the session to send input, and the attach is tried only after the
        // overlay exists. TouchControlsTest shows this first attempt is refused before native main
        // starts and is then retried.
        controllerSession = new VirtualControllerSession(this);
        touchOverlay = new TouchOverlayController(this, controllerSession);
        touchOverlay.setupControllerOverlay();
        controllerSession.attachTouchController();

        auxPresentationManager = new AuxPresentationManager(this);
        auxPresentationManager.setupAuxDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceLog.append("onResume");
        // The flag is raised before the helpers are resumed, and onPause clears it before they are
        // paused.
        activityResumed = true;
        controllerSession.onResume();
        auxPresentationManager.onResume();
    }

    @Override
    protected void onPause() {
        DeviceLog.append("onPause");
        activityResumed = false;
        // Cancelling pending attach retries here means only a later onResume can schedule them
        // again.
        controllerSession.cancelPendingAttachRetries();
        auxPresentationManager.onPause();
        // Helpers are paused before SDL's own onPause, the reverse of the order onResume uses.
        super.onPause();
    }

    @Override
    protected void onStop() {
        DeviceLog.append("onStop");
        auxPresentationManager.onStop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Gaining focus resets the counter that limits navigation-bar re-hides, then
            // re-applies fullscreen and the refresh mode.
            displayPolicy.resetImmersiveRehideAttempts();
            displayPolicy.applyImmersiveFullscreen();
            displayPolicy.requestHighRefreshRate();
            auxPresentationManager.onWindowFocusGained();
        }
    }

    @Override
    protected void onDestroy() {
        DeviceLog.append("onDestroy");
        // Retries are cancelled before the controller is detached, so a pending retry cannot
        // re-attach it after detachment.
        romImporter.shutdown();
        touchOverlay.detach();
        controllerSession.cancelPendingAttachRetries();
        controllerSession.detachTouchController();
        auxPresentationManager.onDestroy();
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts as picked when it is RESULT_OK with a non-null intent. A ROM pick also
        // needs a URI in getData, while mods are read from the whole intent, which may carry
        // ClipData.
        boolean picked = resultCode == RESULT_OK && data != null;
        if (requestCode == REQUEST_PICK_ROM) {
            if (picked && data.getData() != null) {
                romImporter.importRom(data.getData());
            } else {
                DeviceLog.append("ROM pick cancelled");
                // Failures are answered here at once so native code waiting on the dialog gets a
                // result; on success RomImporter reports instead. The mod failure passes an empty
                // array, not null.
                nativeOnFileDialogResult(false, null);
            }
        } else if (requestCode == REQUEST_PICK_MODS) {
            if (picked) {
                romImporter.importMods(data);
            } else {
                DeviceLog.append("Mod pick cancelled");
                nativeOnFileDialogMultipleResult(false, new String[0]);
            }
        }
    }

    /** Called by native code to let the user pick a ROM. */
    public static void openFileDialog() {
        // The volatile field is read once into a local, so an onDestroy clearing it between the
        // check and the use cannot cause a null dereference. With no activity, the request is
        // dropped and native code gets no answer.
        HM64SDLActivity activity = currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> activity.startDocumentPicker(REQUEST_PICK_ROM, false));
        }
    }

    /** Called by native code to let the user pick mod files. */
    public static void openMultipleFileDialog() {
        HM64SDLActivity activity = currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> activity.startDocumentPicker(REQUEST_PICK_MODS, true));
        }
    }

    /** Called by native code when the companion display setting changes. */
    public static void setCompanionDisabled(boolean disabled) {
        HM64SDLActivity activity = currentActivity;
        if (activity != null) {
            // Unlike the dialog bridges, this call runs on the caller's thread.
            activity.auxPresentationManager.setCompanionDisabledFromNative(disabled);
        }
    }

    /** Called by native code when the touch controls setting changes. */
    public static void setTouchControlsDisabled(boolean disabled) {
        HM64SDLActivity activity = currentActivity;
        if (activity != null) {
            // The preference is written on the caller's thread before the visibility pass is
            // posted, so that pass and later launches see the new value.
            activity.preferences.edit().putBoolean(TouchOverlayController.PREF_TOUCH_CONTROLS_DISABLED, disabled).apply();
            activity.runOnUiThread(activity.touchOverlay::applyTouchControlsVisibility);
        }
    }

    private void startDocumentPicker(int requestCode, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, so the importer is left to reject unsuitable files, for
        // example by size.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Package-private instance wrappers give the helper classes a way to call the static natives
     * through the activity.
     */
    boolean attachController() {
        return nativeAttachController();
    }

    void detachController() {
        nativeDetachController();
    }

    void setButton(int button, boolean pressed) {
        nativeSetButton(button, pressed);
    }

    void setAxis(int axis, short value) {
        nativeSetAxis(axis, value);
    }

    /**
     * Supplies the version name used in the crash report; if the package lookup fails it returns
     * "unknown".
     */
    String getAndroidVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
}
