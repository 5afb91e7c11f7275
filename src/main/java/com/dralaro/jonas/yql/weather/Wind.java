/*
 * Holds the wind chill, direction and speed of an observation as unparsed strings.
 */
package com.dralaro.jonas.yql.weather;

public class Wind {
    public String chill;
    public String direction;
    public String speed;
}
