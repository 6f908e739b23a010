/*
 * Drives the NativeTools module through start, sendData and convert, and checks both its answers
 * and the file it leaves. convert is expected to join the hex chunks sent since start into one
 * .avi file in the public Pictures directory, answer 200 with that file's path, and broadcast a
 * media scan for it. Any other state answers 400 and writes nothing.
 */
package com.belnelia.nativetools;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.xxx.xyz.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeToolsModuleTest {
    private NativeToolsModule module;
    private final TestHost.Answers answers = new TestHost.Answers();

    @Before
    public void setUp() throws Exception {
        // TestHost builds the module under its registered name, and @Before gives each test a new
        // one.
        module = new TestHost().module("NativeTools");
    }

    @Test
    public void convertWritesTheChunksToAnAviFileAndScansIt() throws Exception {
        module.start();
        // The chunks mix upper and lower case hex, and the file must still hold 01 02 A5 FF.
        module.sendData("0102");
        module.sendData("A5ff");
        module.convert(answers);

        JSONObject answer = answers.last();
        assertEquals(200, answer.getIntValue("code"));
        File file = new File(answer.getString("data"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
        assertTrue(file.getName().matches("\\d+\\.avi"));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xa5, (byte) 0xff}, Files.readAllBytes(file.toPath()));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void anEmptyOrOddBufferAnswers400AndWritesNothing() {
        // Three 400 cases in turn: convert before start, convert right after start with nothing
        // sent, and convert after the odd-length chunk "abc".
        module.convert(answers);
        module.start();
        module.convert(answers);
        module.sendData("abc");
        module.convert(answers);

        assertEquals(3, answers.values.size());
        for (JSONObject answer : answers.values) {
            assertEquals(400, answer.getIntValue("code"));
        }
        // listFiles gives null when the directory does not exist, and that also counts as nothing
        // written.
        File[] written = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertTrue(written == null || written.length == 0);
    }
}
