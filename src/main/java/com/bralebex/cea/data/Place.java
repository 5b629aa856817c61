package com.bralebex.cea.data;

import android.content.Context;

/**
 * A reverse-geocoded point for a new report. Connector.getPlace builds it from otros/geocode, and
 * setTicket sends it as "lugar" through Gson, so the field names are the JSON keys.
 */
public class Place {
    private double latitude;
    private double longitude;
    private String formattedAddress;
    private String number;
    private String street;
    private String neighborhood;
    private String city;
    private String state;
    private String country;
    private String zipCode;

    public double getLatitude() { return latitude; }
    public void setLatitude(double value) { latitude = value; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double value) { longitude = value; }

    public String getFormattedAddress() { return formattedAddress; }
    public void setFormattedAddress(String value) { formattedAddress = value; }

    public void setNumber(String value) { number = value; }

    public void setStreet(String value) { street = value; }

    public void setNeighborhood(String value) { neighborhood = value; }

    public void setCity(String value) { city = value; }

    public void setState(String value) { state = value; }

    public void setCountry(String value) { country = value; }

    public void setZipCode(String value) { zipCode = value; }

    /**
     * Asks the server for the place at the point and hands it to callback on the caller's thread.
     * The place is null when the request failed or no address was found.
     */
    public static void fetchPlace(Context context, double latitude, double longitude, OnPlace callback) {
        new Connector(context).getPlace(latitude, longitude, (status, message, place) -> callback.onPlace(place));
    }

    public interface OnPlace {
        void onPlace(Place place);
    }
}
