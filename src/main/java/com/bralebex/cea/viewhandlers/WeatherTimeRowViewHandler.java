/*
 * Shows one timeframe of a weather forecast: its hour in 12-hour form, its temperature as whole
 * degrees, and a 45 dp icon. The icon is loaded from a local file named after the icon, or
 * otherwise downloaded from WeatherDay.ICON_BASE_URL plus that name.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.WeatherDay;
import com.bralebex.cea.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherTimeRowViewHandler extends ViewHandler {

    private TextView timeTextView;
    private ImageView imageView;
    private TextView temperatureTextView;

    private WeatherDay.Timeframe timeframe;

    public WeatherTimeRowViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_weather_time_row, null);
        timeTextView = view.findViewById(R.id.timeTextView);
        imageView = view.findViewById(R.id.imageView);
        temperatureTextView = view.findViewById(R.id.temperatureTextView);
    }

    public void setTimeframe(WeatherDay.Timeframe timeframe) {
        this.timeframe = timeframe;
        try {
            // The time is padded to four digits before it is parsed as HHmm. For example, "900"
            // becomes "0900", shown as "9 AM", and "0" becomes "0000", shown as "12 AM". The AM/PM
            // text follows the default locale.
            String hour = String.format("%04d", Integer.parseInt(timeframe.getTime()));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm", Locale.getDefault());
            Date date = simpleDateFormat.parse(hour);
            SimpleDateFormat dateFormat = new SimpleDateFormat("h a", Locale.getDefault());
            timeTextView.setText(dateFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
            // If the time is not a number or does not parse, the raw time string is shown instead.
            timeTextView.setText(timeframe.getTime());
        }
        // The cast to int drops the fraction toward zero, so 17.9 shows as "17°".
        temperatureTextView.setText((int) timeframe.getTemp_c() + "°");
        int size = Utils.getPixels(getActivity().getResources(), 45);
        if (!Utils.loadImage(getActivity(), timeframe.getWx_icon(), imageView, size, size)) {
            Utils.downloadImage(getActivity(), WeatherDay.ICON_BASE_URL + timeframe.getWx_icon(), timeframe.getWx_icon(), new Point(size, size), imageView, null);
        }
    }
}
