/*
 * Shows one contract in a detail view with its address, fetches the balance through Connector, and
 * offers a pay button and a remove link. setContract resets the view to a loading state, starts
 * the request and installs the pay button's listener. The request callback then shows the balance,
 * a fixed no-internet text or the server's message. The pay button appears only after a successful
 * lookup returns a non-zero balance, and the remove link only while setOnRemove holds a callback.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.dialogs.PayDialog;

public class ContractViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Constructor /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private TextView contractTextView;
    private TextView ownerTextView;
    private TextView addressTextView;
    private TextView balanceTextView;
    private TextView errorTextView;
    private ProgressBar progressBar;
    private TextView removeTextView;
    private Button payButton;

    private Contract contract;
    private double balance;

    public ContractViewHandler(Activity activity, View view)
    {
        super(activity);
        this.view = view;
        if (this.view == null)
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_contract, null);
        removeTextView = this.view.findViewById(R.id.removeTextView);
        progressBar = this.view.findViewById(R.id.progressBar);
        errorTextView = this.view.findViewById(R.id.errorTextView);
        balanceTextView = this.view.findViewById(R.id.balanceTextView);
        contractTextView = this.view.findViewById(R.id.contractTextView);
        ownerTextView = this.view.findViewById(R.id.ownerTextView);
        addressTextView = this.view.findViewById(R.id.addressTextView);
        payButton = this.view.findViewById(R.id.payButton);
        // Hidden until setOnRemove supplies a callback. The tap handler checks for null too, so a
        // cleared callback does nothing.
        removeTextView.setVisibility(View.INVISIBLE);
        removeTextView.setOnClickListener(view1 -> {
            if (onRemove != null)
                onRemove.onRemove();
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Contract ////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setContract(Contract contract)
    {
        this.contract = contract;
        contractTextView.setText(contract.getContrato());
        ownerTextView.setText(contract.getNombre());
        addressTextView.setText(contract.getDireccion());
        progressBar.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
        balanceTextView.setVisibility(View.INVISIBLE);
        // The button is hidden and the balance reset before the request, so nothing can be paid
        // until the new answer arrives.
        payButton.setVisibility(View.INVISIBLE);
        balance = -1;
        // The lambda's balance parameter shadows the field, hence this.balance below.
        new Connector(getActivity()).getContractBalance(contract, (code, message, balance) -> {
            progressBar.setVisibility(View.INVISIBLE);
            if (code == Connector.STATUS_OK)
            {
                this.balance = balance;
                balanceTextView.setVisibility(View.VISIBLE);
                // Exactly zero shows the up-to-date text and keeps the pay button hidden. Any
                // other value reveals the button; for example, 250 is shown as $250.0.
                if (balance == 0)
                    balanceTextView.setText(R.string.up_to_date);
                else
                {
                    balanceTextView.setText(String.format("$%.1f", balance));
                    payButton.setVisibility(View.VISIBLE);
                }
            }
            else if (code == Connector.STATUS_NO_INTERNET)
            {
                // Only the no-internet status uses the fixed resource text; any other non-OK code
                // displays the message from Connector.
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(R.string.unable_to_get_the_current_balance);
            }
            else
            {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(message);
            }
        });
        // Installed on every call, replacing the previous listener. It reads the balance field
        // when tapped, so it passes the value stored by the latest successful lookup. The activity
        // must be an AppCompatActivity for the fragment manager cast.
        payButton.setOnClickListener(view -> {
            PayDialog dialog = new PayDialog();
            dialog.setContract(contract);
            dialog.setQuantity(balance);
            dialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// OnRemove ////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private OnRemove onRemove;

    public interface OnRemove
    {
        void onRemove();
    }

    /**
     * The remove link's visibility tracks whether a callback is held, so callers hide it by
     * passing null.
     */
    public void setOnRemove(OnRemove onRemove)
    {
        if (onRemove != null)
            removeTextView.setVisibility(View.VISIBLE);
        else
            removeTextView.setVisibility(View.INVISIBLE);
        this.onRemove = onRemove;
    }

}
