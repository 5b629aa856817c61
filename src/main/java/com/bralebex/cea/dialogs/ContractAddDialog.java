/*
 * Collects a contract number and a word, checks them with the server, and on success refreshes the
 * contract list and reports the new contract to the caller. addContract validates both fields and
 * calls getContractBalance. Only when that returns STATUS_OK does it call getContracts, so the two
 * requests run one after the other. A modal spinner blocks input from the first request until a
 * branch dismisses it. The OnAddContract listener must be set before the user confirms, because
 * the success path invokes it directly.
 */
package com.bralebex.cea.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.data.Database;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

public class ContractAddDialog extends DialogFragment {

    /**
     * Receives the contract after it has been linked and reloaded. It is set through
     * setOnAddContract.
     */
    private OnAddContract onAddContract;

    private Button addButton;

    private EditText contractEditText;
    private EditText wordEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_contract_add, null);

        contractEditText = view.findViewById(R.id.contractEditText);
        wordEditText = view.findViewById(R.id.wordEditText);

        addButton = view.findViewById(R.id.addButton);

        addButton.setOnClickListener(view1 -> addContract());

        // Create the AlertDialog object and return it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;

    }

    public void setOnAddContract(OnAddContract onAddContract) {
        this.onAddContract = onAddContract;
    }

    private void addContract() {

        // Both fields are trimmed before the check, so input of only spaces counts as empty. That
        // shows the same toast and sends nothing.
        if (contractEditText.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.fill_all_the_information, Toast.LENGTH_SHORT).show();
            return;
        }

        if (wordEditText.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.fill_all_the_information, Toast.LENGTH_SHORT).show();
            return;
        }

        // The trimmed values are stored, so the requests see them without surrounding whitespace.
        Contract contract = new Contract();
        contract.setContrato(contractEditText.getText().toString().trim());
        contract.setPalabra(wordEditText.getText().toString().trim());

        // The spinner can't be cancelled, so the user can't start a second request while one is
        // pending. Each path below dismisses it exactly once: inside the list callback on success,
        // or in the else branch on failure.
        KProgressHUD hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).
                setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        Connector connector = new Connector(getActivity());
        // Only an OK status from the balance request leads to the contract list request. Any other
        // status shows its message in a MessageDialog, and no list request is made.
        connector.getContractBalance(contract, (statusCode, statusMessage, response) -> {
            if (statusCode == Connector.STATUS_OK) {
                connector.getContracts((statusCode1, statusMessage1, response1) -> {
                    hud.dismiss();
                    if (statusCode1 == Connector.STATUS_OK) {
                        // load is given the readable local database after the list request
                        // succeeds, so the object handed to the listener reflects the stored
                        // record rather than only the two typed values.
                        contract.load(Database.getInstance(getActivity()).getReadableDatabase());

                        // The listener runs and this dialog closes only when the user taps OK.
                        // setCancelable(false) stops the confirmation from being dismissed any
                        // other way, so that step can't be skipped.
                        MessageDialog messageDialog = new MessageDialog().setTitle(getActivity().getString(R.string.the_contract_has_been_linked_to_your_profile)).setPositive1(getString(R.string.ok), () -> {
                            onAddContract.onAddContract(contract);
                            dismiss();
                        });
                        messageDialog.setCancelable(false);
                        messageDialog.show(getActivity().getSupportFragmentManager(), "");
                    }
                    else {
                        // Failures show the message as a negative title with a close button whose
                        // action is empty. This add dialog stays open, so the user can edit the
                        // input and try again.
                        new MessageDialog().setNegativeTitle(statusMessage1).
                                setPositive1(getString(R.string.close), () -> {
                                }).show(getActivity().getSupportFragmentManager(), "");
                    }

                });
            }
            else {
                hud.dismiss();
                new MessageDialog().setNegativeTitle(statusMessage).
                        setPositive1(getString(R.string.close), () -> {
                        }).show(getActivity().getSupportFragmentManager(), "");
            }

        });

    }


    //region Interface

    public interface OnAddContract {
        void onAddContract(Contract contract);
    }

    //endregion

}
