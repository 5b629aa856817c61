/*
 * Feeds a ListView from a listener that supplies the row count and each row's view. loadData
 * installs a new adapter sized to the row count read at that moment, so later changes to the data
 * need another loadData call. The adapter holds no items; it only sizes the list and forwards each
 * getView call to the listener.
 */
package com.bralebex.cea.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Use this class to fill data into ListView
 * Example Implementation:
 * ListViewDataSource source = new ListViewDataSource(listView, this);
 * source.loadData();
 */
public class ListViewDataSource
{
    private ListViewDataSourceListener listener;
    private ListView listView;

    public ListViewDataSource(ListView listView, ListViewDataSourceListener listener)
    {
        this.listView = listView;
        this.listener = listener;
    }

    public ListView getListView()
    {
        return listView;
    }

    public void loadData()
    {
        listView.setAdapter(new CustomArrayAdapter());
    }

    public interface ListViewDataSourceListener
    {
        int getNumberOfRows(ListViewDataSource dataSource);
        View getContentView(ListViewDataSource dataSource, View view, int row);
    }

    /**
     * A mutable pair of section and row numbers.
     */
    public static class IndexPath
    {
        private int section;
        private int row;

        public IndexPath(int section, int row)
        {
            this.section = section;
            this.row = row;
        }

        public int getSection()
        {
            return section;
        }

        public void setSection(int section)
        {
            this.section = section;
        }

        public int getRow()
        {
            return row;
        }

        public void setRow(int row)
        {
            this.row = row;
        }
    }

    private final class CustomArrayAdapter extends ArrayAdapter<Object>
    {
        public CustomArrayAdapter()
        {
            // The array of nulls only sets getCount to the listener's row count, and a negative
            // count throws NegativeArraySizeException. Resource id 0 is never used because getView
            // is overridden.
            super(listView.getContext(), 0, new Object[listener.getNumberOfRows(ListViewDataSource.this)]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try {
                // convertView is passed through so the listener can reuse a recycled row view.
                return listener.getContentView(ListViewDataSource.this, convertView, position);
            } catch (Exception e) {
                // An exception from the listener is printed and replaced by an empty View, so the
                // list still renders the other rows.
                e.printStackTrace();
                return new View(getContext());
            }
        }
    }
}
