/*
 * Shows a searchable list of options in a dialog and returns the tapped option to the caller.
 * Every edit of the search field asks the OnSearch callback for a new list, and ListViewDataSource
 * renders it row by row through getNumberOfRows and getContentView. A tap hands the option at that
 * row to OnSelect and closes the dialog. Both callbacks must be set before the dialog is shown,
 * because onCreateDialog already runs the first search.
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;
import com.bralebex.cea.utils.ListViewDataSource;
import com.bralebex.cea.viewhandlers.OptionRowViewHandler;

import java.util.ArrayList;

public class OptionsDialog extends DialogFragment implements ListViewDataSource.ListViewDataSourceListener, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
    private EditText searchEditText;
    private ListView listView;
    private ListViewDataSource listViewDataSource;
    /**
     * Latest result of OnSearch. It is null only before the first search, and the row count then
     * reads as zero.
     */
    private ArrayList<Option> options;

    private OnSearch onSearch;
    private OnSelect onSelect;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_options, null);

        this.searchEditText = contentView.findViewById(R.id.searchEditText);
        this.listView = contentView.findViewById(R.id.listView);

        // Through afterTextChanged, each edit of the query reruns the search and reloads the list.
        this.searchEditText.addTextChangedListener(this);
        this.searchEditText.setOnEditorActionListener(this);

        this.listView.setOnItemClickListener(this);

        // The data source must exist before updateList runs below, since updateList calls its
        // loadData.
        this.listViewDataSource = new ListViewDataSource(this.listView, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // Runs the first search with whatever text the field holds at creation. If onSearch was
        // never set, this throws a NullPointerException.
        this.updateList(true);

        return dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.updateList(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key is consumed so the keyboard action does nothing more. The list already
        // follows the text as it is typed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }
        return false;
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return this.options != null ? this.options.size() : 0;
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View contentView, int row) {
        // A recycled row view is reused, and a new one is inflated only when none is given.
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            contentView = inflater.inflate(R.layout.view_option_row, null);
        }

        Option option = this.options.get(row);
        // A new handler is made on every bind and writes the option's data into the row view.
        OptionRowViewHandler optionRowViewHandler = new OptionRowViewHandler(getActivity(), contentView);
        optionRowViewHandler.setOption(option);

        return contentView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the same list that getNumberOfRows counted, so it maps straight to an
        // option.
        Option option = this.options.get(position);
        this.onSelect.onSelect(option);

        this.dismiss();
    }

    /**
     * With reloadData false, the current options are only redrawn. Every caller shown passes true.
     */
    private void updateList(boolean reloadData) {
        if (reloadData) {
            this.options = this.onSearch.onSearch(this.searchEditText.getText().toString());
        }

        // The list's scroll state is saved before the reload and restored after it, so typing does
        // not jump the list back to the top.
        Parcelable state = this.listView.onSaveInstanceState();
        this.listViewDataSource.loadData();
        this.listView.onRestoreInstanceState(state);
    }

    public void setOnSearch(OnSearch onSearch) {
        this.onSearch = onSearch;
    }

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }

    public static class Option {
        private int id;
        private String label;
        private int quantity;

        public Option(int id, String label) {
            this.id = id;
            this.label = label;
            // Quantity starts at -1 until setQuantity is called.
            this.quantity = -1;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }
    }

    public interface OnSearch {
        ArrayList<Option> onSearch(String search);
    }

    public interface OnSelect {
        void onSelect(Option option);
    }
}
