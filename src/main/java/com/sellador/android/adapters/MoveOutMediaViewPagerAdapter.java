/*
 * Supplies the three pages of the media viewer (images, video and audio) as fragments. Each page
 * gets its own argument bundle with the same attribute id, area id and mode flags, and takes its
 * tab title from the given modes array.
 */
package com.sellador.android.adapters;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.sellador.android.fragments.BaseFragment;
import com.sellador.android.fragments.ImageGalleryFragment;
import com.sellador.android.fragments.MoveOutAudioFragment;
import com.sellador.android.fragments.MoveOutVideoFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class MoveOutMediaViewPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<String> modes;
    private String attributeId;
    private String areaId;
    private boolean isInPreview;
    private boolean isMoveInMode;

    public MoveOutMediaViewPagerAdapter(FragmentManager fragmentManager, String[] modes, String attributeId,
                                        String areaId, boolean isInPreview, boolean isMoveInMode) {
        super(fragmentManager);
        // Titles are read by position, so the array needs at least three entries for the fixed
        // page count.
        this.modes = new ArrayList<String>(Arrays.asList(modes));
        this.attributeId = attributeId;
        this.isInPreview = isInPreview;
        this.areaId = areaId;
        this.isMoveInMode = isMoveInMode;
    }

    @Override
    public BaseFragment getItem(int position) {
        BaseFragment fragment;
        // A new bundle is built on each call, so no two fragments share an arguments object.
        final Bundle bundle = new Bundle();
        bundle.putString("moveOutAreaUnitAttributeId", attributeId);
        bundle.putString("moveOutAreaUnitId", areaId);
        bundle.putBoolean("IS_IN_PREVIEW_MODE", isInPreview);
        bundle.putBoolean("IS_MOVEIN_MODE", isMoveInMode);
        // Page 0 shows images, 1 video and 2 audio. Any other position also falls back to the
        // image gallery.
        switch (position) {
            case 1:
                fragment = new MoveOutVideoFragment();
                fragment.setArguments(bundle);
                break;
            case 2:
                fragment = new MoveOutAudioFragment();
                fragment.setArguments(bundle);
                break;
            case 0:
                fragment = new ImageGalleryFragment();
                fragment.setArguments(bundle);
                break;
            default:
                fragment = new ImageGalleryFragment();
                fragment.setArguments(bundle);
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return modes.get(position);
    }

    @Override
    public int getCount() {
        // Fixed at three whatever the length of modes; a shorter modes array makes getPageTitle
        // throw for the missing positions.
        return 3;
    }
}
