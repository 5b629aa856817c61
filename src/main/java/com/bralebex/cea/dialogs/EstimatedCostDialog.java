/*
 * Displays an estimated bill: the total and its consumption, sanitation and sewerage parts, each
 * set from the matching _ft getter. setEstimatedCost must be called before the dialog is shown,
 * because onCreateDialog reads the field at once to fill the text views.
 */
package com.bralebex.cea.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;
import com.bralebex.cea.data.EstimatedCost;

public class EstimatedCostDialog extends DialogFragment {

    private EstimatedCost estimatedCost;

    private TextView totalTextView;
    private TextView consumptionCostTextView;
    private TextView sanitationCostTextView;
    private TextView sewerageCostTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_estimated_cost, null);

        totalTextView = view.findViewById(R.id.totalTextView);
        consumptionCostTextView = view.findViewById(R.id.consumptionCostTextView);
        sanitationCostTextView = view.findViewById(R.id.sanitationCostTextView);
        sewerageCostTextView = view.findViewById(R.id.sewerageCostTextView);

        // The views are filled only when the dialog is created, so a later setEstimatedCost call
        // does not update a dialog that has already been built.
        totalTextView.setText(estimatedCost.getTotal_ft());
        consumptionCostTextView.setText(estimatedCost.getCosto_ft());
        sanitationCostTextView.setText(estimatedCost.getSaneamiento_ft());
        sewerageCostTextView.setText(estimatedCost.getAlcantarillado_ft());

        // Create the AlertDialog object and return it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;

    }

    /**
     * Stores the reference only. Call it before show() so that onCreateDialog finds it.
     */
    public void setEstimatedCost(EstimatedCost estimatedCost) {
        this.estimatedCost = estimatedCost;
    }

}
