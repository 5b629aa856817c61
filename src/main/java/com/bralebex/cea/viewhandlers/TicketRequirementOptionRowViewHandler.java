/*
 * Shows one requirement option as a row with its name and a square thumbnail, and opens a full
 * image dialog when the thumbnail is tapped. The constructor reuses or inflates the row and wires
 * the click once. setTicketRequirementOption binds the data and loads the image from a local file,
 * downloading it when the local load fails.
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
import com.bralebex.cea.data.TicketRequirementOption;
import com.bralebex.cea.dialogs.ImageDialog;
import com.bralebex.cea.utils.Utils;

public class TicketRequirementOptionRowViewHandler extends ViewHandler {

    private TicketRequirementOption ticketRequirementOption;
    private TextView nameTextView;
    private ImageView imageView;

    public TicketRequirementOptionRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_requirement_option_row, null);
        }

        imageView = this.view.findViewById(R.id.imageView);
        nameTextView = this.view.findViewById(R.id.nameTextView);

        // The listener reads the field at click time, so it always follows the option bound most
        // recently; setTicketRequirementOption must have run before a tap. An empty file name
        // means there is no image, and the tap is ignored.
        imageView.setOnClickListener(v -> {
            if (ticketRequirementOption.getImageFileName().length() == 0) {
                return;
            }

            ImageDialog imageDialog = new ImageDialog();
            imageDialog.setImagePath(ticketRequirementOption.getImageFileName());
            // The cast requires the host to be an AppCompatActivity, because the dialog is shown
            // through its support fragment manager.
            imageDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "");
        });
    }

    public void setTicketRequirementOption(TicketRequirementOption ticketRequirementOption) {
        this.ticketRequirementOption = ticketRequirementOption;

        nameTextView.setText(ticketRequirementOption.getOpcion());

        // One value is used for both width and height, which gives a square target for loading and
        // downloading.
        int size = Utils.getPixels(getActivity().getResources(), 40);

        if (ticketRequirementOption.getImageFileName().length() > 0) {
            // When loadImage returns false, downloadImage is called with getImagen as the source,
            // the same file name and the square size.
            if (!Utils.loadImage(getActivity(), ticketRequirementOption.getImageFileName(), imageView, size, size)) {
                Utils.downloadImage(getActivity(), ticketRequirementOption.getImagen(), ticketRequirementOption.getImageFileName(),
                        new Point(size, size), imageView, null);
            }
        } else {
            // Clearing the image keeps a reused row from showing the picture of the option it held
            // before.
            imageView.setImageBitmap(null);
        }
    }

}
