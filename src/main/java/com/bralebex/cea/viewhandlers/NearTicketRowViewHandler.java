/*
 * Shows one nearby ticket as a row: its type, a reformatted timestamp and its distance from a
 * given location. setNearTicket fills the type and time. setLocation reads the stored ticket, so
 * it must come after setNearTicket, and calling it again refreshes only the distance.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.NearTicket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NearTicketRowViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// Variables //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private View statusView;
    private ImageView imageView;
    private TextView distanceTextView;
    private TextView statusTextView;
    private TextView typeTextView;
    private TextView timestampTextView;

    /**
     * Stored by setNearTicket and read by setLocation for the ticket's coordinates.
     */
    private NearTicket nearTicket;
    private Location location;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Constructor /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public NearTicketRowViewHandler(Activity activity, View view)
    {
        super(activity);
        this.view = view;
        if (this.view == null)
            this.view = LayoutInflater.from(getActivity()).inflate(R.layout.view_near_ticket_row, null);
        statusView = this.view.findViewById(R.id.statusView);
        imageView = this.view.findViewById(R.id.imageView);
        distanceTextView = this.view.findViewById(R.id.distanceTextView);
        statusTextView = this.view.findViewById(R.id.statusTextView);
        typeTextView = this.view.findViewById(R.id.typeTextView);
        timestampTextView = this.view.findViewById(R.id.timestampTextView);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setNearTicket(NearTicket nearTicket)
    {
        this.nearTicket = nearTicket;
        // The type is set before parsing, so it still shows if the date fails. Any exception,
        // including a null or unparsable date, is printed and clears the timestamp text.
        try
        {
            typeTextView.setText(nearTicket.getTipo());
            // The input pattern is a 24-hour date and time. The output shows the abbreviated
            // weekday and month, the day, and 12-hour time with an AM/PM marker, both in the
            // default locale.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
            Date date = inputDateFormat.parse(nearTicket.getFecha());
            timestampTextView.setText(outputDateFormat.format(date));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Clearing the text keeps a reused row from showing the previous ticket's time.
            timestampTextView.setText("");
        }
    }

    public void setLocation(Location location)
    {
        this.location = location;
        Location ticketLocation = new Location("");
        // The ticket's latitude and longitude go into a separate Location so that Android's
        // distanceTo can measure from it.
        ticketLocation.setLatitude(nearTicket.getLatitud());
        ticketLocation.setLongitude(nearTicket.getLongitud());
        // distanceTo returns metres as a float and the int cast truncates, so 152.9 m shows as
        // "152m".
        distanceTextView.setText((int) ticketLocation.distanceTo(location) + "m");
    }

}
