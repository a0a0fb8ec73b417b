/*
 * Maps each navigation drawer entry to a position, the fragment class to show, an icon drawable
 * and a title string. Each index equals the constant's ordinal, running from 0 to 11. Seven work
 * order entries share WorkOrdersFragment, so only the constant or its index tells them apart.
 */
package com.sellador.android.enums;

import com.sellador.android.R;
import com.sellador.android.fragments.DeliquencyFragment;
import com.sellador.android.fragments.MoveOutFragment;
import com.sellador.android.fragments.PoFragment;
import com.sellador.android.fragments.SettingsFragment;
import com.sellador.android.fragments.WorkOrdersFragment;
import com.sellador.android.fragments.movein.MoveInFragment;

/**
 * Enum defining key & resource values associated with each menu entry in the Navigation Drawer 
 */
public enum NavigationDrawerOptions {
	/**
	 * Indexes are written out by hand, so reordering constants breaks the index-equals-ordinal
	 * match unless the indexes are renumbered too.
	 */
	MOVE_OUTS (0, MoveOutFragment.class, R.drawable.dashboard_moveouts_icon_active, R.string.move_out),
	MOVE_IN(1, MoveInFragment.class, R.drawable.dashboard_movein_icon_active, R.string.move_in),
	PO (2, PoFragment.class, R.drawable.dashboard_poapprovals_icon_active, R.string.pos),
	DELIQUENCY (3, DeliquencyFragment.class, R.drawable.dashboard_deliquency_active, R.string.deliquency),
	OPEN_WORKORDERS(4, WorkOrdersFragment.class, R.drawable.openwo_active, R.string.open_work_orders),
    ASSIGNED_WORKORDERS(5, WorkOrdersFragment.class, R.drawable.ic_assign_wo_active, R.string.assigned_work_orders),
    MY_WORKORDERS(6, WorkOrdersFragment.class, R.drawable.mywo_active, R.string.my_work_orders),
    INP_WORKORDERS(7, WorkOrdersFragment.class, R.drawable.inprogresswo_active, R.string.inp_work_orders),
    COMPLETED_WORKORDERS(8, WorkOrdersFragment.class, R.drawable.completedwo_active, R.string.cld_work_orders),
    ALL_COMPLETED_WORKORDERS(9, WorkOrdersFragment.class, R.drawable.completedwo_active, R.string.cmp_work_orders),
    CLOSED_WORKORDERS(10, WorkOrdersFragment.class, R.drawable.completedwo_active, R.string.cld_work_orders),
	SETTINGS (11, SettingsFragment.class, R.drawable.dashboard_options_icon_active, R.string.settings);


    /**
     * The drawer position is stored explicitly rather than read from ordinal().
     */
    private final int mIndex;
    private final Class<?> mClass;
    private final int mResourceId;
    private final int mStringId;
	
	/**
	 * resourceId is a drawable resource, stringId a string resource.
	 */
	private NavigationDrawerOptions(int index, Class<?> fragmentClass, int resourceId, int stringId) {
		this.mIndex = index;
        this.mClass = fragmentClass;
		this.mResourceId = resourceId;
		this.mStringId = stringId;
	}

	public int getIndex(){
		return this.mIndex;
	}
	
	/**
	 * Returns a Class object, and the same one for all seven work order entries.
	 */
	public Class<?> getFragmentClass(){
		return this.mClass;
	}

	public int getResourceId(){
		return this.mResourceId;
	}
	
	public int getStringId(){
		return this.mStringId;
	}
}
