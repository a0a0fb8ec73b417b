/*
 * Shows one move-out inspection. preSetupui loads the move-out named by the "moveOutId" argument
 * and stores it in the application, and initUi lists its room types and fills the header and cost
 * totals. Choosing a room stores that room in the application and opens its details, either in
 * this screen's detail container when the layout has one or in MoveOutRoomDetailsActivity.
 * Completing needs every room type's state to be true; the application then completes the move-out
 * and the activity finishes. onDetach clears the shared move-out, which MoveOutVideoFragment
 * treats as an unknown state.
 */
package com.sellador.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.MoveOutRoomDetailsActivity;
import com.sellador.android.adapters.MoveOutUnitAreaListAdapter;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.enums.MoveOutAttributeState;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.utils.Utils;

public class MoveOutInspectionFragment extends BaseFragment implements AdapterView.OnItemClickListener,
                View.OnClickListener {
        /**
         * Stays null when the arguments carry no id, and then initUi is skipped, so adapter,
         * detailsContainer and the cost views also stay null.
         */
        private MoveOut currentMoveout;
        private MoveOutUnitAreaListAdapter adapter;
        private String currentMoveOutId;
        private TextView totalCost, cleaningCost;
        private View detailsContainer;
        /**
         * Index of the selected room type, starting at 0; onResume reopens this room, so the
         * selection survives leaving and returning to the screen.
         */
        private int currentPosition;
        /**
         * True only until initUi first runs; it limits the automatic opening of a room to the
         * first layout.
         */
        private boolean isfirstTime = true;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View v = inflater.inflate(R.layout.move_out_inspection_details_layout, container, false);
                getActionBar().setTitle(R.string.move_out);
                setHasOptionsMenu(true);
                // preSetupui has to run first, because initUi reads currentMoveout for the
                // adapter, the header fields and the totals.
                preSetupui();
                if (currentMoveout != null) {
                        initUi(v);
                }
                return v;
        }

        private void preSetupui() {
                MoveoutController moveoutController = new MoveoutController(requireActivity());
                Bundle bundle = getArguments();
                if (bundle != null) {
                        currentMoveOutId = bundle.getString("moveOutId");
                }
                if (currentMoveOutId != null) {
                        currentMoveout = moveoutController.getMoveOut(currentMoveOutId);
                        ((YottaApplication) requireActivity().getApplication()).setCurrentMoveOut(currentMoveout);
                }
        }

        private void initUi(View v) {
                ListView listView = (ListView) v.findViewById(R.id.moveout_arealist);
                detailsContainer = v.findViewById(R.id.moveout_detail_container);
                adapter = new MoveOutUnitAreaListAdapter(requireActivity(), currentMoveout.roomTypes, this);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);

                // In the two-pane layout the first setup clicks currentPosition (0 at start)
                // programmatically, so onItemClick opens that room's details without a tap;
                // getChildAt can give null before layout, which performItemClick accepts.
                if (isfirstTime && detailsContainer != null) {
                        listView.performItemClick(listView.getChildAt(currentPosition), currentPosition,
                                listView.getFirstVisiblePosition());
                        listView.smoothScrollToPosition(currentPosition);
                        listView.setSelection(currentPosition);
                        isfirstTime = false;
                        listView.setItemChecked(currentPosition, true);
                } else {
                        // In the single-pane layout no room is opened automatically; details open
                        // only when a row is tapped.
                        isfirstTime = false;
                }

                ((TextView) v.findViewById(R.id.move_out_inspection_property_name)).setText(currentMoveout.dbaName);
                ((TextView) v.findViewById(R.id.move_out_inspection_move_out_date))
                        .setText(Utils.getDateFromTicks(currentMoveout.moveOutDate));
                ((TextView) v.findViewById(R.id.move_out_inspection_unit_no))
                        .setText(String.format("%s / %s", currentMoveout.unitNumber, currentMoveout.unitType));
                ((TextView) v.findViewById(R.id.move_out_inspection_tennent_name)).setText(currentMoveout.tenantName);
                // Both cost views must be found before updateCount, which writes into them.
                totalCost = (TextView) v.findViewById(R.id.total_move_out_cost);
                cleaningCost = (TextView) v.findViewById(R.id.total_cleaning_cost);
                TextView hTextView = (TextView) v.findViewById(R.id.move_out_inspection_hack);
                updateCount();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
                inflater.inflate(R.menu.move_out_inspection_menu, menu);
                super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Every item, including the two handled here, returns the superclass result.
                switch (item.getItemId()) {
                        case R.id.move_out_inspection_complete:
                                completeMO();
                                break;
                        case R.id.move_out_preview:
                                PreviewFragment.newInstance().show(getChildFragmentManager(), "dialog");
                                break;
                        default:
                                break;
                }
                return super.onOptionsItemSelected(item);
        }

        private void completeMO() {
                // An incomplete move-out only shows the in_complete_move_out toast; nothing is
                // saved or closed.
                if (currentMoveout != null && isCurrentMoveOutReadyToComplete()) {
                        YottaApplication app = (YottaApplication) requireActivity().getApplication();
                        app.completeCurrentMoveout();
                        requireActivity().finish();
                } else {
                        shortToast(R.string.in_complete_move_out);
                }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recording the position lets onResume reopen the same room later.
                currentPosition = position;
                adapter.setSelectedPosition(position);
                navigateRoomTypeFragment(position);
        }

        @Override
        public void onResume() {
                super.onResume();
                // With a detail pane the chosen room's details are shown again; without one, the
                // list and totals are rebuilt from the shared move-out data when this screen
                // returns from MoveOutRoomDetailsActivity.
                if (detailsContainer != null) {
                        if (adapter != null) {
                                adapter.setSelectedPosition(currentPosition);
                        }
                        navigateRoomTypeFragment(currentPosition);
                } else {
                        refreshList();
                }
        }

        @SuppressWarnings("ConstantConditions")
        private void navigateRoomTypeFragment(int position) {
                // Positions past the end are ignored, so an empty room list opens nothing even for
                // position 0. adapter is set whenever this is reached, because both callers run
                // only after initUi.
                if (position >= adapter.getCount()) return;
                MoveOutRoomType roomType = adapter.getItem(position);
                YottaApplication app = (YottaApplication) requireActivity().getApplication();
                // The chosen room is shared through the application; MoveOutVideoFragment reads it
                // back with getCurrentMOUnitArea.
                app.setCurrentMoveOutArea(roomType);
                if (detailsContainer != null) {
                        // Both branches reset the stored scroll height to 0 and pass the same two
                        // keys, "moveOutId" and "moveOutAreaUnitId", which detail screens such as
                        // MoveOutVideoFragment read back.
                        app.setScrollHeight(0);
                        Bundle bundle = new Bundle();
                        bundle.putString("moveOutId", currentMoveOutId);
                        bundle.putString("moveOutAreaUnitId", roomType.roomTypeId);
                        MoveOutAreaDetailsFragment fragment = new MoveOutAreaDetailsFragment();
                        fragment.setArguments(bundle);
                        navigateFragment(fragment, MoveOutAreaDetailsFragment.class.getSimpleName(), null,
                                R.id.moveout_detail_container, false);
                } else {
                        app.setScrollHeight(0);
                        Intent intent = new Intent(requireActivity(), MoveOutRoomDetailsActivity.class);
                        intent.putExtra("moveOutId", currentMoveOutId);
                        intent.putExtra("moveOutAreaUnitId", roomType.roomTypeId);
                        startActivity(intent);
                }
        }

        @Override
        public void onDetach() {
                super.onDetach();
                YottaApplication app = (YottaApplication) requireActivity().getApplication();
                // After this the shared move-out is null, so a MoveOutVideoFragment opened later
                // finishes its activity with the unknown_app_state toast.
                app.setCurrentMoveOut(null);
        }

        /**
         * Package-private, so other classes in this package can ask for the list and totals to be
         * redrawn.
         */
        void refreshList() {
                if (adapter != null) {
                        adapter.refreshList();
                }
                updateCount();
        }

        /**
         * Only positive costs are counted. Every one adds to the total, and those in NEED_CLEANING
         * state also add to the cleaning deduction. Example: costs 30 (NEED_CLEANING), 20 (other
         * state) and -5 give total 50 and deduction 30. Room types whose attributes are null are
         * skipped.
         */
        private void updateCount() {
                if (currentMoveout != null) {
                        double deduction = 0;
                        double totalCost = 0;
                        for (MoveOutRoomType roomType : currentMoveout.roomTypes) {
                                if (roomType.attributes != null) {
                                        for (MoveOutRoomTypeAttributes attribute : roomType.attributes) {
                                                if (attribute.cost > 0) {
                                                        totalCost += attribute.cost;
                                                        if (attribute.state == MoveOutAttributeState.NEED_CLEANING) {
                                                                deduction += attribute.cost;
                                                        }
                                                }
                                        }
                                }
                        }
                        // The deduction is shown uncapped; the maximum is only appended as text.
                        // With a maximum of 25 and a deduction of 30 the line shows 30 followed by
                        // "( Max : 25 )". A maximum of 0 or less never adds the suffix.
                        if (currentMoveout.maxCleaningCharge > 0 && deduction > currentMoveout.maxCleaningCharge) {
                                cleaningCost.setText(String.format("%s ( Max : %s )", Utils.getCurrencyString(deduction),
                                        Utils.getCurrencyString(currentMoveout.maxCleaningCharge)));
                        } else {
                                cleaningCost.setText(String.format("%s",
                                        deduction > 0 ? Utils.getCurrencyString(deduction) : "$0.00"));
                        }
                        // The local totalCost shadows the field, so the field is reached through
                        // this.
                        this.totalCost.setText(String.format("%s",
                                totalCost > 0 ? Utils.getCurrencyString(totalCost) : "$0.00"));
                }
        }

        /**
         * An empty room type list counts as ready.
         */
        private boolean isCurrentMoveOutReadyToComplete() {
                for (MoveOutRoomType roomType : currentMoveout.roomTypes) {
                        if (!roomType.state) {
                                return false;
                        }
                }
                return true;
        }

        /**
         * This fragment is passed to the adapter in initUi. Clicks on views with these two ids
         * land here, and any other id is ignored.
         */
        @Override
        public void onClick(View v) {
                switch (v.getId()) {
                        case R.id.move_out_inspection_complete:
                                completeMO();
                                break;
                        case R.id.move_out_inspection_hack:
                                fillMoveOutWithDetails();
                                break;
                }
        }

        /**
         * Marks every attribute as NEED_CLEANING with cost 0 and every room type as done, so
         * isCurrentMoveOutReadyToComplete then returns true. updateCount isn't called here, so the
         * totals on screen stay as they are until the next refresh.
         */
        private void fillMoveOutWithDetails() {
                if (currentMoveout != null) {
                        for (MoveOutRoomType roomType : currentMoveout.roomTypes) {
                                for (MoveOutRoomTypeAttributes attribute : roomType.attributes) {
                                        attribute.state = MoveOutAttributeState.NEED_CLEANING;
                                        attribute.cost = 0;
                                }
                                roomType.state = true;
                        }
                }
        }
}
