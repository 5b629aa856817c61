/*
 * Binds a Ticket to a list row that shows its type name, its status in the ticket's own color, a
 * line with the id and time, and a type thumbnail. The constructor reuses or inflates the row and
 * caches its views. setTicket fills them inside one try block, so the first exception stops the
 * remaining updates and is only logged.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Ticket;
import com.bralebex.cea.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TicketRowViewHandler extends ViewHandler {

    private Ticket ticket;
    private View statusView;
    private ImageView imageView;
    private TextView statusTextView, typeTextView, timestampTextView;

    public TicketRowViewHandler(Activity activity, View view) {
        super(activity);

        // A recycled view is used as is and must contain every id looked up below; null inflates a
        // new row.
        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_row, null);
        }

        statusView = this.view.findViewById(R.id.statusView);
        imageView = this.view.findViewById(R.id.imageView);
        statusTextView = this.view.findViewById(R.id.statusTextView);
        typeTextView = this.view.findViewById(R.id.typeTextView);
        timestampTextView = this.view.findViewById(R.id.timestampTextView);
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;

        // The order matters: the type name is set first, so it survives a failed date parse, while
        // the timestamp, status, colors and image are set only after parsing succeeds.
        try {
            typeTextView.setText(ticket.getTipo_nombre());

            // The input is a date-time with seconds. The output shows the weekday, short month,
            // day and 12-hour time with an AM/PM marker, all in the default locale.
            SimpleDateFormat inputSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputSDF = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());

            Date date = inputSDF.parse(ticket.getEstatus_fecha());

            // For id 42 the line reads "#42 - " followed by the formatted time.
            timestampTextView.setText("#" + ticket.getId() + " - " + outputSDF.format(date));
            statusTextView.setText(ticket.getEstatus_nombre());
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for other strings. The catch below absorbs that, so the strip and the image are then
            // left as they were.
            statusTextView.setTextColor(Color.parseColor(ticket.getEstatus_color()));

            statusView.setBackgroundColor(Color.parseColor(ticket.getEstatus_color()));

            int size = Utils.getPixels(getActivity().getResources(), 40);

            // With no type image name, the image view is cleared, so a reused row drops the previous
            // ticket's image.
            if (ticket.getTypeImageFileName().length() > 0) {
                // When loadImage returns false, downloadImage is called with getTipo_imagen as the
                // source, the same file name and a square target size.
                if (!Utils.loadImage(getActivity(), ticket.getTypeImageFileName(), imageView, size, size)) {
                    Utils.downloadImage(getActivity(), ticket.getTipo_imagen(), ticket.getTypeImageFileName(),
                            new Point(size, size), imageView, null);
                }
            } else {
                imageView.setImageBitmap(null);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

}
