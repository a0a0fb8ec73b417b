package com.sellador.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.sellador.android.R;
import com.sellador.android.adapters.NavigationDrawerAdapter;
import com.sellador.android.enums.NavigationDrawerOptions;

/**
 * The drawer's list of screens, as far as the profile's permissions allow them
 * (NavigationDrawerAdapter). The first entry is selected once the drawer is set up; a tap closes
 * the drawer and hands the entry to the host activity.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(NavigationDrawerOptions option);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private NavigationDrawerAdapter adapter;
    private int mCurrentSelectedPosition = 0;
    /**
     * The entry last handed to the host, kept so that its row stays checked after updateOptions.
     */
    private NavigationDrawerOptions mCurrentOption;

    /**
     * The host activity must implement NavigationDrawerCallbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NavigationDrawerCallbacks) {
            mCallbacks = (NavigationDrawerCallbacks) context;
        } else {
            throw new IllegalStateException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // The drawer toggle answers the action bar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        adapter = new NavigationDrawerAdapter(getActivity());
        mDrawerListView.setAdapter(adapter);
        mDrawerListView.setOnItemClickListener(this);
        return mDrawerListView;
    }

    /**
     * fragmentId is the id of this fragment's view in the activity's layout, the drawer that
     * drawerLayout slides in and out. Selects the remembered entry, the first one at start.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = requireActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(requireActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        selectItem(mCurrentSelectedPosition);
    }

    /**
     * Rebuilds the entries from the stored profile, after its permissions were refreshed.
     */
    public void updateOptions() {
        adapter.updateOptionItems(requireActivity());
        adapter.notifyDataSetChanged();
        mDrawerListView.clearChoices();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == mCurrentOption) {
                mCurrentSelectedPosition = i;
                mDrawerListView.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        // An empty drawer (no profile found) selects nothing.
        if (position < adapter.getCount()) {
            mDrawerListView.setItemChecked(position, true);
            mCurrentOption = adapter.getItem(position);
            if (mCallbacks != null) {
                mCallbacks.onNavigationDrawerItemSelected(mCurrentOption);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
