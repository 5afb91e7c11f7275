/*
 * Holds the current condition; Gson fills temp from the JSON key temperature.
 */
package com.dralaro.jonas.yql.weather;

import com.google.gson.annotations.SerializedName;

public class Condition {
    public String code;
    @SerializedName("temperature")
    public String temp;
    public String text;
}
