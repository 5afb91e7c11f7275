/*
 * Groups the wind, astronomy, atmosphere, condition and publication timestamp of one observation.
 */
package com.dralaro.jonas.yql.weather;

public class CurrentObservation {
    public Wind wind;
    public Astronomy astronomy;
    public Atmosphere atmosphere;
    public Condition condition;
    public String pubDate;
}
