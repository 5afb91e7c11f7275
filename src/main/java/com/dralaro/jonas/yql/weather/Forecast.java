/*
 * Holds one forecast day as raw strings and derives two things from them: a day-level date text
 * from the epoch timestamp in date, and a rain flag from the numeric code. Both helpers parse
 * their string field on each call, so neither can be used before those fields are filled.
 */
package com.dralaro.jonas.yql.weather;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Forecast {
    public String code;
    public String date;
    public String day;
    public String high;
    public String low;
    public String text;

    /**
     * Turns the epoch value in date into "dd MM yyyy" text in the default time zone; a null or
     * non-numeric date throws.
     */
    public String getDateString() {
        Calendar cal = Calendar.getInstance();
        String formatedTS = date;
        // seconds-based timestamps are padded to milliseconds
        if(formatedTS.length() == 10) {
            formatedTS += "000";
        }
        // Keeps at most 13 digits, the millisecond width; lengths 11 and 12 pass through
        // unchanged.
        if(formatedTS.length() >= 13) {
            formatedTS = formatedTS.substring(0, 13);
        }
        cal.setTime(new Date(Long.parseLong(formatedTS)));
        SimpleDateFormat format = new SimpleDateFormat("dd MM yyyy");

        return format.format(cal.getTime());
    }

    public boolean isRainyDay() {
        // A non-numeric code throws NumberFormatException here rather than returning false.
        int c = Integer.parseInt(code);

        // Returns true only for 0 to 18, 35, 37 to 43 and 45 to 47; every other value, including
        // 36 and 44, returns false.
        switch (c) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 45:
            case 46:
            case 47: return true;
            default: return false;
        }
    }
}
