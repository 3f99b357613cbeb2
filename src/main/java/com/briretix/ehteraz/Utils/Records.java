/*
 * One contact sighting buffered by DBAccess; its rssi drives the distance estimate, and lon and
 * lat default to 0.0.
 */
package com.briretix.ehteraz.Utils;

public class Records {
    public double lon;
    public double lat;
    public String date;
    public int Major;
    public int Minor;
    public int rssi;
}
