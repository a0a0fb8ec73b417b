/*
 * Supplies a view pager with three media tabs (image, video and audio) and creates a fresh
 * fragment each time a page index is requested. Each page is labelled from the caller's title
 * array by position, so the array needs at least three entries for every page to get a title.
 */
package com.sellador.android.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.sellador.android.fragments.MediaBaseFragment;
import com.sellador.android.fragments.WorkOrderAudioFragment;
import com.sellador.android.fragments.WorkOrderImageFragment;
import com.sellador.android.fragments.WorkOrderVideoFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class WorkOrderMediaViewPagerAdapter extends FragmentPagerAdapter {

	final ArrayList<String> modes;

	public WorkOrderMediaViewPagerAdapter(FragmentManager fragmentManager,
			String[] pagetitles) {
		super(fragmentManager);
		modes = new ArrayList<String>(Arrays.asList(pagetitles));
	}

	@Override
	public MediaBaseFragment getItem(int index) {
		switch (index) {
		case 0:
			return new WorkOrderImageFragment();
		case 1:
			return new WorkOrderVideoFragment();
		case 2:
			return new WorkOrderAudioFragment();
		// Indexes outside 0 to 2 fall back to an image fragment, though getCount keeps the pager
		// to those three pages.
		default:
			return new WorkOrderImageFragment();
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return modes.get(position);
	}

	@Override
	public int getCount() {
		return 3;
	}

}
