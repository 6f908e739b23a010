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
    public void viewOfAFileOpensItInTheAppByItsScheme() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/label.pdf"));
        AcceptFileActivity activity = Robolectric.buildActivity(AcceptFileActivity.class, view).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("yintibao://file:///sdcard/Download/label.pdf", started.getDataString());
        assertEquals("file:///sdcard/Download/label.pdf", started.getStringExtra("filePath"));
        assertEquals(PandoraEntry.class.getName(),
                activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }

    @Test
    public void theWeChatEntryStartsAndEnds() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }
}
