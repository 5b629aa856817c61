/*
 * Collects an amount and a payment method for one contract, then opens the resulting payment page
 * in a Custom Tab. setContract and setQuantity must be called before the dialog is shown, because
 * onCreateDialog reads both to fill its fields. One shared listener keeps the three method buttons
 * exclusive. pay() parses the amount and rejects anything under the minimum. It then either builds
 * the PayPal address locally from a Magnes metadata id, or asks Connector for a card or CoDi
 * address behind a blocking spinner. The dialog closes only after a page has been launched; on
 * failure a toast is shown and the dialog stays open.
 */
package com.bralebex.cea.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Contract;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.net.URLEncoder;

import lib.android.paypal.com.magnessdk.MagnesResult;
import lib.android.paypal.com.magnessdk.MagnesSDK;

public class PayDialog extends DialogFragment {
    /**
     * Smallest amount pay() accepts: 19.99 is refused with a toast, while 20 passes.
     */
    private static final double MIN_QUANTITY = 20.0;

    private Contract contract;
    private double quantity;

    private TextView contractTextView;
    private EditText quantityEditText;
    private RadioButton paypalRadioButton;
    private ImageView paypalImageView;
    private LinearLayout cardsLayout;
    private RadioButton cardRadioButton;
    private RadioButton codiRadioButton;
    private TextView paymentMessageTextView;
    private Button payButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_pay, null);

        this.contractTextView = contentView.findViewById(R.id.contractTextView);
        this.quantityEditText = contentView.findViewById(R.id.quantityEditText);
        this.paypalImageView = contentView.findViewById(R.id.paypalImageView);
        this.paypalRadioButton = contentView.findViewById(R.id.paypalRadioButton);
        this.cardsLayout = contentView.findViewById(R.id.cardsLayout);
        this.cardRadioButton = contentView.findViewById(R.id.cardRadioButton);
        this.codiRadioButton = contentView.findViewById(R.id.codiRadioButton);
        this.paymentMessageTextView = contentView.findViewById(R.id.paymentMessageTextView);
        this.payButton = contentView.findViewById(R.id.payButton);

        this.contractTextView.setText(this.contract.getContrato());

        // Concatenation prints the double in Java's default form, so 20 shows as "20.0", which
        // Double.parseDouble reads back in pay().
        this.quantityEditText.setText(this.quantity + "");

        Configuration configuration = new Configuration(getActivity());
        this.paymentMessageTextView.setText(configuration.getPaymentMessage());

        // All three buttons share one listener. Because it unchecks the other two, at most one
        // method is checked at a time.
        this.paypalRadioButton.setOnCheckedChangeListener(this.onCheckedChangeListener);
        this.cardRadioButton.setOnCheckedChangeListener(this.onCheckedChangeListener);
        this.codiRadioButton.setOnCheckedChangeListener(this.onCheckedChangeListener);

        this.payButton.setOnClickListener((view) -> {
            this.pay();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    // Keeps only one payment method checked at a time
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a check is acted on. The setChecked(false) calls below re-enter this listener
            // with isChecked false and stop here, so there is no loop.
            if (isChecked) {
                if (buttonView == paypalRadioButton) {
                    cardRadioButton.setChecked(false);
                    codiRadioButton.setChecked(false);
                } else if (buttonView == cardRadioButton) {
                    paypalRadioButton.setChecked(false);
                    codiRadioButton.setChecked(false);
                } else if (buttonView == codiRadioButton) {
                    paypalRadioButton.setChecked(false);
                    cardRadioButton.setChecked(false);
                }
            }
        }
    };

    private void pay() {
        // Text that fails to parse leaves the amount at 0.0, so for example "abc" falls to the
        // minimum check below and gets the same toast as a low amount.
        double quantity = 0.0;

        try {
            quantity = Double.parseDouble(this.quantityEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The amount check runs before the method check. If no method is checked, a valid amount
        // just returns with nothing done.
        if (quantity < MIN_QUANTITY) {
            Toast.makeText(this.getContext(), R.string.quantity_minimum, Toast.LENGTH_SHORT).show();
            return;
        }

        if (this.paypalRadioButton.isChecked()) {
            try {
                // Magnes collects device data and returns the client metadata id that is placed in
                // the page address below.
                MagnesResult magnesResult = MagnesSDK.getInstance().collectAndSubmit(getActivity().getApplicationContext());
                Log.w(this.getClass().toString(), "magnesResult.getPaypalClientMetaDataId(): " + magnesResult.getPaypalClientMetaDataId());

                // The amount is sent with two decimals, e.g. 20.75 stays "20.75". The name is
                // URL-encoded as UTF-8.
                String url = "https://app.water-utility.example/PagoEnLinea/movil.php?magnes=" +
                    magnesResult.getPaypalClientMetaDataId() +
                    "&monto=" + String.format("%.2f", quantity) +
                    "&contrato=" + this.contract.getContrato() +
                    "&nombre=" + URLEncoder.encode(this.contract.getNombre(), "UTF-8");

                Log.w(this.getClass().toString(), url);

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // The dialog is dismissed only after the tab is launched. Any exception before
                // that, such as from Magnes or the encoder, lands in the catch below.
                customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                this.dismiss();
            } catch (Exception e) {
                // The exception's message is shown, and the dialog stays open so the user can
                // retry.
                Toast.makeText(this.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else if (this.cardRadioButton.isChecked()) {
            // The spinner cannot be cancelled, so input is blocked until Connector answers.
            final KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

            Connector connector = new Connector(getActivity());
            // The callback brings a status, a message and the page address. The spinner is
            // dismissed first on both success and error.
            connector.payContract(this.contract, quantity, (statusCode, message, url) -> {
                hud.dismiss();

                if (statusCode == Connector.STATUS_OK) {
                    Log.w(this.getClass().toString(), url);

                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                    this.dismiss();
                } else {
                    // On any non-OK status, the server's message is shown and the dialog stays
                    // open.
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (this.codiRadioButton.isChecked()) {
            // Same flow as the card branch, but the address comes from payContractWithCodi.
            final KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

            Connector connector = new Connector(getActivity());
            connector.payContractWithCodi(this.contract, quantity, (statusCode, message, url) -> {
                hud.dismiss();

                if (statusCode == Connector.STATUS_OK) {
                    Log.w(this.getClass().toString(), url);

                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                    this.dismiss();
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
