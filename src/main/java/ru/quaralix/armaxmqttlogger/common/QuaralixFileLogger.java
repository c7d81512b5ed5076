/*
 * Appends timestamped lines to a per-day .log file under /QuaralixMQTTLogger/ on external storage,
 * and deletes old .log files there. Each write first starts a background purge of files older than
 * ten days, then starts a second thread that echoes to logcat and appends the line. Both jobs run
 * on fresh threads, so callers never block on disk I/O, and the order in which lines and purges
 * reach the disk is not fixed.
 */
package ru.quaralix.armaxmqttlogger.common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class QuaralixFileLogger {
    private static final String FOLDER_NAME = "/QuaralixMQTTLogger/";

    public static void writeLogMessage(String message) {
        writeLogMessage(message, true);
    }

    public static void writeLogMessage(final String message, final boolean needLogcat) {

        try {
            // clearOldLogs only starts a thread, so this catch sees failures to start that thread,
            // not errors raised inside the purge.
            clearOldLogs(10);
        } catch (Exception e) {
            Log.d(Common.LOGTAG, "Exception while clearOldLogs " + e.getMessage() );
        }

        Thread writeLogThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (needLogcat)
                    Log.d(Common.LOGTAG, "QuaralixLogger " + message);

                // The name comes from the date at write time, so each calendar day gets its own
                // file named with the MMddyyyy pattern plus ".log".
                String fileName = Common.getCurrentDate("MMddyyyy") + ".log";


                String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File txtFile;

                try {
                    File logfolder = new File(externalStoragePath + FOLDER_NAME);
                    // The result of mkdirs is ignored, so if the folder cannot be created the
                    // problem surfaces as an IOException when the file is opened below.
                    logfolder.mkdirs();
                    txtFile = new File(externalStoragePath + FOLDER_NAME + fileName);
                } catch (Exception e) {
                    Log.d(Common.LOGTAG, "Ошибка создания файл лога!");
                    return;
                }

                // FileWriter opens in append mode, and try-with-resources flushes and closes it
                // even when a write fails.
                try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(txtFile, true))) {

                    bufWriter.append(Common.getCurrentDate("MM.dd.yyyy HH:mm:ss") + " - ");
                    bufWriter.append(message);
                    bufWriter.newLine();


                } catch (IOException e) {
                    Log.d(Common.LOGTAG, "Ошибка записи в файл лога!");
                    e.printStackTrace();
                }

            }
        });

        writeLogThread.start();

    }

    /**
     * Deletes .log files whose last-modified time is more than oldDays days before now, and leaves
     * other files alone.
     */
    public static void clearOldLogs(final int oldDays) {
        Thread clearLogsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

                File logfolder = new File(externalStoragePath + FOLDER_NAME);

                logfolder.mkdirs();

                // Filter for ALL files in the directory
                File[] fileList = logfolder.listFiles();

                if (fileList != null && fileList.length > 0) {
                    for (int i = 0; i < fileList.length; i++) {
                        // The 24L keeps the product in long arithmetic. For oldDays 10 the cutoff
                        // is now minus 864,000,000 ms, while int arithmetic would overflow past
                        // 2,147,483,647 from 25 days up.
                        if (fileList[i].getName().endsWith(".log")
                                && (fileList[i].lastModified()) < (Calendar.getInstance().getTimeInMillis())
                                - (oldDays * 24L * 60 * 60 * 1000)) {
                            try {
                                Log.d(Common.LOGTAG, "Удаление файла лога " + fileList[i].getName());
                                fileList[i].delete();
                            } catch (Exception e) {
                                Log.d(Common.LOGTAG, "Ошибка удаления файла лога!");
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        });

        clearLogsThread.start();

    }

    /**
     * Passing 0 puts the cutoff at the current moment, so every .log file last modified before the
     * check is deleted.
     */
    public static void clearAllLogs() {

        clearOldLogs(0);

    }
}
