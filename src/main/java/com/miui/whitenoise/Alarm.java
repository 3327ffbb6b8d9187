/*
 * Plain mutable holder with public fields and no behavior of its own: callers read and write the
 * id, the enabled flag and the hours, minutes and seconds directly.
 */
package com.miui.whitenoise;

/**
 * A countdown shown in a notification: its id and the time left.
 */
public class Alarm {
    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public int seconds;
}
