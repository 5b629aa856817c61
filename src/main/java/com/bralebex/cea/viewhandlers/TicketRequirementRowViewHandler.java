/*
 * Renders one ticket requirement as a row whose content depends on its type: an image, a video, a
 * plain value, the name alone, or a list of option rows. Unlike the other row handlers, it always
 * inflates a fresh layout, so each instance starts from the layout's defaults.
 * setTicketRequirement sets the name, then one branch shows or hides the value text, the options
 * container and the container two levels above the image view. For media types it also attaches a
 * click that opens an image or a video dialog. For the list type, the options are loaded from the
 * readable database and each is shown through a TicketRequirementOptionRowViewHandler added to the
 * options container.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.TicketRequirement;
import com.bralebex.cea.data.TicketRequirementOption;
import com.bralebex.cea.data.TicketTypeRequirement;
import com.bralebex.cea.dialogs.ImageDialog;
import com.bralebex.cea.dialogs.VideoDialog;
import com.bralebex.cea.utils.Utils;

public class TicketRequirementRowViewHandler extends ViewHandler {

    private TicketRequirement ticketRequirement;
    private TextView nameTextView, valueTextView;
    private ImageView iconImageView, imageView;
    private LinearLayout optionsLayout;

    /**
     * There is no view parameter, so rows are never recycled: every instance inflates its own
     * layout.
     */
    public TicketRequirementRowViewHandler(Activity activity) {
        super(activity);

        view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_requirement_row, null);

        nameTextView = view.findViewById(R.id.nameTextView);
        valueTextView = view.findViewById(R.id.valueTextView);
        iconImageView = view.findViewById(R.id.iconImageView);
        imageView = view.findViewById(R.id.imageView);
        optionsLayout = view.findViewById(R.id.optionsLayout);
    }

    /**
     * The requirement must not be null, because its name is read straight away.
     */
    public void setTicketRequirement(TicketRequirement ticketRequirement) {
        this.ticketRequirement = ticketRequirement;

        // After the name is set, at most one branch below runs. A type that matches none of them
        // leaves every visibility at the layout's defaults.
        nameTextView.setText(ticketRequirement.getRequisito());

        // type 1 shows an image, 6 a video, 8 a list of options, the others a text value or nothing
        if (ticketRequirement.getTipo_id() == TicketTypeRequirement.TYPE_IMAGE) {
            // Image thumbnails are requested at 100, larger than the 40 used by the option rows.
            int size = Utils.getPixels(getActivity().getResources(), 100);

            // With an empty file name nothing is loaded, and the image view keeps what the freshly
            // inflated layout gives it.
            if (ticketRequirement.getImageFileName().length() > 0) {
                if (!Utils.loadImage(getActivity(), ticketRequirement.getImageFileName(), imageView, size, size)) {
                    // For this type getValor holds the image source handed to downloadImage, while
                    // in the text-like branches the same getter is shown as text.
                    Utils.downloadImage(getActivity(), ticketRequirement.getValor(), ticketRequirement.getImageFileName(),
                            new Point(size, size), imageView, null);
                }
            }

            // This clears the icon overlay, which the video branch fills with a play icon.
            iconImageView.setImageBitmap(null);
            // The image and the icon sit in a container two levels above imageView. That
            // container, not the image view, is shown or hidden and receives the click.
            valueTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.VISIBLE);

            ((ViewGroup) imageView.getParent().getParent()).setOnClickListener(v -> {
                // The dialog gets the local file name, not the remote source held in getValor.
                ImageDialog imageDialog = new ImageDialog();
                imageDialog.setImagePath(ticketRequirement.getImageFileName());
                imageDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "");
            });
        } else if (ticketRequirement.getTipo_id() == TicketTypeRequirement.TYPE_TEXT) {
            // Text, integer, decimal and contract types all show the raw value string, with no
            // parsing or formatting.
            valueTextView.setVisibility(View.VISIBLE);
            valueTextView.setText(ticketRequirement.getValor());
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketRequirement.getTipo_id() == TicketTypeRequirement.TYPE_INFO) {
            // The info type shows only the requirement name, with every value area hidden.
            valueTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketRequirement.getTipo_id() == TicketTypeRequirement.TYPE_INTEGER) {
            valueTextView.setVisibility(View.VISIBLE);
            valueTextView.setText(ticketRequirement.getValor());
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketRequirement.getTipo_id() == TicketTypeRequirement.TYPE_DECIMAL) {
            valueTextView.setVisibility(View.VISIBLE);
            valueTextView.setText(ticketRequirement.getValor());
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketRequirement.getTipo_id() == TicketTypeRequirement.TYPE_VIDEO) {
            // Video rows reuse the image container as a tappable tile with a play icon. The image
            // view itself is not loaded here, and getValor is passed to the dialog as the video
            // URL.
            iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play));
            valueTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.VISIBLE);

            ((ViewGroup) imageView.getParent().getParent()).setOnClickListener(v -> {
                VideoDialog videoDialog = new VideoDialog();
                videoDialog.setVideoUrl(ticketRequirement.getValor());
                videoDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "");
            });
        } else if (ticketRequirement.getTipo_id() == TicketTypeRequirement.TYPE_CONTRACT) {
            valueTextView.setVisibility(View.VISIBLE);
            valueTextView.setText(ticketRequirement.getValor());
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketRequirement.getTipo_id() == TicketTypeRequirement.TYPE_SINGLE_CHOICE_LIST) {
            valueTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);

            // load fills the options from the readable database before getOpciones is iterated.
            ticketRequirement.load(Database.getInstance(getActivity()).getReadableDatabase());
            for (TicketRequirementOption ticketRequirementOption : ticketRequirement.getOpciones()) {
                // Passing null makes each option handler inflate its own row. The handler is not
                // kept; only its view is added.
                TicketRequirementOptionRowViewHandler ticketRequirementOptionRowViewHandler = new TicketRequirementOptionRowViewHandler(getActivity(), null);
                ticketRequirementOptionRowViewHandler.setTicketRequirementOption(ticketRequirementOption);

                // Rows are added in the order that getOpciones returns the options.
                optionsLayout.addView(ticketRequirementOptionRowViewHandler.getView());
            }
        }
    }

}
