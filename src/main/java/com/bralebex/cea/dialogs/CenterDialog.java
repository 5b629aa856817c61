/*
 * Shows one Center's details in a bottom sheet. The constructor inflates the layout and looks up
 * its views once, and setCenter later fills them and stores the center for the directions button.
 * setCenter must run before the button is tapped, because the click handler reads the stored
 * center's coordinates. The picture is first loaded by file name and is downloaded only when that
 * load reports failure.
 */
package com.bralebex.cea.dialogs;

import android.app.Activity;
import android.graphics.Point;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Center;
import com.bralebex.cea.utils.Utils;

public class CenterDialog extends BottomSheetDialog {

    private Activity activity;

    private Center center;
    private TextView nameTextView;
    private TextView addressTextView;
    private ImageView telephoneImageView;
    private Button directionsButton;
    private TextView scheduleTextView;
    private TextView proceduresTextView;
    private ImageView imageView;

    public CenterDialog(Activity _activity) {
        super(_activity);

        activity = _activity;

        setContentView(R.layout.dialog_center);

        imageView = findViewById(R.id.imageView);
        nameTextView = findViewById(R.id.nameTextView);
        addressTextView = findViewById(R.id.addressTextView);
        directionsButton = findViewById(R.id.directionsButton);
        scheduleTextView = findViewById(R.id.scheduleTextView);
        proceduresTextView = findViewById(R.id.proceduresTextView);

        // The lambda reads the field at click time, so it uses whichever center setCenter stored
        // last. It passes that center's latitude and longitude with an empty string as the last
        // argument.
        directionsButton.setOnClickListener(view -> Utils.goToMaps(_activity, center.getLatitud(), center.getLongitud(), ""));


    }

    public void setCenter(Center center) {
        this.center = center;

        // The image is bounded by the full display width and by a height of 250 converted through
        // Utils.getPixels.
        int maxWidth = Utils.getDisplaySize(activity).x;
        int maxHeight = Utils.getPixels(activity.getResources(), 250);
        // An empty file name skips the image entirely, so the ImageView keeps whatever the layout
        // gave it.
        if (center.getImageFileName().length() > 0) {
            // loadImage returns false when it could not show the file name. In that case
            // downloadImage fetches center.getImagen() under that same file name, with the same
            // size bound, into the same view.
            if (Utils.loadImage(activity, center.getImageFileName(), imageView, maxWidth, maxHeight) == false) {
                Utils.downloadImage(activity, center.getImagen(), center.getImageFileName(), new Point(maxWidth, maxHeight), imageView, null);
            }
        }
        nameTextView.setText(center.getNombre());
        // Address, schedule and procedures go through Utils.fromHtml, so they may carry markup.
        // The name is set as plain text.
        addressTextView.setText(Utils.fromHtml(center.getDireccion()));
        scheduleTextView.setText(Utils.fromHtml(center.getHonorarios()));
        proceduresTextView.setText(Utils.fromHtml(center.getTramites()));
    }

}
