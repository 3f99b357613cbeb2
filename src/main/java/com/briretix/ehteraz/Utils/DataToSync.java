/*
 * A plain mutable holder for one sync row; every field except the int id is a string.
 */
package com.briretix.ehteraz.Utils;

public class DataToSync {
    public int id;
    public String tin;
    public String tout;
    public String dist;
    public String major;
    public String minor;
    public String Lat;
    public String Long;
}
