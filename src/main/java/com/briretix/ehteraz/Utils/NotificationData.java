/*
 * A plain mutable holder for one notification; all seven fields, id included, are strings.
 */
package com.briretix.ehteraz.Utils;

public class NotificationData
{
    public String id;
    public String title;
    public String titlea;
    public String note;
    public String notA;
    public String type;
    public String date;

}
