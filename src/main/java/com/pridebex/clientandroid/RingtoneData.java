package com.pridebex.clientandroid;

/**
 * Holds a ringtone's display title and its URI kept as a string.
 */
public class RingtoneData {

    public String title;
    public String uri_string;
}
