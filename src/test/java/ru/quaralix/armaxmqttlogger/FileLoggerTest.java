/*
 * Exercises QuaralixFileLogger on the QuaralixMQTTLogger folder of external storage: writing to
 * one file per day named by MMddyyyy, clearing by age, and clearing everything. Each step polls
 * with TestApp.await instead of assuming the file change is already done.
 */
package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.quaralix.armaxmqttlogger.common.Common;
import ru.quaralix.armaxmqttlogger.common.QuaralixFileLogger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLoggerTest {
    @Test
    public void dailyFileIsWrittenAndOldLogsCleared() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "QuaralixMQTTLogger");
        File today = new File(dir, Common.getCurrentDate("MMddyyyy") + ".log");
        QuaralixFileLogger.writeLogMessage("file line");
        TestApp.await(() -> today.exists() && today.length() > 0);
        // The whole file must be one line of the form "dd.dd.dddd dd:dd:dd - file line" followed
        // by a line break.
        assertTrue(Files.readString(today.toPath()).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d - file line\\R"));

        // 11 * 24 * 3600 = 950400 fits an int, and the final 1000L makes the product the long
        // 950,400,000 ms.
        long elevenDaysAgo = System.currentTimeMillis() - 11 * 24 * 3600 * 1000L;
        File old = new File(dir, "01012000.log");
        File other = new File(dir, "notes.txt");
        assertTrue(old.createNewFile() && old.setLastModified(elevenDaysAgo));
        assertTrue(other.createNewFile() && other.setLastModified(elevenDaysAgo));
        // With both files 11 days old and a 10-day limit, only the .log file is expected to go, so
        // age clearing is limited to log files.
        QuaralixFileLogger.clearOldLogs(10);
        TestApp.await(() -> !old.exists());
        assertTrue(today.exists() && other.exists());

        // Clearing all logs removes today's .log but must still leave notes.txt.
        QuaralixFileLogger.clearAllLogs();
        TestApp.await(() -> !today.exists());
        assertTrue(other.exists());
    }
}
