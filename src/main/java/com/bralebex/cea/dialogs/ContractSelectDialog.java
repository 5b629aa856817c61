/*
 * Lists locally stored contracts filtered by a search box and hands the tapped one to the caller.
 * updateList runs Contract.getItems with the trimmed search text and stores the result in the
 * contracts field. ListViewDataSource then asks this class for the row count and for each row view
 * from that same list. Every text change reruns the query, and the list's scroll state is saved
 * and restored around the reload. The OnSelect listener must be set before a row is tapped.
 */
package com.bralebex.cea.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.utils.ListViewDataSource;
import com.bralebex.cea.viewhandlers.ContractRowViewHandler;

import java.util.ArrayList;

public class ContractSelectDialog extends DialogFragment implements ListViewDataSource.ListViewDataSourceListener, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

    private OnSelect onSelect;

    private EditText searchEditText;
    private ListView listView;

    /**
     * Holds the current query result. The row count, the row views and item clicks all index into
     * it, and only updateList replaces it.
     */
    private ArrayList<Contract> contracts;
    private ListViewDataSource listViewDataSource;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_contract_select, null);

        searchEditText = view.findViewById(R.id.searchEditText);
        listView = view.findViewById(R.id.listView);

        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(this);
        listView.setOnItemClickListener(this);

        // The data source must exist before the first updateList call, because the reload goes
        // through it.
        listViewDataSource = new ListViewDataSource(listView, this);

        // Create the AlertDialog object and return it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The first load uses the search box's starting text, trimmed, so rows are present as soon
        // as the dialog opens.
        updateList();

        return dialog;

    }

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }

    private void updateList() {
        contracts = Contract.getItems(Database.getInstance(getActivity()).getReadableDatabase(), searchEditText.getText().toString().trim());
        // The list state is saved before loadData and restored after it, so the scroll position
        // survives the rebuild that follows each typed character.
        Parcelable listViewState = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(listViewState);
    }

    //region ListViewDataSourceListener

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return contracts.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View view, int row) {

        // A recycled row view is reused as it is, and only a null view is inflated. In both cases
        // ContractRowViewHandler binds the contract at that row.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            view = inflater.inflate(R.layout.view_contract_row, null);
        }

        new ContractRowViewHandler(getActivity(), view).setContract(contracts.get(row));

        return view;
    }

    //endregion

    //region TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Querying after the edit has been applied means getItems sees the complete new text. The
        // two earlier callbacks are left empty.
        updateList();
    }

    //endregion

    //region TextView.OnEditorActionListener

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the search key, so the default editor handling does not run for
        // it. Filtering has already happened as the text changed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }
        return false;
    }

    //endregion

    //region AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The listener gets the contract at the tapped position of the current filtered list, and
        // the dialog closes afterwards.
        onSelect.onSelect(contracts.get(position));
        dismiss();

    }

    //endregion

    //region Interface

    public interface OnSelect {
        void onSelect(Contract contract);
    }

    //endregion

}
