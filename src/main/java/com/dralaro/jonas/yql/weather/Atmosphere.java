/*
 * Holds humidity, pressure, rising and visibility readings as unparsed strings.
 */
package com.dralaro.jonas.yql.weather;

public class Atmosphere {
    public String humidity;
    public String pressure;
    public String rising;
    public String visibility;
}
