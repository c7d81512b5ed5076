/*
 * Date-formatting helpers and the logcat tag shared by the file logger and the rest of the app.
 */
package ru.quaralix.armaxmqttlogger.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Common {

    public static final String LOGTAG = "QuaralixMqtt";

    public static String getCurrentDate(String format) {
        // Builds a new formatter on each call, using the device's default locale and time zone.
        SimpleDateFormat s = new SimpleDateFormat(format);
        return s.format(Calendar.getInstance().getTime());
    }

    public static String getFormattedLogMessage(String message) {
        // Produces text shaped like "[dd.MM.yyyy HH:mm:ss] - [message]", with the pattern filled
        // in from the current time.
        return String.format("[%s] - [%s]", getCurrentDate("dd.MM.yyyy HH:mm:ss"), message);
    }

}
