/*
 * Fieldless element type of the hourly forecast lists in SharedData.
 */
package com.callavia.android.models;

public class HourlyWeather {
}
