/*
 * Supplies a pager with image, video and audio tabs for one move-in area attribute. Each tab's
 * fragment is created on request and given the attribute id, the area unit id and the preview flag
 * as arguments. Titles come from the caller's array by position, so it needs at least three
 * entries.
 */
package com.sellador.android.adapters.movein;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.sellador.android.fragments.BaseFragment;
import com.sellador.android.fragments.movein.ImageGalleryFragment;
import com.sellador.android.fragments.movein.MoveInAudioFragment;
import com.sellador.android.fragments.movein.MoveInVideoFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class MoveInMediaViewPagerAdapter extends FragmentPagerAdapter {
	private final ArrayList<String> modes;
    private String attributeId;
    private String areaId;
    private boolean isInPreview;

    public MoveInMediaViewPagerAdapter(FragmentManager fragmentManager,
                                       String[] pagetitles, String attrId, String moveInAreaUnitId, boolean isInPrevMode) {
		super(fragmentManager);
		modes = new ArrayList<>(Arrays.asList(pagetitles));
        attributeId = attrId;
        isInPreview = isInPrevMode;
        areaId = moveInAreaUnitId;
	}

    @Override
    public BaseFragment getItem(int index) {
        BaseFragment tab;
        // A fresh Bundle is built on every call, so no two fragments share an arguments object.
        // Every tab gets the same three keys whatever its index.
        Bundle args = new Bundle();
        args.putString("moveInAreaUnitAttributeId", attributeId);
        args.putString("moveInAreaUnitId", areaId);
        args.putBoolean("IS_IN_PREVIEW_MODE", isInPreview);
        switch (index) {
            case 0:
                tab = new ImageGalleryFragment();
                tab.setArguments(args);
                return tab;
            case 1:
                tab = new MoveInVideoFragment();
                tab.setArguments(args);
                return tab;
            case 2:
                tab = new MoveInAudioFragment();
                tab.setArguments(args);
                return tab;
            // Indexes outside 0 to 2 get the image gallery tab, although getCount limits the pager
            // to three pages.
            default:
                tab = new ImageGalleryFragment();
                tab.setArguments(args);
                return tab;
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
