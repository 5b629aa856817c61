/*
 * Displays one option of a ticket type's requirement: its name and a square thumbnail, which can
 * be tapped to open a full image dialog. The constructor reuses the view it is given or inflates
 * the matching row layout, and registers the tap listener a single time.
 * setTicketTypeRequirementOption stores the option and fills the views, trying the local image
 * file first and downloading it when that load fails.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bralebex.cea.R;
import com.bralebex.cea.data.TicketTypeRequirementOption;
import com.bralebex.cea.dialogs.ImageDialog;
import com.bralebex.cea.utils.Utils;

public class TicketTypeRequirementOptionRowViewHandler extends ViewHandler {

    private TicketTypeRequirementOption ticketTypeRequirementOption;
    private TextView nameTextView;
    private ImageView imageView;

    public TicketTypeRequirementOptionRowViewHandler(Activity activity, View view) {
        super(activity);

        // A non-null view must already hold the imageView and nameTextView ids; null inflates a
        // new row.
        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_type_requirement_option_row, null);
        }

        imageView = this.view.findViewById(R.id.imageView);
        nameTextView = this.view.findViewById(R.id.nameTextView);

        // The tap reads whichever option is bound at that moment, so binding must come before any
        // tap. An empty file name makes the tap do nothing.
        imageView.setOnClickListener(v -> {
            if (ticketTypeRequirementOption.getImageFileName().length() == 0) {
                return;
            }

            ImageDialog imageDialog = new ImageDialog();
            imageDialog.setImagePath(ticketTypeRequirementOption.getImageFileName());
            // The host must be an AppCompatActivity, because the dialog needs its support fragment
            // manager.
            imageDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "");
        });
    }

    public void setTicketTypeRequirementOption(TicketTypeRequirementOption ticketTypeRequirementOption) {
        this.ticketTypeRequirementOption = ticketTypeRequirementOption;

        nameTextView.setText(ticketTypeRequirementOption.getOpcion());

        int size = Utils.getPixels(getActivity().getResources(), 40);

        if (ticketTypeRequirementOption.getImageFileName().length() > 0) {
            // A false result from loadImage leads to downloadImage with getImagen as the source,
            // the same file name and the square size.
            if (!Utils.loadImage(getActivity(), ticketTypeRequirementOption.getImageFileName(), imageView, size, size)) {
                Utils.downloadImage(getActivity(), ticketTypeRequirementOption.getImagen(), ticketTypeRequirementOption.getImageFileName(),
                        new Point(size, size), imageView, null);
            }
        } else {
            // Without a file name the image is cleared, so a recycled row does not keep the
            // previous option's thumbnail.
            imageView.setImageBitmap(null);
        }
    }

}
