// Stand-in for the weather service (GET /weatherforecast/?lang=es), for tests and runs on this machine:
// seven days from today, each with 3-hour timeframes covering the whole day, as WeatherDay parses them.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Builds a seven-day forecast object under "Days", starting today in the system default time zone.
 * Each date's epoch-day number k picks that day's condition from the given array and drives every
 * other figure through floorMod, so a given date always yields the same values. Each day carries
 * daily totals plus eight timeframes at three-hour steps. Their temperature follows a cosine curve
 * that is at the minimum at 03:00 and at the maximum at 15:00, and their icons switch to the night
 * set before 07:00 and from 20:00 on.
 */
final class Weather {
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** The forecast from today (default time zone); descriptions in Spanish unless lang is "en". */
    static JsonObject forecast(String lang, JsonArray conditions) {
        String language = lang != null && lang.startsWith("en") ? "en" : "es";
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        JsonArray days = new JsonArray();
        for (int i = 0; i < 7; i++) {
            LocalDate date = today.plusDays(i);
            long k = date.toEpochDay();
            JsonObject cond = conditions.get((int) Math.floorMod(k * 7 + 3, (long) conditions.size())).getAsJsonObject();
            int code = (int) Api.num(cond, "codigo");
            double min = 9 + Math.floorMod(k * 5, 5L), max = 23 + Math.floorMod(k * 3, 6L);
            double rain = code >= 61 ? 2.5 + Math.floorMod(k, 6L) : 0;
            int prob = code >= 61 ? 60 + (int) Math.floorMod(k, 30L) : (int) Math.floorMod(k * 11, 20L);
            double wind = 8 + Math.floorMod(k * 13, 12L);
            JsonObject day = new JsonObject();
            day.addProperty("date", date.format(DMY));
            day.addProperty("sunrise_time", String.format("06:%02d", 40 + Math.floorMod(k, 20L)));
            day.addProperty("sunset_time", String.format("19:%02d", 20 + Math.floorMod(k, 25L)));
            day.addProperty("moonrise_time", String.format("%02d:%02d", Math.floorMod(k * 50 / 60, 24L), Math.floorMod(k * 50, 60L)));
            day.addProperty("moonset_time", String.format("%02d:%02d", Math.floorMod(k * 50 / 60 + 12, 24L), Math.floorMod(k * 50, 60L)));
            put(day, "temp_max_c", max, "temp_max_f", fahrenheit(max), "temp_min_c", min, "temp_min_f", fahrenheit(min),
                    "precip_total_mm", rain, "precip_total_in", r1(rain / 25.4), "rain_total_mm", rain, "rain_total_in", r1(rain / 25.4),
                    "snow_total_mm", 0, "snow_total_in", 0, "prob_precip_pct", prob, "humid_max_pct", 70 + prob / 4, "humid_min_pct", 25 + prob / 4,
                    "windspd_max_mph", r1(wind / 1.609), "windspd_max_kmh", wind, "windspd_max_kts", r1(wind / 1.852), "windspd_max_ms", r1(wind / 3.6),
                    "windgst_max_mph", r1(wind * 1.5 / 1.609), "windgst_max_kmh", wind * 1.5, "windgst_max_kts", r1(wind * 1.5 / 1.852),
                    "slp_max_in", 30.1, "slp_max_mb", 1019, "slp_min_in", 29.9, "slp_min_mb", 1012);
            JsonArray frames = new JsonArray();
            for (int h = 0; h < 24; h += 3) {
                boolean night = h < 7 || h >= 20;
                double temp = r1(min + (max - min) * (1 - Math.cos(2 * Math.PI * (h - 3) / 24)) / 2);
                ZonedDateTime utc = date.atTime(h, 0).atZone(zone).withZoneSameInstant(ZoneOffset.UTC);
                double w = r1(wind * (0.5 + 0.5 * Math.sin(Math.PI * h / 24)));
                double fr = rain / 8;
                JsonObject t = new JsonObject();
                t.addProperty("date", date.format(DMY));
                t.addProperty("time", String.valueOf(h * 100));
                t.addProperty("utcdate", utc.format(DMY));
                t.addProperty("utctime", utc.getHour() * 100 + utc.getMinute());
                t.addProperty("wx_desc", Api.str(cond, language));
                t.addProperty("wx_code", code);
                t.addProperty("wx_icon", Api.str(cond, night ? "icono_noche" : "icono"));
                t.addProperty("winddir_compass", COMPASS[(int) Math.floorMod(k + h / 3, 8L)]);
                t.addProperty("prob_precip_pct", String.valueOf(prob));
                put(t, "temp_c", temp, "temp_f", fahrenheit(temp), "winddir_deg", Math.floorMod(k + h / 3, 8L) * 45,
                        "windspd_mph", r1(w / 1.609), "windspd_kmh", w, "windspd_kts", r1(w / 1.852), "windspd_ms", r1(w / 3.6),
                        "windgst_mph", r1(w * 1.5 / 1.609), "windgst_kmh", r1(w * 1.5), "windgst_kts", r1(w * 1.5 / 1.852), "windgst_ms", r1(w * 1.5 / 3.6),
                        "cloud_low_pct", code == 0 ? 0 : 30 + prob / 2, "cloud_mid_pct", code == 0 ? 5 : 20 + prob / 3, "cloud_high_pct", code == 0 ? 5 : 40,
                        "cloudtotal_pct", code == 0 ? 10 : Math.min(100, 45 + prob / 2), "precip_mm", r1(fr), "precip_in", r1(fr / 25.4),
                        "rain_mm", r1(fr), "rain_in", r1(fr / 25.4), "snow_mm", 0, "snow_in", 0, "snow_accum_cm", 0, "snow_accum_in", 0,
                        "humid_pct", night ? 65 + prob / 4 : 35 + prob / 4, "dewpoint_c", r1(temp - 12), "dewpoint_f", fahrenheit(temp - 12),
                        "vis_km", code >= 61 ? 8 : 10, "vis_mi", code >= 61 ? 5 : 6.2, "slp_mb", 1016, "slp_in", 30);
                frames.add(t);
            }
            day.add("Timeframes", frames);
            days.add(day);
        }
        JsonObject res = new JsonObject();
        res.add("Days", days);
        return res;
    }

    private static void put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.addProperty((String) kv[i], (Number) kv[i + 1]);
    }

    private static double fahrenheit(double c) { return r1(c * 9 / 5 + 32); }

    private static double r1(double v) { return Math.round(v * 10) / 10.0; }
}
