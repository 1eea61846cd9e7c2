/*
 * Exercises SdeCmnLogRotate.rotate against real files in a JUnit temporary folder. The file helper
 * writes a named log with a chosen modification age, and read returns a file's text. Each test
 * builds a set of log generations, rotates, and then checks which names survive and what they
 * hold. The first test covers shifting and dropping within one date span, and the second covers
 * deletion by age that spares files not named as logs.
 */
package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Operation-log files: generations shift when the size is exceeded, and old files go after the saving period. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdeCmnLogRotateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, String text, long ageDays) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Backdates the modification time by whole days; for example, ageDays 8 gives now minus
        // 691,200,000 ms.
        f.setLastModified(System.currentTimeMillis() - ageDays * 24 * 60 * 60 * 1000L);
        return f;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void shiftsGenerationsAndDropsTheOldest() throws Exception {
        File current = file("oplog_2024010100-2024010123_1.log", "one", 0);
        file("oplog_2024010100-2024010123_2.log", "two", 0);
        file("oplog_2024010100-2024010123_3.log", "three", 0);
        // This file has the same generation suffix but a different date span, so rotating the
        // other span must leave it alone.
        file("oplog_2024010200-2024010223_1.log", "other span", 0);

        // With a limit of 3 generations, _1 moves to _2, _2 moves to _3, and the old _3 is
        // discarded. The assertions show the current file is shifted away when the last argument
        // is true and kept when it is false.
        SdeCmnLogRotate.rotate(current.getPath(), 3, 30, true);

        assertFalse(current.exists());
        assertEquals("one", read("oplog_2024010100-2024010123_2.log"));
        assertEquals("two", read("oplog_2024010100-2024010123_3.log"));
        assertEquals("other span", read("oplog_2024010200-2024010223_1.log"));
        // Two shifted files plus the other span make three, which proves the former _3 content was
        // dropped rather than kept as a fourth file.
        assertEquals(3, tmp.getRoot().list().length);
    }

    @Test
    public void deletesLogsPastSavingPeriodOnly() throws Exception {
        File current = file("oplog_2024010100-2024010123_1.log", "now", 0);
        // Eight days old against a seven-day saving period, so rotate must delete it.
        File old = file("oplog_2023120100-2023120123_1.log", "old", 8);
        // Older still, but its name does not follow the log pattern, so it must survive.
        File notLog = file("notes.txt", "keep", 100);

        SdeCmnLogRotate.rotate(current.getPath(), 3, 7, false);

        assertTrue(current.exists());
        assertFalse(old.exists());
        assertTrue(notLog.exists());
    }
}
