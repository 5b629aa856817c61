/*
 * Shows one contract in a list row and fetches its balance through Connector. setContract fills
 * the text, shows a spinner and starts the request. The callback then shows the balance, a fixed
 * no-internet text or the server's message, and passes a successful balance to OnBalance.
 * setPayable lets a tap on the row open a PayDialog, and setOnAddContract shows an add link whose
 * taps reach that callback.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.dialogs.PayDialog;

public class ContractRowViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Constructor /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private TextView contractTextView;
    private TextView ownerTextView;
    private TextView balanceTextView;
    private TextView errorTextView;
    private ProgressBar progressBar;
    private TextView addContractTextView;

    private Contract contract;
    /**
     * Holds -1 while a request is pending or after it failed, and otherwise the last balance
     * received. The pay listener refuses anything not above zero.
     */
    private double balance;
    private boolean payable;

    public ContractRowViewHandler(Activity activity, View view)
    {
        super(activity);
        this.view = view;
        if (this.view == null)
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_contract_row, null);
        addContractTextView = this.view.findViewById(R.id.addContractTextView);
        progressBar = this.view.findViewById(R.id.progressBar);
        errorTextView = this.view.findViewById(R.id.errorTextView);
        ownerTextView = this.view.findViewById(R.id.ownerTextView);
        balanceTextView = this.view.findViewById(R.id.balanceTextView);
        contractTextView = this.view.findViewById(R.id.contractTextView);
        // The add link stays hidden until setOnAddContract supplies a callback. The listener
        // checks for null again, so clearing the callback later makes taps do nothing.
        addContractTextView.setVisibility(View.INVISIBLE);
        addContractTextView.setOnClickListener(view1 -> {
            if (onAddContract != null)
                onAddContract.onAddContract();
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
        progressBar.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
        balanceTextView.setVisibility(View.INVISIBLE);
        // Reset before the request, so a pending or failed lookup leaves the row unpayable even if
        // the previous contract had a balance.
        balance = -1;
        // Each call starts a new request. The view remembers its contract, so the answer for a
        // contract that a reused row no longer shows is dropped. The lambda's balance parameter
        // shadows the field, so the assignment below needs this.balance.
        view.setTag(contract);
        new Connector(getActivity()).getContractBalance(contract, (code, message, balance) -> {
            // Compared by reference, so only the exact object last passed to setContract for this
            // view is accepted; an equal but different Contract instance counts as stale.
            if (view.getTag() != contract)
                return;
            // Whatever the outcome, the spinner is hidden first. STATUS_OK then shows the balance,
            // the no-internet status shows a fixed resource string, and every other code shows the
            // message Connector returned.
            progressBar.setVisibility(View.INVISIBLE);
            if (code == Connector.STATUS_OK)
            {
                this.balance = balance;
                balanceTextView.setVisibility(View.VISIBLE);
                // Exactly zero shows the up-to-date text. Any other value is formatted with one
                // decimal, so 12.34 shows as $12.3, with the default locale's decimal mark.
                if (balance == 0)
                    balanceTextView.setText(R.string.up_to_date);
                else
                    balanceTextView.setText(String.format("$%.1f", balance));
                if (onBalance != null)
                    onBalance.onBalance(balance);
            }
            else if (code == Connector.STATUS_NO_INTERNET)
            {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(R.string.unable_to_get_the_current_balance);
            }
            else
            {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(message);
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////// Pay /////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setPayable(boolean payable)
    {
        // Each call replaces the row's click listener. Calling with false still installs a
        // listener, but it returns at once.
        this.payable = payable;
        // The listener reads payable, balance and contract when tapped, so it always uses the
        // latest successful response.
        view.setOnClickListener(view -> {
            if (!this.payable || balance <= 0)
                return;
            PayDialog dialog = new PayDialog();
            dialog.setContract(contract);
            dialog.setQuantity(balance);
            // The activity must be an AppCompatActivity, because the dialog is shown through its
            // support fragment manager.
            dialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////// OnContractAdded ///////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private OnAddContract onAddContract;

    public interface OnAddContract
    {
        void onAddContract();
    }

    /**
     * Showing the link and storing the callback go together: a null argument both hides the add
     * link and turns its taps into no-ops.
     */
    public void setOnAddContract(OnAddContract onAddContract)
    {
        if (onAddContract != null)
            addContractTextView.setVisibility(View.VISIBLE);
        else
            addContractTextView.setVisibility(View.INVISIBLE);
        this.onAddContract = onAddContract;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// OnBalance //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public interface OnBalance
    {
        void onBalance(double balance);
    }

    private OnBalance onBalance;

    public void setOnBalance(OnBalance onBalance)
    {
        this.onBalance = onBalance;
    }
}
