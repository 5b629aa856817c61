/*
 * Shows ticket types in a searchable list and reports the tapped one through OnSelect.
 * onCreateDialog asks Connector for ticket types and keeps the list hidden behind the progress bar
 * until the request reports STATUS_OK. From then on, and after each edit of the search box,
 * updateList reads the matching rows from the local Database into ticketTypes. ListViewDataSource
 * builds rows from that field through getNumberOfRows and getContentView, and onItemClick indexes
 * the same field.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.TicketType;
import com.bralebex.cea.utils.ListViewDataSource;
import com.bralebex.cea.viewhandlers.TicketTypeRowViewHandler;

import java.util.ArrayList;

public class TicketTypesDialog extends DialogFragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {
    private ProgressBar progressBar;
    private EditText searchEditText;
    private ListView listView;
    private ListViewDataSource listViewDataSource;
    private OnSelect onSelect;
    /**
     * Rows currently shown; each updateList query replaces the whole list, and it stays null until
     * the first query runs.
     */
    private ArrayList<TicketType> ticketTypes;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A dialog that the system recreates has lost its OnSelect, so it is closed at once.
        if (onSelect == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_ticket_types, null);
        progressBar = v.findViewById(R.id.progressBar);
        searchEditText = v.findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);
        listView = v.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listViewDataSource = new ListViewDataSource(listView, this);
        // The list is INVISIBLE rather than GONE, and the progress bar shows in its place until
        // the request succeeds.
        listView.setVisibility(View.INVISIBLE);
        Connector connector = new Connector(getActivity());
        connector.getTicketTypes((statusCode, message, ticketTypes) -> {
            // The reply can arrive after the dialog has closed; this check keeps getActivity and
            // the views from being used on a detached fragment.
            if (!isAdded()) return;
            if (statusCode == Connector.STATUS_OK) {
                progressBar.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                // The rows come from the local database query in updateList.
                updateList();
            } else {
                // On failure the progress bar stays visible and the list stays hidden; only the
                // message is shown.
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(v);
        AlertDialog alertDialog = b.create();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return alertDialog;
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return ticketTypes.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View view, int index) {
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_type_row, null);
        }
        // A new handler is built on each call to bind the ticket type at index onto the recycled
        // or newly inflated row view.
        TicketTypeRowViewHandler viewHandler = new TicketTypeRowViewHandler(getActivity(), view);
        viewHandler.setTicketType(ticketTypes.get(index));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes ticketTypes from the latest updateList query, which is the same list
        // the rows were built from.
        onSelect.onSelect(ticketTypes.get(position));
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
        // Each edit reruns the database query with the new search text.
        updateList();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returning true consumes the keyboard's search action, since filtering already follows
        // each edit; other actions return false and keep their default handling.
        return actionId == EditorInfo.IME_ACTION_SEARCH;
    }

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }

    private void updateList() {
        // TicketType.getItems does the filtering, receiving the trimmed search text and the
        // readable database.
        ticketTypes = TicketType.getItems(Database.getInstance(getActivity()).getReadableDatabase(), searchEditText.getText().toString().trim());
        // Keeps the scroll position across the reload.
        Parcelable state = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(state);
    }

    /**
     * Receives the ticket type the user tapped, just before the dialog closes.
     */
    public interface OnSelect {
        void onSelect(TicketType ticketType);
    }
}
