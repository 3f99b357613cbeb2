/*
 * A plain mutable holder for one location row; toDelete is a string like every field except id.
 */
package com.briretix.ehteraz.Utils;

public class GeolocationData {
    public int id;
    public String tin;
    public String tout;
    public String major;
    public String minor;
    public String Lat;
    public String Long;
    public String toDelete;
}
