/*
 * Checks, under Robolectric, that the FileObserver and MoreFileObserver modules from a TestHost
 * report each new file in a watched directory as an observer_new_file event carrying its path, and
 * that a later start or a stop ends the earlier watch. Each test creates files one at a time, then
 * compares the host's whole event list, in order, with the files that should have been seen.
 */
package com.xyz.ytbfileobserver;

import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.xxx.xyz.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileObserverModulesTest {
    private TestHost host;
    /**
     * Takes the replies of startObserver and endObserver; the tests read only last(), the reply to
     * the call just made.
     */
    private final TestHost.Answers answers = new TestHost.Answers();
    private File root;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // Watched paths such as /A/ name folders under this root, so A and B are made here before
        // each test.
        root = Environment.getExternalStorageDirectory();
        new File(root, "A").mkdirs();
        new File(root, "B").mkdirs();
    }

    private File create(String dir, String name) throws Exception {
        File file = new File(new File(root, dir), name);
        file.createNewFile();
        // Runs the host for 300 after each file, before the next step changes what is watched.
        TestHost.runFor(300);
        return file;
    }

    private void assertEvents(File... files) {
        // Checking the count first makes any extra event fail the test, such as one for a file
        // made after a replace or stop.
        assertEquals(files.length, host.events.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals("observer_new_file", host.events.get(i).getKey());
            assertEquals(files[i].getPath(), host.events.get(i).getValue().get("file_path"));
        }
    }

    @Test
    public void aFileCreatedInTheWatchedDirectoryFiresAnEventUntilASecondStartOrDestroy() throws Exception {
        FileObserverModule module = host.module("FileObserver");
        module.startObserver(JSONObject.parseObject("{\"path\":\"/A/\"}"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals("20210101", answers.last().getString("version"));

        File created = create("A", "one.txt");
        // a second start, on a path without its trailing slash, replaces the first
        module.startObserver(JSONObject.parseObject("{\"path\":\"/B\"}"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        // Only B is watched now, so this file gives no event.
        create("A", "two.txt");
        File inB = create("B", "one.txt");
        module.destroy();
        // Nothing is watched after destroy, so no event comes.
        create("B", "two.txt");

        assertEvents(created, inB);
    }

    @Test
    public void moreObserversWatchExistingDirectoriesAndASecondStartReplacesThem() throws Exception {
        MoreFileObserverModule module = host.module("MoreFileObserver");
        // The missing folder does not stop the start, which still answers code 0.
        module.startObserver(JSONObject.parseObject("{\"path\":[\"/A/\",\"/Missing/\",\"/B/\"]}"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        File inA = create("A", "one.txt");
        File inB = create("B", "one.txt");

        module.startObserver(JSONObject.parseObject("{\"path\":[\"/B/\"]}"), answers);
        // Only B is watched after the second start.
        create("A", "two.txt");
        File secondInB = create("B", "two.txt");

        module.endObserver(new JSONObject(), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        // No event after endObserver, leaving three expected in all.
        create("B", "three.txt");

        assertEvents(inA, inB, secondInB);
    }
}
