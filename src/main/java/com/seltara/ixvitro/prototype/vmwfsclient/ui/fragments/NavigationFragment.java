/*
 * Builds the drawer's item list and ties it to the host activity, which must implement Listener.
 * onCreateView binds four views to the numeric codes 1 to 4. A click first closes the drawer, then
 * passes the code to the activity. setUp must be called once the fragment is attached, because it
 * reads getActivity(). Until setUp runs, drawerLayout and containerView are null, so clicks do not
 * close the drawer and isDrawerOpen reports false.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.virginmedia.simplewifi.R;

/**
 * The navigation drawer: the connection status header (filled in by the activity) and the
 * items Usage (1), Settings (2), Help (3) and Inbox (4), reported to the activity's Listener.
 */
public class NavigationFragment extends Fragment {

    public interface Listener {
        /**
         * Called after the drawer has been asked to close, but only if setUp has run.
         */
        void onDrawerItemSelected(int code);
    }

    private Listener listener;
    private DrawerLayout drawerLayout;
    private View containerView;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host does not implement Listener, so a wrong
        // host fails at attach rather than on the first click.
        listener = (Listener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach are dropped instead of reaching the old
        // activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        bindItem(view, R.id.drawer_item_usage, 1);
        bindItem(view, R.id.drawer_item_settings, 2);
        bindItem(view, R.id.drawer_item_help, 3);
        bindItem(view, R.id.drawer_item_inbox, 4);
        return view;
    }

    /**
     * The anonymous listener captures the final code, so each view reports its own number.
     */
    private void bindItem(View root, int id, final int code) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(code);
            }
        });
    }

    private void selectItem(int code) {
        // setUp is the only place these are set; before it runs, a click still reaches the
        // listener but nothing closes.
        if (drawerLayout != null && containerView != null) {
            drawerLayout.closeDrawer(containerView);
        }
        if (listener != null) {
            listener.onDrawerItemSelected(code);
        }
    }

    /**
     * Hooks the drawer to the activity: the toolbar becomes the action bar with a drawer toggle.
     *
     * @param containerId the drawer panel that holds this fragment
     */
    public void setUp(int containerId, DrawerLayout drawerLayout) {
        final Activity activity = getActivity();
        this.containerView = activity.findViewById(containerId);
        this.drawerLayout = drawerLayout;

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        if (activity instanceof AppCompatActivity && toolbar != null) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        }
        // The toggle draws the drawer icon in the toolbar; toolbar may still be null here, as the
        // check above allows.
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating makes the activity rebuild its options menu on each open and close.
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                activity.invalidateOptionsMenu();
            }
        };
        // Without this listener the toggle's icon would not follow the drawer; syncState then
        // matches the icon to the drawer's current open or closed state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp instead of throwing NullPointerException.
        return drawerLayout != null && containerView != null && drawerLayout.isDrawerOpen(containerView);
    }
}
