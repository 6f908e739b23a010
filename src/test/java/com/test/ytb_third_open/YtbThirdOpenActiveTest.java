/*
 * Drives YtbThirdOpenActive under Robolectric with view and send intents and checks what it passes
 * on to PandoraEntry. Each case goes through open, which creates the activity, requires it to be
 * finishing behind a black window and returns the intent it started. The tests then read that
 * intent's third_file_local_path and data_string extras. Fixture files hold their own name as
 * content, so a copy can be checked byte for byte against its source.
 */
package com.test.ytb_third_open;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;

import com.xxx.xyz.SampleFileProvider;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YtbThirdOpenActiveTest {

    /**
     * Creates the directory if needed and writes the file's name into it as UTF-8, overwriting any
     * existing file; for example, label.pdf holds the nine bytes "label.pdf".
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Opens the entry with the intent; answers the intent it starts PandoraEntry with. */
    private static Intent open(Intent intent) {
        ActivityController<YtbThirdOpenActive> controller = Robolectric.buildActivity(YtbThirdOpenActive.class, intent).create();
        YtbThirdOpenActive activity = controller.get();
        // Only create() has run, so the activity must already have asked to finish during
        // onCreate.
        assertTrue(activity.isFinishing());
        // The cast throws ClassCastException if the window background is not a plain colour
        // drawable.
        ColorDrawable background = (ColorDrawable) activity.getWindow().getDecorView().getBackground();
        assertEquals(Color.BLACK, background.getColor());
        // Returns null when nothing was started, so the next line would fail with a
        // NullPointerException rather than an assertion message.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void viewAndSendCopyTheFileToTheCacheAndStartTheApp() throws Exception {
        File shared = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "label.pdf");
        Uri viewed = Uri.fromFile(shared);
        Intent started = open(new Intent(Intent.ACTION_VIEW, viewed));
        // A missing extra gives null, and the File constructor then throws.
        File copy = new File(started.getStringExtra("third_file_local_path"));
        assertEquals(RuntimeEnvironment.getApplication().getExternalCacheDir(), copy.getParentFile());
        assertEquals("label.pdf", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // The view case passes the URI string on unchanged, while the send case below expects an
        // empty string.
        assertEquals(viewed.toString(), started.getStringExtra("data_string"));

        // photo.png is written into the folder assigned to SampleFileProvider, and the send intent
        // names it by a content URI under the provider's authority.
        SampleFileProvider.folder = shared.getParentFile();
        file(SampleFileProvider.folder, "photo.png");
        // Registers the provider with Robolectric so that content URIs with this authority resolve
        // through the application's ContentResolver.
        Robolectric.setupContentProvider(SampleFileProvider.class, SampleFileProvider.AUTHORITY);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + SampleFileProvider.AUTHORITY + "/photo.png"));
        started = open(send);
        copy = new File(started.getStringExtra("third_file_local_path"));
        assertEquals("photo.png", copy.getName());
        assertEquals("photo.png", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals("", started.getStringExtra("data_string"));

        // a file that isn't there, by either scheme, starts the app with no path
        started = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(SampleFileProvider.folder, "gone.pdf"))));
        assertEquals("", started.getStringExtra("third_file_local_path"));
        started = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + SampleFileProvider.AUTHORITY + "/gone.pdf")));
        assertEquals("", started.getStringExtra("third_file_local_path"));
    }

    @Test
    public void aFileInTheAppsOwnDataDirectoryIsNotCopied() throws Exception {
        // The file exists under the application's dataDir, so an empty path here comes from its
        // location and not from a missing file.
        File own = file(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files"), "secret.db");
        Intent started = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own)));
        assertEquals("", started.getStringExtra("third_file_local_path"));
    }
}
