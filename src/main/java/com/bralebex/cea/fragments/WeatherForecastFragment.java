/*
 * Shows a weather forecast screen: when its view is created it binds the widgets, fills in the
 * date and placeholder text, then fetches the forecast through Connector behind a modal spinner.
 * The callback fills the current conditions from the timeframe chosen for today. It adds one row
 * per timeframe of today to timesLayout and one row per day that follows today in the list to
 * daysLayout. A failed request only shows the server message as a toast. onResume casts the host
 * activity to MainActivity, so the fragment must be hosted by MainActivity.
 */
package com.bralebex.cea.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.WeatherDay;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.WeatherDayRowViewHandler;
import com.bralebex.cea.viewhandlers.WeatherTimeRowViewHandler;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WeatherForecastFragment extends Fragment
{
    private TextView dateTextView;
    private ImageView imageView;
    private TextView weatherTextView;
    private TextView temperatureTextView;
    private LinearLayout timesLayout;
    private LinearLayout daysLayout;
    /**
     * Holds the last successful forecast; it is written only in the fetch callback.
     */
    private ArrayList<WeatherDay> weatherDays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_weather_forecast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(false);

        dateTextView = view.findViewById(R.id.dateTextView);
        imageView = view.findViewById(R.id.imageView);
        weatherTextView = view.findViewById(R.id.weatherTextView);
        temperatureTextView = view.findViewById(R.id.temperatureTextView);
        timesLayout = view.findViewById(R.id.timesLayout);
        daysLayout = view.findViewById(R.id.daysLayout);

        // Formats the current date as the full weekday name, the day number and the full month
        // name in the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault());
        dateTextView.setText(dateFormat.format(Calendar.getInstance().getTime()));
        // These placeholders stay until a fetch succeeds; a failed fetch leaves them as they are.
        weatherTextView.setText("");
        temperatureTextView.setText("-");

        fetch();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().setTitle(R.string.weather_forecast);
        ((MainActivity)getActivity()).showActionBar();
        ((MainActivity)getActivity()).showBackButton();
    }

    private void fetch()
    {
        // The spinner is not cancellable, so the screen stays blocked until the callback dismisses
        // it.
        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        Connector connector = new Connector(getActivity());
        connector.getWeatherForecast((status_code, strMessage, data) -> {
            // The spinner is dismissed before the isAdded check, so it closes even if the fragment
            // was detached in the meantime. The early return then keeps getResources and the views
            // of a detached fragment from being touched.
            hud.dismiss();
            if (!isAdded()) return;

            if(status_code == HttpURLConnection.HTTP_OK){
                weatherDays = data;

                WeatherDay today = WeatherDay.getTodayWeatherDay(weatherDays);
                WeatherDay.Timeframe timeframe = WeatherDay.getNowTimeFrame(today);
                // The cast truncates toward zero, so 21.8 becomes "21°C" and -0.6 becomes "0°C".
                temperatureTextView.setText(((int)timeframe.getTemp_c()) + "°C");
                weatherTextView.setText(timeframe.getWx_desc());
                // The icon is square: 100 is converted by Utils.getPixels and used for both width
                // and height.
                int size = Utils.getPixels(getResources(), 100);
                // When loadImage returns false, the icon is downloaded from ICON_BASE_URL followed
                // by the icon name, and the icon name is also passed as the image name.
                if(!Utils.loadImage(getActivity(), timeframe.getWx_icon(), imageView,
                        size, size)){
                    Utils.downloadImage(getActivity(), WeatherDay.ICON_BASE_URL +
                            timeframe.getWx_icon(), timeframe.getWx_icon(), new Point(size, size),
                            imageView, null);
                }

                // The layout is cleared first so that a repeated fetch does not append duplicate
                // rows.
                timesLayout.removeAllViews();
                for(WeatherDay.Timeframe t:today.getTimeframes()){
                    WeatherTimeRowViewHandler vh = new WeatherTimeRowViewHandler(getActivity());
                    vh.setTimeframe(t);
                    timesLayout.addView(vh.getView());
                }

                // Only days following today are listed
                boolean after = false;
                // Days are matched by reference, not equals, so today must be the same object that
                // sits in weatherDays. Days before it are skipped because after starts false, and
                // if no element matches, no day rows are added.
                daysLayout.removeAllViews();
                for(WeatherDay d:weatherDays){
                    if(d == today){
                        after = true;
                        continue;
                    }

                    if(after){
                        WeatherDayRowViewHandler vh = new WeatherDayRowViewHandler(getActivity());
                        vh.setWeatherDay(d);
                        daysLayout.addView(vh.getView());
                    }
                }
            }else{
                Toast.makeText(getActivity(), strMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
