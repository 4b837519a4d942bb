/*
 * Holds one shared formatter that renders timestamps as dash-separated
 * year-month-day-hour-minute-second text.
 */
package com.alibaba.circe.internal;

import java.text.SimpleDateFormat;

public class CirceConstants {
    public final static SimpleDateFormat MONITOR_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
}
