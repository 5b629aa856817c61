/*
 * Shows one status change of a ticket: the status name, an optional comment, and the status date
 * reformatted for display. setTicketUpdate fills all three views from one TicketUpdate.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.TicketUpdate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TicketUpdateRowViewHandler extends ViewHandler {

    private TextView statusTextView;
    private TextView commentsTextView;
    private TextView timestampTextView;

    private TicketUpdate ticketUpdate;

    public TicketUpdateRowViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_update_row, null);
        statusTextView = view.findViewById(R.id.statusTextView);
        commentsTextView = view.findViewById(R.id.commentsTextView);
        timestampTextView = view.findViewById(R.id.timestampTextView);
    }

    public void setTicketUpdate(TicketUpdate ticketUpdate) {
        this.ticketUpdate = ticketUpdate;
        // Any exception is printed and swallowed, such as an unparsable date, which leaves the
        // timestamp empty. A null comment is hidden like an empty one.
        try {
            statusTextView.setText(ticketUpdate.getEstatus_nombre());
            commentsTextView.setText(ticketUpdate.getEstatus_comentarios());
            commentsTextView.setVisibility(!TextUtils.isEmpty(ticketUpdate.getEstatus_comentarios()) ? View.VISIBLE : View.GONE);
            // The stored "2024-03-05 14:30:00" style is parsed and shown as a short weekday, month
            // and 12-hour time, with names in the device's default locale.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
            Date date = inputDateFormat.parse(ticketUpdate.getEstatus_fecha());
            timestampTextView.setText(outputDateFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
