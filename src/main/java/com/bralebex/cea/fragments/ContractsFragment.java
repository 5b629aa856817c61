/*
 * Lists the contracts stored in the local database as tappable rows and adds up the balance each
 * row reports into one total. onViewCreated binds the views and calls updateList, which rebuilds
 * every row; each ContractRowViewHandler reports its balance later through a callback. Those
 * callbacks share the contracts and balance fields with updateList, and the total appears only
 * once every contract of the current load has reported. onResume fills MainActivity's shared
 * accessory area with an add button, and onStop clears it again.
 */
package com.bralebex.cea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.dialogs.ContractAddDialog;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.ContractRowViewHandler;

import java.util.ArrayList;

public class ContractsFragment extends Fragment {

    private LinearLayout contractsLayout;

    private LinearLayout totalLayout;
    private LinearLayout referencesLayout;
    private ProgressBar progressBar;
    private TextView balanceTextView;

    /**
     * Replaced on every load; balance callbacks check membership in this list to drop reports from
     * an earlier load.
     */
    private ArrayList<Contract> contracts;

    /**
     * Running total of non-zero balances for the current load, reset to zero at the start of each
     * updateList.
     */
    private double balance;

    public ContractsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contracts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contractsLayout = view.findViewById(R.id.contractsLayout);

        totalLayout = view.findViewById(R.id.totalLayout);
        referencesLayout = view.findViewById(R.id.referencesLayout);

        progressBar = view.findViewById(R.id.progressBar);
        balanceTextView = view.findViewById(R.id.balanceTextView);

        setHasOptionsMenu(false);
        // Runs only after all views are bound, because updateList writes into contractsLayout,
        // referencesLayout and balanceTextView.
        updateList();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Each resume inflates another add icon into the shared accessory layout, so the
        // removeAllViews in onStop is what stops the icons from piling up.
        getActivity().setTitle(R.string.contracts_linked);
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).getAccessoryTextView().setText(R.string.add);
        ((MainActivity) getActivity()).getAccessoryLayout().addView(LayoutInflater.from(getActivity()).inflate(R.layout.view_menu_add, null));
        ((MainActivity) getActivity()).getAccessoryLayout().setOnClickListener(view -> {
            ContractAddDialog dialog = new ContractAddDialog();
            dialog.setOnAddContract(contract -> {
                // A new contract triggers a full reload, which discards every row and restarts the
                // balance count from zero.
                updateList();
            });
            dialog.show(getActivity().getSupportFragmentManager(), "");
        });
    }

    @Override
    public void onStop() {
        // Clears the text, views and listener that onResume put on the activity's accessory area,
        // so the next screen does not get this add button.
        super.onStop();
        ((MainActivity) getActivity()).getAccessoryTextView().setText("");
        ((MainActivity) getActivity()).getAccessoryLayout().removeAllViews();
        ((MainActivity) getActivity()).getAccessoryLayout().setOnClickListener(null);
    }

    private void updateList() {

        // Local to this call, so each load counts only its own reports; when its size matches
        // contracts.size(), every row has reported.
        ArrayList<Contract> availableContracts = new ArrayList<>();

        contracts = Contract.getItems(Database.getInstance(getActivity()).getReadableDatabase(), "");

        balance = 0;
        contractsLayout.removeAllViews();
        referencesLayout.removeAllViews();
        // With no contract no balance will report, so the empty list is up to date at once.
        balanceTextView.setText(contracts.isEmpty() ? getString(R.string.up_to_date) : "");
        // The bar stays visible until the last balance arrives and stays hidden when there is
        // nothing to wait for.
        progressBar.setVisibility(contracts.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        for (Contract contract : contracts) {
            ContractRowViewHandler handler = new ContractRowViewHandler(getActivity(), null);
            handler.setContract(contract);
            handler.setOnBalance(localBalance -> {
                // Each load reads new Contract objects, so a balance of an earlier load, whose
                // list a later call replaced, is not counted.
                if (!contracts.contains(contract)) return;

                // Contracts with a pending balance are listed as references
                if (localBalance != 0) {
                    balance += localBalance;
                    TextView textView = new TextView(getActivity());
                    textView.setText(contract.getContrato());
                    referencesLayout.addView(textView);
                }

                // Zero-balance contracts are counted here too, so the total still completes when
                // no contract owes anything.
                availableContracts.add(contract);
                // Once every contract has reported its balance, show the total
                if (contracts.size() == availableContracts.size()) {
                    // For example, reports of 0, 150.0 and 49.5 give a balance of 199.5, put two
                    // names in referencesLayout and show "$199.5"; only an exact zero shows the
                    // up-to-date text.
                    if (balance == 0)
                        balanceTextView.setText(R.string.up_to_date);
                    else
                        balanceTextView.setText(String.format("$%.1f", balance));

                    progressBar.setVisibility(View.INVISIBLE);
                }

            });
            // Tapping a row opens ContractFragment for that row's contract.
            handler.getView().setOnClickListener(view -> {
                ContractFragment contractFragment = new ContractFragment();
                contractFragment.setContract(contract);
                Utils.pushFragment(getActivity(), contractFragment, R.id.fragmentLayout, true);
            });
            contractsLayout.addView(handler.getView());
        }
    }

}
