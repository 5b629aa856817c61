/*
 * Holds one forecast day and its list of intra-day forecast slots. Each measured quantity is
 * stored once per unit as a plain value set from outside, with no conversion between units. Two
 * static helpers choose from loaded data, both reading the device clock in the default time zone.
 * getTodayWeatherDay picks the day whose date string equals today, falling back to the first day.
 * getNowTimeFrame takes a WeatherDay, such as that result, and picks its first slot whose hour
 * lies after the current hour, falling back to the last slot.
 */
package com.bralebex.cea.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Serializable as a whole graph: every field is a String, a primitive, or an ArrayList of the
 * Serializable Timeframe, so the slots are written out along with the day.
 */
public class WeatherDay implements Serializable {

    /**
     * Compared by exact string equality with today formatted as dd/MM/yyyy, so any other layout,
     * such as a single-digit day or dashes, never matches and leads to the fallback day.
     */
    private String date;
    /**
     * Sun and moon times are kept as raw strings; nothing in this class parses or checks them.
     */
    private String sunrise_time;
    private String sunset_time;
    private String moonrise_time;
    private String moonset_time;
    /**
     * Each quantity appears once per unit and nothing keeps the pair in step, so setting the
     * Celsius value leaves the Fahrenheit value untouched; callers must fill both.
     */
    private double temp_max_c;
    private double temp_max_f;
    private double temp_min_c;
    private double temp_min_f;
    private double precip_total_mm;
    private double precip_total_in;
    private double rain_total_mm;
    private double rain_total_in;
    private double snow_total_mm;
    private double snow_total_in;
    /**
     * The daily precipitation probability is a double here, while the per-slot counterpart in
     * Timeframe is a String.
     */
    private double prob_precip_pct;
    private double humid_max_pct;
    private double humid_min_pct;
    private double windspd_max_mph;
    private double windspd_max_kmh;
    private double windspd_max_kts;
    private double windspd_max_ms;
    private double windgst_max_mph;
    private double windgst_max_kmh;
    private double windgst_max_kts;
    private double slp_max_in;
    private double slp_max_mb;
    private double slp_min_in;
    private double slp_min_mb;
    /**
     * Null until setTimeframes is called; getNowTimeFrame needs it non-null and non-empty.
     */
    private ArrayList<Timeframe> Timeframes;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSunrise_time() {
        return sunrise_time;
    }

    public void setSunrise_time(String sunrise_time) {
        this.sunrise_time = sunrise_time;
    }

    public String getSunset_time() {
        return sunset_time;
    }

    public void setSunset_time(String sunset_time) {
        this.sunset_time = sunset_time;
    }

    public String getMoonrise_time() {
        return moonrise_time;
    }

    public void setMoonrise_time(String moonrise_time) {
        this.moonrise_time = moonrise_time;
    }

    public String getMoonset_time() {
        return moonset_time;
    }

    public void setMoonset_time(String moonset_time) {
        this.moonset_time = moonset_time;
    }

    public double getTemp_max_c() {
        return temp_max_c;
    }

    public void setTemp_max_c(double temp_max_c) {
        this.temp_max_c = temp_max_c;
    }

    public double getTemp_max_f() {
        return temp_max_f;
    }

    public void setTemp_max_f(double temp_max_f) {
        this.temp_max_f = temp_max_f;
    }

    public double getTemp_min_c() {
        return temp_min_c;
    }

    public void setTemp_min_c(double temp_min_c) {
        this.temp_min_c = temp_min_c;
    }

    public double getTemp_min_f() {
        return temp_min_f;
    }

    public void setTemp_min_f(double temp_min_f) {
        this.temp_min_f = temp_min_f;
    }

    public double getPrecip_total_mm() {
        return precip_total_mm;
    }

    public void setPrecip_total_mm(double precip_total_mm) {
        this.precip_total_mm = precip_total_mm;
    }

    public double getPrecip_total_in() {
        return precip_total_in;
    }

    public void setPrecip_total_in(double precip_total_in) {
        this.precip_total_in = precip_total_in;
    }

    public double getRain_total_mm() {
        return rain_total_mm;
    }

    public void setRain_total_mm(double rain_total_mm) {
        this.rain_total_mm = rain_total_mm;
    }

    public double getRain_total_in() {
        return rain_total_in;
    }

    public void setRain_total_in(double rain_total_in) {
        this.rain_total_in = rain_total_in;
    }

    public double getSnow_total_mm() {
        return snow_total_mm;
    }

    public void setSnow_total_mm(double snow_total_mm) {
        this.snow_total_mm = snow_total_mm;
    }

    public double getSnow_total_in() {
        return snow_total_in;
    }

    public void setSnow_total_in(double snow_total_in) {
        this.snow_total_in = snow_total_in;
    }

    public double getProb_precip_pct() {
        return prob_precip_pct;
    }

    public void setProb_precip_pct(double prob_precip_pct) {
        this.prob_precip_pct = prob_precip_pct;
    }

    public double getHumid_max_pct() {
        return humid_max_pct;
    }

    public void setHumid_max_pct(double humid_max_pct) {
        this.humid_max_pct = humid_max_pct;
    }

    public double getHumid_min_pct() {
        return humid_min_pct;
    }

    public void setHumid_min_pct(double humid_min_pct) {
        this.humid_min_pct = humid_min_pct;
    }

    public double getWindspd_max_mph() {
        return windspd_max_mph;
    }

    public void setWindspd_max_mph(double windspd_max_mph) {
        this.windspd_max_mph = windspd_max_mph;
    }

    public double getWindspd_max_kmh() {
        return windspd_max_kmh;
    }

    public void setWindspd_max_kmh(double windspd_max_kmh) {
        this.windspd_max_kmh = windspd_max_kmh;
    }

    public double getWindspd_max_kts() {
        return windspd_max_kts;
    }

    public void setWindspd_max_kts(double windspd_max_kts) {
        this.windspd_max_kts = windspd_max_kts;
    }

    public double getWindspd_max_ms() {
        return windspd_max_ms;
    }

    public void setWindspd_max_ms(double windspd_max_ms) {
        this.windspd_max_ms = windspd_max_ms;
    }

    public double getWindgst_max_mph() {
        return windgst_max_mph;
    }

    public void setWindgst_max_mph(double windgst_max_mph) {
        this.windgst_max_mph = windgst_max_mph;
    }

    public double getWindgst_max_kmh() {
        return windgst_max_kmh;
    }

    public void setWindgst_max_kmh(double windgst_max_kmh) {
        this.windgst_max_kmh = windgst_max_kmh;
    }

    public double getWindgst_max_kts() {
        return windgst_max_kts;
    }

    public void setWindgst_max_kts(double windgst_max_kts) {
        this.windgst_max_kts = windgst_max_kts;
    }

    public double getSlp_max_in() {
        return slp_max_in;
    }

    public void setSlp_max_in(double slp_max_in) {
        this.slp_max_in = slp_max_in;
    }

    public double getSlp_max_mb() {
        return slp_max_mb;
    }

    public void setSlp_max_mb(double slp_max_mb) {
        this.slp_max_mb = slp_max_mb;
    }

    public double getSlp_min_in() {
        return slp_min_in;
    }

    public void setSlp_min_in(double slp_min_in) {
        this.slp_min_in = slp_min_in;
    }

    public double getSlp_min_mb() {
        return slp_min_mb;
    }

    public void setSlp_min_mb(double slp_min_mb) {
        this.slp_min_mb = slp_min_mb;
    }

    public ArrayList<Timeframe> getTimeframes() {
        return Timeframes;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up
     * here.
     */
    public void setTimeframes(ArrayList<Timeframe> timeframes) {
        Timeframes = timeframes;
    }

    /**
     * Returns the first day whose date matches today, else the first day in the list. If days is
     * null or empty, or a day met before a match has a null date, the exception is caught and null
     * is returned. In that last case null is returned even though a later day would have matched,
     * so callers must handle null.
     */
    public static WeatherDay getTodayWeatherDay(ArrayList<WeatherDay> days) {
        WeatherDay todayWeatherDay = null;

        try {
            // The pattern gives a two-digit day, a two-digit month and a four-digit year.
            // Calendar.getInstance uses the default time zone, so near midnight which day counts
            // as today depends on the device's zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Calendar c = Calendar.getInstance();
            Date now = c.getTime();
            String today_string = sdf.format(now);

            // Linear scan in list order; the first equal date wins and any later duplicate is
            // ignored.
            for (WeatherDay weatherDay : days) {
                if (weatherDay.getDate().equals(today_string)) {
                    todayWeatherDay = weatherDay;
                    break;
                }
            }

            // Used when no date matches, for example when every loaded day is in the past. The
            // first element is then returned whatever its date, so the result is not guaranteed to
            // be today.
            if (todayWeatherDay == null) {
                todayWeatherDay = days.get(0);
            }

        } catch (Exception e) {
            // Every exception is only printed; todayWeatherDay keeps whatever it held at that
            // point, which is null on all failure paths reached before the fallback.
            e.printStackTrace();
        }

        return todayWeatherDay;
    }

    /**
     * Chooses the first slot in list order whose hour is strictly greater than the current hour,
     * so it returns the next upcoming slot, not the one covering now. With slots 0, 300, …, 2100
     * at 14:40, slot 1200 gives 12, which is not above 14, and 1500 gives 15 and is chosen. At
     * exactly 15:00, 1500 is not above 15, so 1800 is chosen. At 22:10 nothing exceeds 22, so the
     * last slot, 2100, is returned. A later-hour slot listed earlier wins over a nearer one.
     */
    public static Timeframe getNowTimeFrame(WeatherDay todayWeatherDay) {

        Timeframe nowTimeframe = null;

        for (Timeframe timeframe : todayWeatherDay.getTimeframes()) {

            try {
                // The time string holds hours and minutes as one unpadded number. Padding to four
                // digits makes it fit HHmm: "300" becomes "0300" and "0" becomes "0000".
                // Non-numeric text throws NumberFormatException, which the catch below handles by
                // skipping that slot.
                String timeOfDayString = String.format("%04d", Integer.parseInt(timeframe.getTime()));
                SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.getDefault());
                Date dateTime = sdf.parse(timeOfDayString);

                // Formatting with "H" and parsing back yields the plain hour, 0 to 23, with
                // minutes dropped: a slot at 1530 counts as hour 15.
                SimpleDateFormat format_hour = new SimpleDateFormat("H", Locale.getDefault());
                int timeFrameHour = Integer.parseInt(format_hour.format(dateTime));
                // The current hour is read afresh on each pass, through the same "H" pattern, so
                // both sides of the comparison are whole hours in the default zone.
                int hour_now = Integer.parseInt(format_hour.format(Calendar.getInstance().getTime()));

                // Strictly greater: a slot starting in the current hour is passed over in favour
                // of the next one.
                if (timeFrameHour > hour_now) {
                    nowTimeframe = timeframe;
                    break;
                }

            } catch (Exception e) {
                // This catch is inside the loop, so one unparseable slot is skipped and the scan
                // goes on, unlike getTodayWeatherDay, where the first exception ends the search.
                e.printStackTrace();
            }
        }

        // This fallback runs outside any try block. A null slot list makes the loop above throw to
        // the caller, and an empty one makes get(size - 1) throw IndexOutOfBoundsException to the
        // caller.
        if (nowTimeframe == null) {
            nowTimeframe = todayWeatherDay.getTimeframes().get(todayWeatherDay.getTimeframes().size() - 1);
        }
        return nowTimeframe;
    }

    /**
     * One forecast slot within a day, following the same pattern of one field per unit with no
     * conversion. It is Serializable so that it is written out with its WeatherDay.
     */
    public static class Timeframe implements Serializable {
        private String date;
        /**
         * Stored as digits in HHmm form without leading zeros, and read that way by
         * getNowTimeFrame. utctime, by contrast, is an int.
         */
        private String time;
        private String utcdate;
        private int utctime;
        private String wx_desc;
        private int wx_code;
        private String wx_icon;
        private double temp_c;
        private double temp_f;
        private double winddir_deg;
        private String winddir_compass;
        private double windspd_mph;
        private double windspd_kmh;
        private double windspd_kts;
        private double windspd_ms;
        private double windgst_mph;
        private double windgst_kmh;
        private double windgst_kts;
        private double windgst_ms;
        private double cloud_low_pct;
        private double cloud_mid_pct;
        private double cloud_high_pct;
        private double cloudtotal_pct;
        private double precip_mm;
        private double precip_in;
        private double rain_mm;
        private double rain_in;
        private double snow_mm;
        private double snow_in;
        private double snow_accum_cm;
        private double snow_accum_in;
        /**
         * The slot probability is a String, unlike the day-level double, so callers needing a
         * number must parse it.
         */
        private String prob_precip_pct;
        private double humid_pct;
        private double dewpoint_c;
        private double dewpoint_f;
        private double vis_km;
        private double vis_mi;
        private double slp_mb;
        private double slp_in;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getUtcdate() {
            return utcdate;
        }

        public void setUtcdate(String utcdate) {
            this.utcdate = utcdate;
        }

        public int getUtctime() {
            return utctime;
        }

        public void setUtctime(int utctime) {
            this.utctime = utctime;
        }

        public String getWx_desc() {
            return wx_desc;
        }

        public void setWx_desc(String wx_desc) {
            this.wx_desc = wx_desc;
        }

        public int getWx_code() {
            return wx_code;
        }

        public void setWx_code(int wx_code) {
            this.wx_code = wx_code;
        }

        /**
         * Not a plain getter: it returns the stored name with every ".gif" replaced by ".png", so
         * "x.gif" comes back as "x.png" while the field keeps ".gif". It throws
         * NullPointerException if no icon was ever set.
         */
        public String getWx_icon() {
            return this.wx_icon.replace(".gif", ".png");
        }

        public void setWx_icon(String wx_icon) {
            // Stores the raw name, so reading it back through getWx_icon can differ from what was
            // set.
            this.wx_icon = wx_icon;
        }

        public double getTemp_c() {
            return temp_c;
        }

        public void setTemp_c(double temp_c) {
            this.temp_c = temp_c;
        }

        public double getTemp_f() {
            return temp_f;
        }

        public void setTemp_f(double temp_f) {
            this.temp_f = temp_f;
        }

        public double getWinddir_deg() {
            return winddir_deg;
        }

        public void setWinddir_deg(double winddir_deg) {
            this.winddir_deg = winddir_deg;
        }

        public String getWinddir_compass() {
            return winddir_compass;
        }

        public void setWinddir_compass(String winddir_compass) {
            this.winddir_compass = winddir_compass;
        }

        public double getWindspd_mph() {
            return windspd_mph;
        }

        public void setWindspd_mph(double windspd_mph) {
            this.windspd_mph = windspd_mph;
        }

        public double getWindspd_kmh() {
            return windspd_kmh;
        }

        public void setWindspd_kmh(double windspd_kmh) {
            this.windspd_kmh = windspd_kmh;
        }

        public double getWindspd_kts() {
            return windspd_kts;
        }

        public void setWindspd_kts(double windspd_kts) {
            this.windspd_kts = windspd_kts;
        }

        public double getWindspd_ms() {
            return windspd_ms;
        }

        public void setWindspd_ms(double windspd_ms) {
            this.windspd_ms = windspd_ms;
        }

        public double getWindgst_mph() {
            return windgst_mph;
        }

        public void setWindgst_mph(double windgst_mph) {
            this.windgst_mph = windgst_mph;
        }

        public double getWindgst_kmh() {
            return windgst_kmh;
        }

        public void setWindgst_kmh(double windgst_kmh) {
            this.windgst_kmh = windgst_kmh;
        }

        public double getWindgst_kts() {
            return windgst_kts;
        }

        public void setWindgst_kts(double windgst_kts) {
            this.windgst_kts = windgst_kts;
        }

        public double getWindgst_ms() {
            return windgst_ms;
        }

        public void setWindgst_ms(double windgst_ms) {
            this.windgst_ms = windgst_ms;
        }

        public double getCloud_low_pct() {
            return cloud_low_pct;
        }

        public void setCloud_low_pct(double cloud_low_pct) {
            this.cloud_low_pct = cloud_low_pct;
        }

        public double getCloud_mid_pct() {
            return cloud_mid_pct;
        }

        public void setCloud_mid_pct(double cloud_mid_pct) {
            this.cloud_mid_pct = cloud_mid_pct;
        }

        public double getCloud_high_pct() {
            return cloud_high_pct;
        }

        public void setCloud_high_pct(double cloud_high_pct) {
            this.cloud_high_pct = cloud_high_pct;
        }

        public double getCloudtotal_pct() {
            return cloudtotal_pct;
        }

        public void setCloudtotal_pct(double cloudtotal_pct) {
            this.cloudtotal_pct = cloudtotal_pct;
        }

        public double getPrecip_mm() {
            return precip_mm;
        }

        public void setPrecip_mm(double precip_mm) {
            this.precip_mm = precip_mm;
        }

        public double getPrecip_in() {
            return precip_in;
        }

        public void setPrecip_in(double precip_in) {
            this.precip_in = precip_in;
        }

        public double getRain_mm() {
            return rain_mm;
        }

        public void setRain_mm(double rain_mm) {
            this.rain_mm = rain_mm;
        }

        public double getRain_in() {
            return rain_in;
        }

        public void setRain_in(double rain_in) {
            this.rain_in = rain_in;
        }

        public double getSnow_mm() {
            return snow_mm;
        }

        public void setSnow_mm(double snow_mm) {
            this.snow_mm = snow_mm;
        }

        public double getSnow_in() {
            return snow_in;
        }

        public void setSnow_in(double snow_in) {
            this.snow_in = snow_in;
        }

        public double getSnow_accum_cm() {
            return snow_accum_cm;
        }

        public void setSnow_accum_cm(double snow_accum_cm) {
            this.snow_accum_cm = snow_accum_cm;
        }

        public double getSnow_accum_in() {
            return snow_accum_in;
        }

        public void setSnow_accum_in(double snow_accum_in) {
            this.snow_accum_in = snow_accum_in;
        }

        public String getProb_precip_pct() {
            return prob_precip_pct;
        }

        public void setProb_precip_pct(String prob_precip_pct) {
            this.prob_precip_pct = prob_precip_pct;
        }

        public double getHumid_pct() {
            return humid_pct;
        }

        public void setHumid_pct(double humid_pct) {
            this.humid_pct = humid_pct;
        }

        public double getDewpoint_c() {
            return dewpoint_c;
        }

        public void setDewpoint_c(double dewpoint_c) {
            this.dewpoint_c = dewpoint_c;
        }

        public double getDewpoint_f() {
            return dewpoint_f;
        }

        public void setDewpoint_f(double dewpoint_f) {
            this.dewpoint_f = dewpoint_f;
        }

        public double getVis_km() {
            return vis_km;
        }

        public void setVis_km(double vis_km) {
            this.vis_km = vis_km;
        }

        public double getVis_mi() {
            return vis_mi;
        }

        public void setVis_mi(double vis_mi) {
            this.vis_mi = vis_mi;
        }

        public double getSlp_mb() {
            return slp_mb;
        }

        public void setSlp_mb(double slp_mb) {
            this.slp_mb = slp_mb;
        }

        public double getSlp_in() {
            return slp_in;
        }

        public void setSlp_in(double slp_in) {
            this.slp_in = slp_in;
        }
    }

    /**
     * Evaluated once, when the class is initialised. If the system property cea.server is set,
     * "icons/" is appended straight to its value, so the value must end with a slash to form a
     * separate path segment; otherwise a fixed default is used. The field is public, static and
     * not final, so any code can reassign it at runtime.
     */
    public static String ICON_BASE_URL = System.getProperty("cea.server") != null ? System.getProperty("cea.server") + "icons/" : "http://www.weatherunlocked.com/Images/icons/2/";
}
