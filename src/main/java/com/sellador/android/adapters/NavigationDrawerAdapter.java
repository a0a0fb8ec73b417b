/*
 * Builds the navigation drawer's option list from the signed-in user's stored permissions and
 * renders each option as an icon and a title. updateOptionItems reloads the profile through
 * ProfileController using the user id the application holds, writes the reloaded profile back into
 * the application, then walks the NavigationDrawerOptions values in declaration order and keeps
 * those the permissions allow. Any exception there is logged and leaves the list as far as it got.
 * Callers re-run updateOptionItems to refresh the options; it does not notify the view itself.
 */
package com.sellador.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.model.Profile;
import com.sellador.android.model.permissions.ProfilePermissions;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {

	private List<NavigationDrawerOptions> items;
	private Context mContext;
	private LayoutInflater inflater;
	private static final String TAG = NavigationDrawerAdapter.class
			.getSimpleName();

	public NavigationDrawerAdapter(Activity activity) {
		this.mContext = activity;
		// Without an activity no inflater is created; updateOptionItems then fails inside its try
		// block and the list stays empty.
		if (activity != null)
			this.inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		updateOptionItems(activity);
	}

	public void updateOptionItems(Activity activity) {
		try {
			// The list is reset first, so a failure part-way yields an empty or partial list
			// rather than the previous options.
			items = new ArrayList<NavigationDrawerOptions>();
			YottaApplication application = (YottaApplication) activity
					.getApplication();

			ProfileController controller = new ProfileController(mContext);
			Profile profile = controller.getProfile(application.getProfile().userId);

			// A profile that cannot be loaded leaves the list empty, without even SETTINGS.
			if (profile != null) {
				application.setProfile(profile);
				ProfilePermissions permissions = profile.profilePermissions;

				// Drawer order follows the enum's declaration order, not the order of the cases
				// below.
				for (NavigationDrawerOptions option : NavigationDrawerOptions
						.values()) {
					switch (option) {
					// MOVE_IN and MOVE_OUTS are both shown or hidden by the same
					// moveOutPermissions.view flag.
					case MOVE_IN:
						if (permissions.moveOutPermissions.view) {
							items.add(option);
						}
						break;
					case DELIQUENCY:
						if (permissions.deliquencyPermissions.view) {
							items.add(option);
						}
						break;
					case MOVE_OUTS:
						if (permissions.moveOutPermissions.view) {
							items.add(option);
						}
						break;
					case PO:
						if (permissions.pOPermissions.view) {
							items.add(option);
						}
						break;
					// Fall-through cases share one flag, so these two options appear or disappear
					// together.
					case ASSIGNED_WORKORDERS:
					case OPEN_WORKORDERS:
						if (permissions.workOrderPermissions.assignWorkOrders) {
							items.add(option);
						}
						break;
					case INP_WORKORDERS:
					case MY_WORKORDERS:
						if (permissions.workOrderPermissions.myWorkOrders) {
							items.add(option);
						}
						break;
					case CLOSED_WORKORDERS:
						if (permissions.workOrderPermissions.closeWorkOrder) {
							items.add(option);
						}
						break;
					// SETTINGS needs no permission and appears whenever a profile was loaded.
					case SETTINGS:
						items.add(option);
						break;
					// Any option without its own case here is never shown.
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public NavigationDrawerOptions getItem(int position) {
		return items.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.navigation_drawer_item,
					parent, false);
		}

		NavigationDrawerOptions option = getItem(position);
		ImageView image = (ImageView) convertView
				.findViewById(R.id.navigation_drawer_image_item);
		// The icon is applied as the view's background resource, not as its image source.
		image.setBackgroundResource(option.getResourceId());
		TextView optionTitle = (TextView) convertView
				.findViewById(R.id.navigation_drawer_item_name);
		optionTitle.setText(option.getStringId());

		return convertView;
	}
}
