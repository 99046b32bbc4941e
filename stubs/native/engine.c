/*
 * Stand-in for the native game and SDL's native side, which are not part of this repository.
 * It implements the natives that the app and the SDL stand-in declare, keeps the state that they
 * set (main started, virtual controller, buttons, axes, aux surface, picked paths) and appends one
 * line per change to the log file that the app hands it, so runs and tests can see what reached it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define AXIS_COUNT 6

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static char log_path[4096];
static char crash_path[4096];
static int main_started;
static int controller_attached;
static unsigned int buttons;
static short axes[AXIS_COUNT];
static int aux_width;
static int aux_height;
static char picked_rom[4096];
static int picked_mod_count;

/* The caller holds state_lock. */
static void log_line(const char *format, ...) {
    FILE *file;
    va_list args;
    if (log_path[0] == '\0' || (file = fopen(log_path, "a")) == NULL) {
        return;
    }
    fputs("[engine] ", file);
    va_start(args, format);
    vfprintf(file, format, args);
    va_end(args);
    fputc('\n', file);
    fclose(file);
}

static void copy_string(JNIEnv *env, jstring value, char *out, size_t size) {
    const char *chars;
    out[0] = '\0';
    if (value == NULL) {
        return;
    }
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* A new activity starts a new SDL session: nothing runs until its main starts. */
JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSetupJNI(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&state_lock);
    log_path[0] = crash_path[0] = picked_rom[0] = '\0';
    main_started = controller_attached = 0;
    buttons = 0;
    memset(axes, 0, sizeof(axes));
    aux_width = aux_height = picked_mod_count = 0;
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&state_lock);
    main_started = 1;
    log_line("main started");
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeSetLogPaths(
        JNIEnv *env, jclass cls, jstring log, jstring crash) {
    pthread_mutex_lock(&state_lock);
    copy_string(env, log, log_path, sizeof(log_path));
    copy_string(env, crash, crash_path, sizeof(crash_path));
    log_line("log paths set, crash file %s", crash_path);
    pthread_mutex_unlock(&state_lock);
}

/* Like SDL's virtual joystick, the controller can only be attached once main has started. */
JNIEXPORT jboolean JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeAttachController(JNIEnv *env, jclass cls) {
    jboolean attached;
    pthread_mutex_lock(&state_lock);
    if (main_started) {
        controller_attached = 1;
        log_line("virtual controller attached");
    } else {
        log_line("virtual controller attach refused: main has not started");
    }
    attached = controller_attached ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&state_lock);
    return attached;
}

JNIEXPORT void JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeDetachController(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&state_lock);
    controller_attached = 0;
    buttons = 0;
    memset(axes, 0, sizeof(axes));
    log_line("virtual controller detached");
    pthread_mutex_unlock(&state_lock);
}

/* Input only reaches an attached controller; a line is written when a value changes. */
JNIEXPORT void JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeSetButton(
        JNIEnv *env, jclass cls, jint button, jboolean pressed) {
    unsigned int mask = 1u << (button & 31);
    pthread_mutex_lock(&state_lock);
    if (controller_attached && ((buttons & mask) != 0) != (pressed != JNI_FALSE)) {
        buttons = pressed ? (buttons | mask) : (buttons & ~mask);
        log_line("button %d %s", button, pressed ? "down" : "up");
    }
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeSetAxis(
        JNIEnv *env, jclass cls, jint axis, jshort value) {
    pthread_mutex_lock(&state_lock);
    if (controller_attached && axis >= 0 && axis < AXIS_COUNT && axes[axis] != value) {
        axes[axis] = value;
        log_line("axis %d %d", axis, value);
    }
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeOnFileDialogResult(
        JNIEnv *env, jclass cls, jboolean success, jstring path) {
    pthread_mutex_lock(&state_lock);
    copy_string(env, path, picked_rom, sizeof(picked_rom));
    if (path == NULL) {
        log_line("file dialog result %s null", success ? "true" : "false");
    } else {
        log_line("file dialog result %s \"%s\"", success ? "true" : "false", picked_rom);
    }
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeOnFileDialogMultipleResult(
        JNIEnv *env, jclass cls, jboolean success, jobjectArray paths) {
    char path[4096];
    jsize i;
    pthread_mutex_lock(&state_lock);
    picked_mod_count = paths == NULL ? 0 : (*env)->GetArrayLength(env, paths);
    log_line("file dialog multiple result %s, %d files", success ? "true" : "false", picked_mod_count);
    for (i = 0; i < picked_mod_count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        copy_string(env, item, path, sizeof(path));
        log_line("picked file %s", path);
        (*env)->DeleteLocalRef(env, item);
    }
    pthread_mutex_unlock(&state_lock);
}

/* A null surface with no size means there is no aux surface. */
JNIEXPORT void JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeAuxSurfaceChanged(
        JNIEnv *env, jclass cls, jobject surface, jint width, jint height) {
    pthread_mutex_lock(&state_lock);
    aux_width = width;
    aux_height = height;
    if (surface == NULL && width <= 0 && height <= 0) {
        log_line("aux surface none");
    } else {
        log_line("aux surface %dx%d", width, height);
    }
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void JNICALL Java_io_github_oblaro_HM64SDLActivity_nativeCompanionTouch(
        JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y) {
    pthread_mutex_lock(&state_lock);
    log_line("companion touch %d %.3f %.3f", action, x, y);
    pthread_mutex_unlock(&state_lock);
}
