package com.pridebex.clientandroid;

/**
 * One badge entry of the status notification: its ref, the count it adds and its text.
 */
public class BadgeCount {

    public String ref;
    public int count;
    public String text;
}
