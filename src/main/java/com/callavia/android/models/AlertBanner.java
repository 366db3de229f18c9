/*
 * Holds a feed address and the schedule entries read from it.
 */
package com.callavia.android.models;

import java.util.List;

public class AlertBanner {

    public String feed;
    public List<Schedule> scheduleList;

    public static class Schedule {
    }
}
