package com.sellador.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.sellador.android.R;
import com.sellador.android.fragments.DeliquencyDetailFragment;

/**
 * Hosts DeliquencyDetailFragment for the property given by the "DBA_ID" extra; the delinquency
 * itself is the one the application holds as current.
 */
public class DeliquencyDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("DBA_ID", getIntent().getStringExtra("DBA_ID"));
            navigateFragment(new DeliquencyDetailFragment(), DeliquencyDetailFragment.class.getSimpleName(), args, false);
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
