/*
 * Shows one forecast day per row: the day name, a condition icon picked from WeatherDataTable by
 * the numeric code, and the high and low temperatures. The temperatures are converted with
 * StringUtil.convertToC using the display type saved in preferences. The type is read for every
 * row, so a changed setting shows on the next redraw.
 */
package com.dralaro.jonas.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaro.jonas.R;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.common.WeatherDataTable;
import com.dralaro.jonas.manager.PreferenceManager;
import com.dralaro.jonas.yql.weather.Forecast;

/**
 * A row per forecast day: the day, its condition icon, and the high and low in the saved unit.
 */
public class ForcastAdapter extends ArrayAdapter<Forecast> {

    public ForcastAdapter(Context context, Forecast[] forecasts) {
        super(context, R.layout.row_forecast, R.id.tv_forecast_day, forecasts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or recycles row_forecast and fills tv_forecast_day with the
        // item's toString. The next lines overwrite that with forecast.day.
        View row = super.getView(position, convertView, parent);
        Forecast forecast = getItem(position);
        // code, high and low arrive as strings. A value that is not numeric makes parseInt or
        // parseFloat throw while the row is drawn.
        String type = PreferenceManager.getInstance(getContext()).getTempDisplayType();

        ((TextView) row.findViewById(R.id.tv_forecast_day)).setText(forecast.day);
        ((ImageView) row.findViewById(R.id.iv_forecast_weather)).setImageResource(
                WeatherDataTable.DetailWeatherTable[Integer.parseInt(forecast.code)]);
        ((TextView) row.findViewById(R.id.tv_forecast_high)).setText(getContext().getString(R.string.tv_max_temp,
                StringUtil.convertToC(type, Float.parseFloat(forecast.high))));
        ((TextView) row.findViewById(R.id.tv_forecast_low)).setText(getContext().getString(R.string.tv_min_temp,
                StringUtil.convertToC(type, Float.parseFloat(forecast.low))));
        return row;
    }
}
