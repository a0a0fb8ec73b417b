package com.sellador.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.sellador.android.R;
import com.sellador.android.fragments.PodetailsFragment;

/**
 * Hosts PodetailsFragment on the purchase order the application holds as current.
 */
public class PoDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (savedInstanceState == null) {
            navigateFragment(new PodetailsFragment(), PodetailsFragment.class.getSimpleName(), null, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
