package io.github.oblaro;

import static io.github.oblaro.TestApp.awaitLog;
import static io.github.oblaro.TestApp.dataDir;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RomImportTest {
    /** A document provider as the system picker hands it back: content://picked/NAME. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Static because Robolectric instantiates the provider itself; setUp points it at each
         * test's folder.
         */
        static File dir;
        /**
         * -1 reports the file's real length; other values override SIZE, so the size limit can be
         * tested without a large file.
         */
        static long reportedSize = -1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns one row with name and size, the two columns the size and naming tests depend
            // on.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            File file = new File(dir, uri.getLastPathSegment());
            cursor.addRow(new Object[] {file.getName(), reportedSize >= 0 ? reportedSize : file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only, as a picked document is.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder userFiles = new TemporaryFolder();

    private HM64SDLActivity activity;

    @Before
    public void setUp() {
        // Reset before each test because these fields are static and outlive a test.
        PickedFiles.dir = userFiles.getRoot();
        PickedFiles.reportedSize = -1;
        // Registered before launch so the authority resolves when the importer opens the URIs.
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        activity = TestApp.launch().get();
    }

    private Uri userFile(String name, int... bytes) throws Exception {
        // The int arguments are truncated to bytes, so 0x80 is stored as the byte 0x80.
        byte[] content = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            content[i] = (byte) bytes[i];
        }
        Files.write(new File(userFiles.getRoot(), name).toPath(), content);
        // The name is encoded so an unsafe name such as a:b?.n64 stays a single path segment.
        return Uri.parse("content://picked/" + Uri.encode(name));
    }

    /** Native code asks for the picker; the user's pick comes back as Android returns it. */
    private Intent pick(boolean multiple, int resultCode, Intent result) {
        if (multiple) {
            HM64SDLActivity.openMultipleFileDialog();
        } else {
            HM64SDLActivity.openFileDialog();
        }
        // The bridge posts to the UI thread, so the looper must run before the started picker
        // intent can be fetched.
        TestApp.idle(10);
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The result is fed back through onActivityResult with the request code the picker was
        // started with.
        shadow.receiveResult(picker, resultCode, result);
        return picker;
    }

    private static byte[] bytesOf(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void pickedV64RomIsStoredAsZ64AndReachesTheEngine() throws Exception {
        // A .v64 file has each byte pair swapped: 37 80 40 12 01 02 is stored as 80 37 12 40 02
        // 01, under its original name.
        Uri rom = userFile("game.v64", 0x37, 0x80, 0x40, 0x12, 0x01, 0x02);

        Intent picker = pick(false, Activity.RESULT_OK, new Intent().setData(rom));

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        File stored = new File(dataDir(activity), "roms/game.v64");
        awaitLog(activity, "file dialog result true \"" + stored + "\"");
        assertArrayEquals(new byte[] {(byte) 0x80, 0x37, 0x12, 0x40, 0x02, 0x01}, bytesOf(stored));
    }

    @Test
    public void pickedModsAreCopiedAndReachTheEngine() throws Exception {
        Intent result = new Intent();
        // Mods come back as ClipData holding two URIs, the form a multiple pick returns; they are
        // copied into the cache's mod_imports folder.
        result.setClipData(ClipData.newRawUri("mods", userFile("one.pak", 1)));
        result.getClipData().addItem(new ClipData.Item(userFile("two.pak", 2)));

        Intent picker = pick(true, Activity.RESULT_OK, result);

        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        File imports = new File(activity.getCacheDir(), "mod_imports");
        awaitLog(activity, "file dialog multiple result true, 2 files");
        awaitLog(activity, "picked file " + new File(imports, "one.pak"));
        awaitLog(activity, "picked file " + new File(imports, "two.pak"));
        assertArrayEquals(new byte[] {2}, bytesOf(new File(imports, "two.pak")));
    }

    @Test
    public void n64OrderUnsafeNamesAndRepeatedNamesAreHandled() throws Exception {
        // .n64 order reverses each 4-byte word: 40 12 37 80 becomes 80 37 12 40, and 0D 0C 0B 0A
        // becomes 0A 0B 0C 0D. ':' and '?' become '_', and importing the same name again adds -1
        // before the extension.
        Uri rom = userFile("a:b?.n64", 0x40, 0x12, 0x37, 0x80, 0x0D, 0x0C, 0x0B, 0x0A);

        pick(false, Activity.RESULT_OK, new Intent().setData(rom));
        awaitLog(activity, "roms/a_b_.n64\"");
        pick(false, Activity.RESULT_OK, new Intent().setData(rom));
        awaitLog(activity, "roms/a_b_-1.n64\"");

        byte[] z64 = {(byte) 0x80, 0x37, 0x12, 0x40, 0x0A, 0x0B, 0x0C, 0x0D};
        assertArrayEquals(z64, bytesOf(new File(dataDir(activity), "roms/a_b_.n64")));
        assertArrayEquals(z64, bytesOf(new File(dataDir(activity), "roms/a_b_-1.n64")));
    }

    @Test
    public void oversizedAndTinyRomsFail() throws Exception {
        // A reported size one byte over 64 MiB fails before any copy is kept. A 3-byte file fails
        // as well, with a different form of failure line, and neither leaves a file in roms.
        PickedFiles.reportedSize = 64L * 1024 * 1024 + 1;
        pick(false, Activity.RESULT_OK, new Intent().setData(userFile("big.z64", 0x80, 0x37, 0x12, 0x40)));
        awaitLog(activity, "file dialog result false null");
        assertEquals(0, new File(dataDir(activity), "roms").list().length);

        PickedFiles.reportedSize = -1;
        pick(false, Activity.RESULT_OK, new Intent().setData(userFile("tiny.z64", 0x80, 0x37, 0x12)));
        awaitLog(activity, "file dialog result false \"\"");
        assertEquals(0, new File(dataDir(activity), "roms").list().length);
    }

    @Test
    public void cancelledOrEmptyPicksFail() throws Exception {
        // A cancelled ROM pick reports false with null, and a cancelled mod pick reports false
        // with no files. An OK result carrying neither data nor ClipData ends in the same empty
        // multiple result, so that line appears twice.
        pick(false, Activity.RESULT_CANCELED, null);
        awaitLog(activity, "file dialog result false null");

        pick(true, Activity.RESULT_CANCELED, null);
        awaitLog(activity, "file dialog multiple result false, 0 files");

        pick(true, Activity.RESULT_OK, new Intent());
        awaitLog(activity, "Mod import produced no files");
        assertEquals(2, TestApp.engineLines(activity).stream()
                .filter(line -> line.equals("file dialog multiple result false, 0 files")).count());
    }
}
