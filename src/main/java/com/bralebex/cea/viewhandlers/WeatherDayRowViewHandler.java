/*
 * Shows one day of a weather forecast: the weekday name, the maximum and minimum temperatures as
 * whole degrees, and an icon taken from the day's middle timeframe. The icon is loaded from a
 * local file named after the icon, or otherwise downloaded from WeatherDay.ICON_BASE_URL plus that
 * name into the same file.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.WeatherDay;
import com.bralebex.cea.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherDayRowViewHandler extends ViewHandler {

    private TextView dayTextView;
    private LinearLayout detailsLayout;
    private ImageView imageView;
    private TextView maxTemperatureTextView;
    private TextView minTemperatureTextView;

    private WeatherDay weatherDay;

    public WeatherDayRowViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_weather_day_row, null);
        dayTextView = view.findViewById(R.id.dayTextView);
        detailsLayout = view.findViewById(R.id.detailsLayout);
        imageView = view.findViewById(R.id.imageView);
        maxTemperatureTextView = view.findViewById(R.id.maxTemperatureTextView);
        minTemperatureTextView = view.findViewById(R.id.minTemperatureTextView);
    }

    public void setWeatherDay(WeatherDay weatherDay) {
        this.weatherDay = weatherDay;
        try {
            // The day/month/year date is turned into a full weekday name. On a parse failure the
            // stack trace is printed and the day text is left unchanged.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Date date = simpleDateFormat.parse(weatherDay.getDate());
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            dayTextView.setText(dateFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cast to int drops the fraction toward zero, so 23.8 shows as "23°" and -0.5 shows as
        // "0°".
        maxTemperatureTextView.setText((int) weatherDay.getTemp_max_c() + "°");
        minTemperatureTextView.setText((int) weatherDay.getTemp_min_c() + "°");
        WeatherDay.Timeframe timeframe = null;
        // The loop stops at the first index that reaches size / 2, so it picks the middle
        // timeframe. With 8 timeframes it picks index 4, and with one it picks index 0. With none,
        // timeframe stays null and the icon is left unchanged.
        for (int i = 0; i < weatherDay.getTimeframes().size(); i++) {
            if (i >= weatherDay.getTimeframes().size() / 2) {
                timeframe = weatherDay.getTimeframes().get(i);
                break;
            }
        }
        if (timeframe != null) {
            int size = Utils.getPixels(getActivity().getResources(), 40);
            if (!Utils.loadImage(getActivity(), timeframe.getWx_icon(), imageView, size, size)) {
                Utils.downloadImage(getActivity(), WeatherDay.ICON_BASE_URL + timeframe.getWx_icon(), timeframe.getWx_icon(), new Point(size, size), imageView, null);
            }
        }
    }
}
