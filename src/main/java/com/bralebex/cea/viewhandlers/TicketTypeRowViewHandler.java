/*
 * Shows one ticket type as a row with its name and a 40 dp image. The image is loaded from a
 * locally stored file or, failing that, downloaded from the type's image address into that file
 * name. The constructor can reuse an existing row view, so setTicketType may run many times on one
 * handler.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.TicketType;
import com.bralebex.cea.utils.Utils;

public class TicketTypeRowViewHandler extends ViewHandler {

    private ImageView imageView;
    private TextView nameTextView;

    private TicketType ticketType;

    /**
     * When a view is passed in, it is reused as is and must contain imageView and nameTextView. A
     * null view inflates a new row.
     */
    public TicketTypeRowViewHandler(Activity activity, View view) {
        super(activity);
        this.view = view;
        if (view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_type_row, null);
        }
        imageView = this.view.findViewById(R.id.imageView);
        nameTextView = this.view.findViewById(R.id.nameTextView);
    }

    public void setTicketType(TicketType ticketType) {
        this.ticketType = ticketType;
        nameTextView.setText(ticketType.getNombre());
        // 40 dp is converted to pixels for this screen's density, and the same size bounds both
        // the local load and the download.
        int size = Utils.getPixels(getActivity().getResources(), 40);
        if (ticketType.getImageFileName().length() > 0) {
            // The locally stored file is tried first, and the image is downloaded only if loading
            // fails. An empty file name skips both and clears the image of a reused row.
            if (!Utils.loadImage(getActivity(), ticketType.getImageFileName(), imageView, size, size)) {
                Utils.downloadImage(getActivity(), ticketType.getImagen(), ticketType.getImageFileName(), new Point(size, size), imageView, null);
            }
        } else {
            imageView.setImageBitmap(null);
        }
    }
}
