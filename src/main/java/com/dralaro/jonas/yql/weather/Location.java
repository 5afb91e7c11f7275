/*
 * Holds a place's identity and coordinates, with Gson mapping the JSON keys timezone_id, lat and
 * long onto renamed fields. It builds a display name from the city, region and country, and
 * prefixes that name with the woeid to form a stored preference value.
 */
package com.dralaro.jonas.yql.weather;

import com.google.gson.annotations.SerializedName;

public class Location {
    @SerializedName("timezone_id")
    public String timezoneId;

    @SerializedName("lat")
    public String latitude;

    @SerializedName("long")
    public String longitude;

    public String country;
    public String region;
    public String city;
    public String woeid;
    //######################################################
    //#                                                    #
    //#                   Public Methods                   #
    //#                                                    #
    //######################################################
    public String getLocationName() {
        // An empty city gives an empty name even when region and country are set; a null city,
        // region or country throws.
        if(city.isEmpty())
            return "";

        StringBuilder b = new StringBuilder();

        if(!city.isEmpty()) {
            b.append(city);
        }
        // Parts are joined by " ,", so "A", "B", "C" gives "A ,B ,C", and an empty region gives "A
        // ,C".
        if(!region.isEmpty()) {
            b.append(" ,").append(region);
        }
        if(!country.isEmpty()) {
            b.append(" ,").append(country);
        }
        return b.toString();
    }

    public String getSaveDataForPreference() {
        if(woeid == null)
            return null;
        // For woeid "123" and name "A ,B" the result is "123:A ,B".
        return woeid + ":" + getLocationName();
    }
}
