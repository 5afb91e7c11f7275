/*
 * Holds the sunrise and sunset values of an observation as unparsed strings.
 */
package com.dralaro.jonas.yql.weather;

public class Astronomy {
    public String sunrise;
    public String sunset;
}
