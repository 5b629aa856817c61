/*
 * Lets the user pick an administration and a tariff type and enter a consumption figure, then asks
 * Connector for an estimated cost and shows it in EstimatedCostDialog. getCatalogs fetches both
 * catalogs in one request the first time a picker needs them, and keeps them in fields for later
 * taps. The tariff types offered depend on the chosen administration's isZona_metropolitana flag,
 * so choosing an administration clears the tariff choice. calculate needs both choices and a
 * positive consumption.
 */
package com.bralebex.cea.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Administration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.TariffType;
import com.bralebex.cea.dialogs.EstimatedCostDialog;
import com.bralebex.cea.dialogs.OptionsDialog;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;

public class CalculatorFragment extends Fragment {
    private TextView administrationTextView, tariffTypeTextView;
    private EditText consumptionEditText;
    private Button calculateButton;
    /**
     * Catalogs from getCatalogs; both stay null until the first successful fetch, which sets them
     * together.
     */
    private ArrayList<Administration> administrations;
    private ArrayList<TariffType> tariffTypes;
    /**
     * Current selections: an administration must be chosen before a tariff type can be picked, and
     * both before calculating.
     */
    private Administration administration;
    private TariffType tariffType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calculator, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        administrationTextView = view.findViewById(R.id.administrationTextView);
        tariffTypeTextView = view.findViewById(R.id.tariffTypeTextView);
        consumptionEditText = view.findViewById(R.id.consumptionEditText);
        calculateButton = view.findViewById(R.id.calculateButton);
        administrationTextView.setOnClickListener(clickedView -> showAdministrations());
        tariffTypeTextView.setOnClickListener(clickedView -> showTariffTypes());
        calculateButton.setOnClickListener(v -> calculate());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.calculator);
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
    }

    private void showAdministrations() {
        // On first use this fetches the catalogs and then calls this method again, which finds
        // them loaded and opens the dialog.
        if (administrations == null) {
            getCatalogs(() -> {
                showAdministrations();
            });
            return;
        }
        OptionsDialog optionsDialog = new OptionsDialog();
        // OptionsDialog calls this with the search text and shows the returned options; the match
        // is a case-insensitive substring test on getNombre.
        optionsDialog.setOnSearch(searchText -> {
            ArrayList<OptionsDialog.Option> options = new ArrayList<>();
            for (Administration administration : administrations) {
                if (administration.getNombre().toLowerCase().contains(searchText.toLowerCase())) {
                    options.add(new OptionsDialog.Option(administration.getId(), administration.getNombre()));
                }
            }
            return options;
        });
        optionsDialog.setOnSelect(option -> {
            for (Administration administration : administrations) {
                // Maps the chosen option back to its Administration by id.
                if (option.getId() == administration.getId()) {
                    CalculatorFragment.this.administration = administration;
                    administrationTextView.setText(administration.getNombre());
                    // The tariff list is filtered by the administration's isZona_metropolitana
                    // flag, so an earlier tariff choice may not belong to the new administration
                    // and is cleared.
                    tariffType = null;
                    tariffTypeTextView.setText("-");
                }
            }
        });
        optionsDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    private void showTariffTypes() {
        if (administration == null) {
            Toast.makeText(getActivity(), R.string.select_your_administration, Toast.LENGTH_SHORT).show();
            return;
        }
        if (tariffTypes == null) {
            getCatalogs(() -> {
                showAdministrations();
            });
            return;
        }
        OptionsDialog optionsDialog = new OptionsDialog();
        optionsDialog.setOnSearch(searchText -> {
            ArrayList<OptionsDialog.Option> options = new ArrayList<>();
            for (TariffType tariffType : tariffTypes) {
                // Only tariff types whose isZona_metropolitana equals the chosen administration's
                // are offered, narrowed further by a case-insensitive match of the search text on
                // getNombre.
                if (administration.isZona_metropolitana() == tariffType.isZona_metropolitana() && tariffType.getNombre().toLowerCase().contains(searchText.toLowerCase())) {
                    options.add(new OptionsDialog.Option(tariffType.getId(), tariffType.getNombre()));
                }
            }
            return options;
        });
        optionsDialog.setOnSelect(option -> {
            for (TariffType tariffType : tariffTypes) {
                // Maps the chosen option back to its TariffType by id.
                if (option.getId() == tariffType.getId()) {
                    CalculatorFragment.this.tariffType = tariffType;
                    tariffTypeTextView.setText(tariffType.getNombre());
                }
            }
        });
        optionsDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    private void getCatalogs(Runnable onSuccess) {
        // A non-cancellable spinner covers the screen until the catalog request returns.
        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        Connector connector = new Connector(getActivity());
        connector.getCalculatorCatalogs((errorCode, errorMessage, administrations, tariffTypes) -> {
            // The spinner is dismissed before the isAdded check, so it is removed even when the
            // fragment was detached in the meantime.
            hud.dismiss();
            if (!isAdded()) return;
            if (errorCode == Connector.STATUS_OK) {
                this.administrations = administrations;
                this.tariffTypes = tariffTypes;
                // Posting onSuccess to the main looper lets it open a dialog and touch views,
                // whichever thread delivered the callback.
                new Handler(Looper.getMainLooper()).post(onSuccess);
            } else {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void calculate() {
        if (administration == null) {
            Toast.makeText(getActivity(), R.string.select_your_administration, Toast.LENGTH_SHORT).show();
            return;
        }
        if (tariffType == null) {
            Toast.makeText(getActivity(), R.string.select_your_tariff_type, Toast.LENGTH_SHORT).show();
            return;
        }
        // Text that does not parse, such as an empty box, leaves consumption at 0, so the next
        // check skips the calculation.
        double consumption = 0;
        try {
            consumption = Double.parseDouble(consumptionEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Zero and negative values are rejected; for example, "-5" parses but stops here.
        if (consumption <= 0) {
            return;
        }
        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        Connector connector = new Connector(getActivity());
        // Sends the chosen administration, tariff type and consumption; on success the returned
        // cost is handed to EstimatedCostDialog.
        connector.getEstimatedCost(administration, tariffType, consumption, (errorCode, errorMessage, cost) -> {
            hud.dismiss();
            if (!isAdded()) return;
            if (errorCode == Connector.STATUS_OK) {
                EstimatedCostDialog dialog = new EstimatedCostDialog();
                dialog.setEstimatedCost(cost);
                dialog.show(getActivity().getSupportFragmentManager(), "");
            } else {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
