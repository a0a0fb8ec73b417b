/*
 * Shows the media attached to one area-unit attribute as tabs, a ViewPager filled by
 * MoveOutMediaViewPagerAdapter with a SlidingTabLayout strip, using ids and preview and move-in
 * flags taken from intent extras. The pages are built only once external storage read and write
 * access are both held: read is requested under code 101 and, once granted, write under code 102,
 * whose grant builds the pages. A denial shows a toast and leaves the screen open without pages.
 * The starting tab comes from the "MEDIA_MODE_VALUE" extra, and the selected page is tracked as
 * the user swipes.
 */
package com.sellador.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.sellador.android.R;
import com.sellador.android.adapters.MoveOutMediaViewPagerAdapter;
import com.sellador.android.views.SlidingTabLayout;

public class MoveOutMediaActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{
	private ViewPager					mViewPager;
	private SlidingTabLayout			tabs;
	private MoveOutMediaViewPagerAdapter	adapter;
	/**
	 * Read from intent extras in onCreate and handed unchanged to the adapter.
	 */
	private String attributeId, areaId;
	/**
	 * Both flags default to false when the extras are absent.
	 */
	private boolean isInPreview, isMoveINMode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moveout_media_layout);

		attributeId = getIntent().getStringExtra("moveOutAreaUnitAttributeId");
		areaId = getIntent().getStringExtra("moveOutAreaUnitId");

		isInPreview = getIntent().getBooleanExtra("IS_IN_PREVIEW_MODE", false);
		isMoveINMode = getIntent().getBooleanExtra("IS_MOVEIN_MODE", false);

		mViewPager = findViewById(R.id.moveout_media_view_pager);

		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			actionBar.setTitle(R.string.work_order_media);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// updateUI runs only from the permission paths, so pages exist only after storage access
		// is confirmed.
		checkStoragePermission();
	}

	private void updateUI()
	{
		String[] titles = getResources().getStringArray(R.array.medias_attached);
		// Defaults to 0, the first tab, when the extra is missing.
		mode = getIntent().getIntExtra("MEDIA_MODE_VALUE", 0);

		adapter = new MoveOutMediaViewPagerAdapter(getSupportFragmentManager(), titles, attributeId, areaId, isInPreview, isMoveINMode);
		mViewPager.setAdapter(adapter);
		mViewPager.addOnPageChangeListener(this);

		// Assiging the Sliding Tab Layout View
		this.tabs = findViewById(R.id.pager_title_strip);
		this.tabs.setDistributeEvenly(true);
		// Setting the tab text colors
		this.tabs.setTabViewTextColor(ContextCompat.getColor(this, R.color.gray));
		this.tabs.setTabViewSelectedTextColor(ContextCompat.getColor(this, R.color.moveout_title_color));
		// Setting the ViewPager For the SlidingTabsLayout
		this.tabs.setViewPager(mViewPager);

		// ViewPager clamps an out-of-range index to the valid range of pages.
		mViewPager.setCurrentItem(mode);

	}

	private void checkStoragePermission()
	{
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int readCheckPermission = checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeCheckPermission = checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if(readCheckPermission == PackageManager.PERMISSION_GRANTED && writeCheckPermission == PackageManager.PERMISSION_GRANTED)
			{
				updateUI();
			} else
			{
				// With no rationale due, a dialog leads to the read request; if a rationale is due
				// for read but not for write, write (102) is asked directly; otherwise read (101)
				// is asked.
				if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.permission_media_storage);
					builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
						}
					});
					builder.setCancelable(false);
					builder.show();
				} else
				{
					if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
					} else
					{
						requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
					}
				}
			}

		} else
		{
			// Below API 23 storage access is granted at install, so the pages are built at once.
			updateUI();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	/**
	 * currentPos starts at 0 and follows onPageSelected; mode holds the starting tab.
	 */
	int mode, currentPos = 0;

	@Override
	public void onPageSelected(int pos)
	{
		currentPos = pos;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == 101)
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// A read grant chains straight into the write request, so updateUI waits for code
				// 102.
				requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);

			} else
			{
				// Only a toast is shown; the activity stays open with an empty pager.
				Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
			}
		} else if(requestCode == 102)
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				updateUI();
			} else
			{
				Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
