/*
 * Fieldless element type of the daily forecast lists in SharedData.
 */
package com.callavia.android.models;

public class DailyWeather {
}
