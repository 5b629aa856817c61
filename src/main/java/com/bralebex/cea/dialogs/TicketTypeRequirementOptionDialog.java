/*
 * Shows a searchable list of TicketTypeRequirementOption values handed in by the caller, and
 * reports the tapped one through OnSelect. The caller sets the list and the OnSelect before
 * showing the dialog. onCreateDialog wires the search box and the list, then updateList builds the
 * filtered list that ListViewDataSource reads through getNumberOfRows and getContentView. Every
 * text change reruns updateList, and a tap maps the row position into that same filtered list, so
 * rows and selection stay in step.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;
import com.bralebex.cea.data.TicketTypeRequirementOption;
import com.bralebex.cea.utils.ListViewDataSource;
import com.bralebex.cea.viewhandlers.TicketTypeRequirementOptionRowViewHandler;

import java.util.ArrayList;

public class TicketTypeRequirementOptionDialog extends DialogFragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {
    private ProgressBar progressBar;
    private EditText searchEditText;
    private ListView listView;
    private ListViewDataSource listViewDataSource;
    private OnSelect onSelect;
    /**
     * ticketTypeRequirementOptions is the full list from the caller;
     * filteredTicketTypeRequirementOptions is what the rows show, either that same list object or
     * a new subset built by updateList.
     */
    private ArrayList<TicketTypeRequirementOption> ticketTypeRequirementOptions, filteredTicketTypeRequirementOptions;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_ticket_type_requirement_option, null);
        progressBar = v.findViewById(R.id.progressBar);
        searchEditText = v.findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);
        listView = v.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // This dialog is the listener whose getNumberOfRows and getContentView supply the row
        // count and row views.
        listViewDataSource = new ListViewDataSource(listView, this);
        // The data is already in memory, so there is nothing to wait for and the spinner is hidden
        // right away.
        progressBar.setVisibility(View.GONE);
        // setTicketTypeRequirementOptions must have run before the dialog is shown, because the
        // first filter pass iterates that list; a dialog that the system recreates has lost it, so
        // it is closed at once.
        if (ticketTypeRequirementOptions == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        updateList();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(v);
        AlertDialog alertDialog = b.create();
        // A transparent window background lets only the inflated layout's own background show.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return alertDialog;
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return filteredTicketTypeRequirementOptions.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View view, int index) {
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_type_requirement_option_row, null);
        }
        TicketTypeRequirementOptionRowViewHandler viewHandler = new TicketTypeRequirementOptionRowViewHandler(getActivity(), view);
        viewHandler.setTicketTypeRequirementOption(filteredTicketTypeRequirementOptions.get(index));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes the filtered list, not the full one: if only the second and fifth
        // options match the search, position 1 yields the fifth. setOnSelect must have been called
        // before a row can be tapped.
        onSelect.onSelect(filteredTicketTypeRequirementOptions.get(position));
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Refilters after every edit, so the list follows the search text as it is typed.
        updateList();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returning true consumes the keyboard's search action, and filtering has already happened
        // in afterTextChanged; other actions return false and keep their default handling.
        return actionId == EditorInfo.IME_ACTION_SEARCH;
    }

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }

    public void setTicketTypeRequirementOptions(ArrayList<TicketTypeRequirementOption> ticketTypeRequirementOptions) {
        this.ticketTypeRequirementOptions = ticketTypeRequirementOptions;
    }

    private void updateList() {
        // A blank or whitespace-only query shows the full list without copying it.
        if (searchEditText.getText().toString().trim().length() == 0) {
            filteredTicketTypeRequirementOptions = ticketTypeRequirementOptions;
        } else {
            filteredTicketTypeRequirementOptions = new ArrayList<>();
            for (TicketTypeRequirementOption option : ticketTypeRequirementOptions) {
                // Case-insensitive substring match of the trimmed query against getOpcion; for
                // example, the query " AB " becomes "ab" and matches an option reading "xaby".
                if (option.getOpcion().toLowerCase().contains(searchEditText.getText().toString().trim().toLowerCase())) {
                    filteredTicketTypeRequirementOptions.add(option);
                }
            }
        }
        // Saves the scroll position before the reload and restores it afterwards, so refiltering
        // does not jump the list back to the top.
        Parcelable state = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(state);
    }

    /**
     * Receives the option the user tapped, just before the dialog closes.
     */
    public interface OnSelect {
        void onSelect(TicketTypeRequirementOption option);
    }
}
