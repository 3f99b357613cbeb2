/*
 * A plain mutable holder for one location sync row, with an int id.
 */
package com.briretix.ehteraz.Utils;

public class LocDataToSync {
    public int id;
    public String timeIn;
    public String timeOut;
    public String major;
    public String minor;

}
