package com.seltara.ixvitro.prototype.vmwfsclient.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.virginmedia.simplewifi.R;

/**
 * The controls drawn over the map: the place search field, the status popup and diagnose icon,
 * the message bar, the loading indicator, "Search here" and my-location buttons. Its buttons
 * call the activity's onClick methods; the keyboard's search key runs the search.
 */
public class MapOverlayFragment extends Fragment {

    public interface Listener {
        void refreshSearch();

        void clearSearchResults();
    }

    private Listener listener;

    public MapOverlayFragment() {
    }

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
        View view = inflater.inflate(R.layout.fragment_map_overlay, container, false);
        EditText search = (EditText) view.findViewById(R.id.LocationEditText);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && listener != null) {
                    listener.refreshSearch();
                    return true;
                }
                return false;
            }
        });
        return view;
    }
}
