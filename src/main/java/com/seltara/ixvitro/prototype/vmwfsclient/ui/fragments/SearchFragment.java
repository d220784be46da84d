/*
 * Shows place search results in a ListView and reports taps to the host activity, which must
 * implement Listener. The fragment owns the results list, and the ArrayAdapter is backed by it
 * directly. setResults therefore replaces the list's contents in place and notifies the adapter.
 * Results set before onCreateView are kept and appear once the view is built.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.virginmedia.simplewifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of place search results (tag "searchResults"); a tapped result goes to the
 * activity's Listener.
 */
public class SearchFragment extends Fragment {

    /**
     * Immutable pair of a name and a map position; toString returns the id, which is what
     * ArrayAdapter shows in each row.
     */
    public static class SearchResult {
        private final String id;
        private final LatLng location;

        public SearchResult(String id, LatLng location) {
            this.id = id;
            this.location = location;
        }

        /** The place name. */
        public String getId() {
            return id;
        }

        public LatLng getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public interface Listener {
        void onSearchResultSelected(SearchResult result);
    }

    private Listener listener;
    /**
     * Final and shared with the adapter: it must be changed in place and never reassigned, or the
     * adapter would keep showing the old list.
     */
    private final List<SearchResult> results = new ArrayList<>();
    private ArrayAdapter<SearchResult> adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Listener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_search, container, false);
        // simple_list_item_1 holds a single TextView, filled from each SearchResult's toString.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, results);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position indexes results directly, because the adapter reads this same list
                    // and has no header rows.
                    listener.onSearchResultSelected(results.get(position));
                }
            }
        });
        return list;
    }

    public void setResults(List<SearchResult> found) {
        // Copies found into the owned list, so later changes to the caller's list do not reach the
        // adapter.
        results.clear();
        results.addAll(found);
        // adapter is null until onCreateView; the data is still stored and shown once the view is
        // made.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Empties the list. */
    public void clear() {
        setResults(new ArrayList<SearchResult>());
    }

    /** Removes the results list from the screen. */
    public void close() {
        // getFragmentManager is null when the fragment is not attached, so close then does
        // nothing.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
