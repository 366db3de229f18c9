/*
 * Static maps of forecast live data keyed by zip code, with daily and hourly forecasts kept apart.
 * Each entry's value stays null until its forecast arrives, and the tests wait on that.
 */
package com.callavia.android.utilities;

import androidx.lifecycle.MutableLiveData;

import com.callavia.android.models.DailyWeather;
import com.callavia.android.models.HourlyWeather;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SharedData {

    public static final Map<String, MutableLiveData<ArrayList<DailyWeather>>> sDailyWeatherMap = new HashMap<>();
    public static final Map<String, MutableLiveData<ArrayList<HourlyWeather>>> sHourlyWeatherMap = new HashMap<>();
}
