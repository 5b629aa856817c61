/*
 * Shows news in three categories picked with radio buttons. onResume fetches all three lists in
 * one request behind a non-cancellable spinner, stores them, checks announcements and fills the
 * list. updateList points items at the chosen category's list. The ListViewDataSource callbacks
 * and the row-tap handler all read items, and a tap opens that news in a dialog.
 */
package com.bralebex.cea.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.News;
import com.bralebex.cea.dialogs.NewsDialog;
import com.bralebex.cea.utils.ListViewDataSource;
import com.bralebex.cea.viewhandlers.NewsRowViewHandler;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;

public class NewsFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener {
    private RadioButton announcementsRadioButton;
    private RadioButton newsRadioButton;
    private RadioButton bulletinsRadioButton;
    private ListView listView;
    private ListViewDataSource listViewDataSource;
    private ArrayList<News> announcements;
    private ArrayList<News> news;
    private ArrayList<News> bulletins;
    /**
     * The list currently shown; it refers to one of the three category lists. It is null until
     * data arrives, which getNumberOfRows reports as zero rows.
     */
    private ArrayList<News> items;

    public NewsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        announcementsRadioButton = view.findViewById(R.id.announcementsRadioButton);
        newsRadioButton = view.findViewById(R.id.newsRadioButton);
        bulletinsRadioButton = view.findViewById(R.id.bulletinsRadioButton);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listViewDataSource = new ListViewDataSource(listView, this);
        announcementsRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        newsRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        bulletinsRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("");
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        KProgressHUD progressHUD = KProgressHUD.create(getActivity())
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show();
        Connector connector = new Connector(getActivity());
        connector.getNewsByCategory((responseCode, responseMessage, announcements, news, bulletins) -> {
            // The spinner is dismissed before the isAdded check, so it closes even when the
            // fragment has already gone.
            progressHUD.dismiss();
            if (!isAdded()) return;
            if (responseCode == Connector.STATUS_OK) {
                this.announcements = announcements;
                this.news = news;
                this.bulletins = bulletins;
                // Checking the button calls updateList through the listener only if its state
                // changes. The explicit call below covers the case where announcements was already
                // checked.
                announcementsRadioButton.setChecked(true);
                updateList();
            } else {
                Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View view, int position) {
        // A recycled row view is reused when given; a new handler binds the item at this position
        // each time.
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_news_row, null);
        }
        NewsRowViewHandler row = new NewsRowViewHandler(getActivity(), view);
        row.setNews(items.get(position));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        NewsDialog newsDialog = new NewsDialog(getActivity());
        newsDialog.setNews(items.get(i));
        newsDialog.show();
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            updateList();
        }
    };

    private void updateList() {
        // If no button is checked, items keeps its previous list.
        if (announcementsRadioButton.isChecked()) {
            Log.w(getClass().toString(), "announcementsRadioButton");
            items = announcements;
        } else if (newsRadioButton.isChecked()) {
            Log.w(getClass().toString(), "newsRadioButton");
            items = news;
        } else if (bulletinsRadioButton.isChecked()) {
            Log.w(getClass().toString(), "bulletinsRadioButton");
            items = bulletins;
        }
        // The scroll state is saved before the reload and restored after it, so reloading does not
        // jump the list back to the top.
        Parcelable listViewState = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(listViewState);
    }
}
