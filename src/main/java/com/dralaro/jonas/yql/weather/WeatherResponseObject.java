/*
 * Holds the top-level weather response filled by Gson: the current observation, the location and
 * an array of forecasts. The getters pass through the observation's parts and return null while no
 * observation was parsed, instead of throwing. timeString turns the observation's epoch timestamp
 * into a short local time text.
 */
package com.dralaro.jonas.yql.weather;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeatherResponseObject {

    @SerializedName("current_observation")
    public CurrentObservation observation;

    public Location location;
    public Forecast[] forecasts;

    public Astronomy getAstronomy() {
        if(observation == null)
            return null;
        return observation.astronomy;
    }

    public Atmosphere getAtmosphere() {
        if(observation == null)
            return null;
        return observation.atmosphere;
    }

    public Condition getCondition() {
        if(observation == null)
            return null;
        return observation.condition;
    }

    public Wind getWind() {
        if(observation == null)
            return null;
        return observation.wind;
    }

    public String getPubDate() {
        if(observation == null)
            return null;
        return observation.pubDate;
    }

    public String timeString() {
        // Requires a non-null pubDate, since isEmpty is called on the returned value; an empty
        // string gives "".
        if(getPubDate().isEmpty())
            return "";

        Calendar cal = Calendar.getInstance();
        String formatedTS = getPubDate();
        // seconds-based timestamps are padded to milliseconds
        if(formatedTS.length() == 10) {
            formatedTS += "000";
        }
        // Longer values are cut to 13 digits, and a non-numeric value throws NumberFormatException
        // on parsing.
        if(formatedTS.length() >= 13) {
            formatedTS = formatedTS.substring(0, 13);
        }
        cal.setTime(new Date(Long.parseLong(formatedTS)));
        // The short time style follows the default locale, so the output text varies by device
        // settings.
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);

        return df.format(cal.getTime());
    }
}
