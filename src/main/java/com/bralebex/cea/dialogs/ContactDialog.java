/*
 * Offers two contact shortcuts in a dialog with a transparent background. The phone icon opens the
 * dialer with a fixed number, and the second icon opens a WhatsApp chat link with a preset
 * greeting. Each click first dismisses the dialog and then fires its intent.
 */
package com.bralebex.cea.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;

import java.net.URLEncoder;

public class ContactDialog extends DialogFragment {

    private ImageView telephoneImageView;
    private ImageView whatsappImageView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_contact, null);

        telephoneImageView = view.findViewById(R.id.telephoneImageView);
        whatsappImageView = view.findViewById(R.id.whatsappImageView);

        telephoneImageView.setOnClickListener(view1 -> {
            dismiss();
            // ACTION_DIAL only fills in the dialer, and the user still has to place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "5550100000", null));
            startActivity(intent);
        });
        whatsappImageView.setOnClickListener(view1 -> {
            dismiss();
            try {
                // The text is URL-encoded as UTF-8 so that the accented character and the spaces
                // survive in the query string. The checked encoding exception and any failure to
                // start the activity are caught below and only printed.
                String text = "Hola, mostrar men\u00fa";
                String toNumber = "+525550100001";

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="+toNumber +"&text="+ URLEncoder.encode(text, "UTF-8")));
                getActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout show without the default dialog
        // frame behind it.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }


}
