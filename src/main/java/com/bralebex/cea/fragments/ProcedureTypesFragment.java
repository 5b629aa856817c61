/*
 * Lists procedure types read from the local database, filtered by the text in the search box, and
 * opens the detail screen of the tapped type. updateList queries the matching rows into
 * procedureTypes and asks ListViewDataSource to reload. The data source then calls back
 * getNumberOfRows and getContentView to build the rows. On the first resume the fragment fetches
 * the types from the server through Connector. On success it only re-reads the database, so the
 * rows always come from the local store and never from the callback's items. Every change to the
 * search text triggers a fresh query.
 */
package com.bralebex.cea.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.ProcedureType;
import com.bralebex.cea.utils.ListViewDataSource;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.ProcedureTypeRowViewHandler;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;

public class ProcedureTypesFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher
{
    /**
     * Set to true before the request starts, so later resumes of this same instance, such as
     * coming back from a detail screen, never fetch again.
     */
    private boolean fetched;
    private EditText searchEditText;
    private ListView listView;

    /**
     * Replaced on each updateList call. The data source reads it through getNumberOfRows and
     * getContentView, so it must be set before loadData runs.
     */
    private ArrayList<ProcedureType> procedureTypes;
    private ListViewDataSource listViewDataSource;

    public ProcedureTypesFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_procedure_types, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(false);

        searchEditText = view.findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // The data source must exist before updateList runs, because updateList calls loadData on
        // it.
        listViewDataSource = new ListViewDataSource(listView, this);

        // Shows whatever the database already holds, before the network fetch in onResume
        // finishes.
        updateList();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().setTitle(R.string.procedures);

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();

        if (!fetched)
        {
            fetched = true;

            // The HUD cannot be cancelled, so the screen stays covered until the callback
            // dismisses it. It is dismissed on success and on failure alike.
            final KProgressHUD hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

            new Connector(getActivity()).getProcedureTypes((responseCode, message, items) ->
            {
                hud.dismiss();

                // The callback's items are ignored. On success the list is re-queried with the
                // current search text, so the active filter is kept.
                if (responseCode == Connector.STATUS_OK) updateList();
                else Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /****************************/
    /*     Interface methods    */
    /****************************/
    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource)
    {
        return procedureTypes.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View convertView, int row)
    {
        View view = convertView;

        // A recycled row is reused when one is passed in; a new row is inflated only when
        // convertView is null.
        if (view == null) view = LayoutInflater.from(getActivity()).inflate(R.layout.view_procedure_type_row, null);

        ProcedureType procedureType = procedureTypes.get(row);

        // A new handler wraps the row on every call and binds the type at this position, so a
        // recycled row never keeps its old content.
        ProcedureTypeRowViewHandler procedureTypeRowViewHandler = new ProcedureTypeRowViewHandler(getActivity(), view);
        procedureTypeRowViewHandler.setProcedureType(procedureType);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ProcedureTypeFragment procedureTypeFragment = new ProcedureTypeFragment();
        // The tapped object itself is handed over. setProcedureType loads its details before the
        // fragment is pushed.
        procedureTypeFragment.setProcedureType(procedureTypes.get(position));

        Utils.pushFragment(getActivity(), procedureTypeFragment, R.id.fragmentLayout, true);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;

        // Returning true consumes the search key, so nothing else acts on it. Filtering has
        // already happened through afterTextChanged.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            handled = true;
        }

        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // Every edit, deletions included, runs a new database query.
        updateList();
    }

    private void updateList()
    {
        // The search text is trimmed, so "  abc " is queried as "abc", and a box holding only
        // spaces queries with "".
        procedureTypes = ProcedureType.getItems(Database.getInstance(getActivity()).getReadableDatabase(), searchEditText.getText().toString().trim());

        // The scroll state is saved before the reload and restored after it, so the list does not
        // jump back to the top on each keystroke or refresh.
        Parcelable state = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(state);
    }
}
