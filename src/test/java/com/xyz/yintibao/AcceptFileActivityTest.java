/*
 * Checks that AcceptFileActivity passes a viewed file or content link on to the app under its own
 * scheme, and that the WeChat entry activity finishes as soon as it is created.
 */
package com.xyz.yintibao;

import android.content.Intent;
import android.net.Uri;

import com.xxx.xyz.wxapi.WXEntryActivity;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcceptFileActivityTest {

    @Test
    public void viewOfAFileOrAContentLinkOpensItInTheAppByItsScheme() {
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // start below must reach a real target.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/label.pdf"));
        AcceptFileActivity activity = Robolectric.buildActivity(AcceptFileActivity.class, view).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("yintibao://file:///sdcard/Download/label.pdf", started.getDataString());
        assertEquals("file:///sdcard/Download/label.pdf", started.getStringExtra("filePath"));
        assertEquals(PandoraEntry.class.getName(),
                activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);

        // a file another app shares through its provider is passed on as its content link
        Intent shared = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.other.files/label.pdf"));
        // A content link gets the same prefix and the same extra as a file path.
        started = shadowOf(Robolectric.buildActivity(AcceptFileActivity.class, shared).setup().get()).getNextStartedActivity();
        assertEquals("yintibao://content://com.other.files/label.pdf", started.getDataString());
        assertEquals("content://com.other.files/label.pdf", started.getStringExtra("filePath"));
    }

    @Test
    public void theWeChatEntryStartsAndEnds() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }
}
