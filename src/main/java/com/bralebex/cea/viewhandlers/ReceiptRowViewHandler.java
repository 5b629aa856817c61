/*
 * Binds one Receipt to a list row: the constructor either reuses a row view it is given or
 * inflates the receipt row layout, then caches the status strip, status, period and amount views.
 * setReceipt then fills those views. It picks colors from the status id, copies the status name
 * and the preformatted amount as text, and rewrites the period from a numeric month-year string
 * into one with an abbreviated month name. Each call writes the status text, the amount and the
 * period, so a recycled row shows the newly bound receipt's values.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Receipt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReceiptRowViewHandler extends ViewHandler {

    private Receipt receipt;
    /**
     * The strip's background is set to the same color as the status text, so the two read as one
     * status marker.
     */
    private View statusView;
    private TextView statusTextView, periodTextView, amountTextView;

    /**
     * A non-null view is reused as is and must contain the four ids looked up below; a null view
     * inflates a fresh row with no parent.
     */
    public ReceiptRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(getActivity()).inflate(R.layout.view_receipt_row, null);
        }

        // The lookups happen once here, so later calls to setReceipt rebind without searching the
        // view tree again.
        statusView = this.view.findViewById(R.id.statusView);
        statusTextView = this.view.findViewById(R.id.statusTextView);
        periodTextView = this.view.findViewById(R.id.periodTextView);
        amountTextView = this.view.findViewById(R.id.amountTextView);
    }

    /**
     * The receipt must not be null, because its status id is read straight away.
     */
    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;

        // status 4 is shown as canceled, 3 as finished, the others as open
        if (receipt.getEstatus_id() == Receipt.STATUS_Vencida) {
            // Colors change only when the status equals one of the constants tested in this chain.
            // Any other id leaves the text color and strip background as they already were, which
            // on a recycled row are whatever the last bind set.
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusCanceled));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusCanceled));
        } else if (receipt.getEstatus_id() == Receipt.STATUS_Pendiente){
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
        }
        else if (receipt.getEstatus_id() == Receipt.STATUS_Con_pago_a_cuenta){
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
        }
        else if (receipt.getEstatus_id() == Receipt.STATUS_Amortizada){
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
        }
        else if (receipt.getEstatus_id() == Receipt.STATUS_A_remesar){
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
        }
        else if (receipt.getEstatus_id() == Receipt.STATUS_Descargada){
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
        }
        else if (receipt.getEstatus_id() == Receipt.STATUS_Pagada){
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusFinished));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusFinished));
        } else if (receipt.getEstatus_id() == Receipt.STATUS_Abono){
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
        }else if (receipt.getEstatus_id() == Receipt.STATUS_Abonada){
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
            statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTicketStatusOpen));
        }

        // Both strings come already formatted from the receipt, so nothing is converted here.
        statusTextView.setText(receipt.getEstatus_nombre());
        amountTextView.setText(receipt.getImporte_formato());

        try {
            // New formatters are made on every call, so no formatter instance is shared between
            // calls. Both use the default locale, so the output month abbreviation follows the
            // device language: the numeric month of "MM-yyyy" becomes a short month name in
            // "MMM-yyyy".
            SimpleDateFormat inputSDF = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
            SimpleDateFormat outputSDF = new SimpleDateFormat("MMM-yyyy", Locale.getDefault());

            // If the period is missing or does not parse, the exception is logged and the period
            // text is cleared, so a reused row drops the previous receipt's period.
            Date date = inputSDF.parse(receipt.getPeriodo());

            // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls
            // over into January of the following year instead of failing.
            periodTextView.setText(outputSDF.format(date));
        }
        catch(Exception e) {
            e.printStackTrace();
            periodTextView.setText("");
        }

    }

}
