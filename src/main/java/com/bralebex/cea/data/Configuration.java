/*
 * Persists app-wide settings in one private SharedPreferences file named by the app_name string
 * resource, each value under a key taken from a string resource. User and Device objects are
 * stored as Gson JSON, with an empty string meaning none. Push token, payment message and logo are
 * plain strings that read back as "" when absent. Every setter calls commit, so the write finishes
 * before it returns, and a new Configuration built from any Context reads the same values.
 */
package com.bralebex.cea.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.bralebex.cea.R;

import java.net.URLEncoder;
import java.util.UUID;

public class Configuration {

    /**
     * Fallback map position exposed to callers; nothing in this class reads it.
     */
    public static final LatLng DEFAULT_LAT_LNG = new LatLng(20.593056, -100.392222);

    private Context context;

    public Configuration(Context context) {
        this.context = context;
    }

    /**
     * Generates the id on the first call only: a random UUID string (36 characters) plus a fixed
     * 14-digit suffix, 50 characters in all. It is saved and returned on every later call until
     * the preferences are cleared.
     */
    public String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        String deviceId = prefs.getString(context.getString(R.string.resource_device_id), "");

        if (deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString() + "20181113115522"; // 14 digits
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.resource_device_id), deviceId);
            editor.commit();
        }

        return deviceId;
    }

    public void setUser(User user) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        // Null is stored as "", which getUser turns back into null.
        editor.putString(context.getString(R.string.resource_user), user != null ? new Gson().toJson(user) : "");
        editor.commit();
    }

    public User getUser() {
        String json = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString(context.getString(R.string.resource_user), "");
        // A new Gson instance parses the JSON on each call, so each call returns a separate User
        // object.
        return json.length() > 0 ? new Gson().fromJson(json, User.class) : null;
    }

    public void setDevice(Device device) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.resource_device), device != null ? new Gson().toJson(device) : "");
        editor.commit();
    }

    public Device getDevice() {
        String json = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString(context.getString(R.string.resource_device), "");
        return json.length() > 0 ? new Gson().fromJson(json, Device.class) : null;
    }

    public void setPushToken(String pushToken) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        // putString with a null value removes the key, so getPushToken then returns "" again.
        editor.putString(context.getString(R.string.resource_push_token), pushToken);
        editor.commit();
    }

    public String getPushToken() {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString(context.getString(R.string.resource_push_token), "");

    }

    public void setPaymentMessage(String paymentMessage) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.resource_payment_message), paymentMessage);
        editor.commit();
    }

    public String getPaymentMessage() {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString(context.getString(R.string.resource_payment_message), "");

    }

    public void setLogo(String logo) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.resource_logo), logo);
        editor.commit();
    }

    public String getLogo() {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString(context.getString(R.string.resource_logo), "");
    }

    /**
     * URL-encodes the stored logo for use as a file name; an empty logo yields "", and an encoding
     * error also yields "".
     */
    public String getLogoFileName() {
        try {
            return URLEncoder.encode(getLogo(), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
