/*
 * Shows the attributes of one move-out area as a scrolling list of rows and lets the user rate
 * each one, edit its cost, attach work orders, media and comments, and open linked move-in
 * details. onResume calls loadContent, which rebuilds the rows one second later from the move-out
 * and area held by the application object. Each control carries a tag pointing back to its
 * attribute or row, so the shared click and check handlers can find what to change. Every edit
 * changes the attribute in memory and queues a message to a background HandlerThread, which works
 * out area completion, saves the move-out and then refreshes the inspection list on the main
 * thread. onAttach creates that thread, so it must run before any save is queued; onDetach stops
 * it.
 */
package com.sellador.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.MoveOutMediaActivity;
import com.sellador.android.activities.MoveOutWorkOrderActivity;
import com.sellador.android.enums.MoveOutAttributeState;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.fragments.movein.MoveInDetailstFragment;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.model.Profile;
import com.sellador.android.utils.Utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance handles rating changes, clicks on every row button and comment results, so all
 * handlers share the fields below and dispatch on view ids and tags.
 */
public class MoveOutAreaDetailsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, AddCommentFragment.CommentsListener {
    private static final String TAG = MoveOutAreaDetailsFragment.class.getSimpleName();

    /**
     * Request codes are matched in onActivityResult: MEDIA_UPDATE rebuilds every row, and
     * CAPTURE_WORKORDER stores or clears the selected attribute's work order.
     */
    private static final int MEDIA_UPDATE = 993;
    private static final int CAPTURE_AUDIO_MOVEOUT = 991;
    /**
     * This is compared against the result code, not the request code, and onActivityResult takes
     * it as the signal to drop the selected attribute's work order.
     */
    public static final int DELETE_CAPTURE_WORKORDER = 101;
    private static final int CAPTURE_WORKORDER = 994;

    private YottaApplication application;
    private LinearLayout attributeHolder;
    private LayoutInflater inflater;
    /**
     * The area whose attributes are shown; setAreaAttributes may swap it for the matching entry in
     * currentMoveout.roomTypes, so that edits land on the object that is saved with the move-out.
     */
    private MoveOutRoomType currentArea;
    private MoveOut currentMoveout;
    private ScrollView attributeScrollView;

    /**
     * The background looper thread and its handler run the saves one message at a time, in the
     * order they were sent; mainHandler carries the list refresh back to the UI thread.
     */
    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    private Handler mainHandler;
    /**
     * Set by addWorkOrder before the work order screen is launched, and read in onActivityResult
     * for the work order and audio results, so it must be non-null when those results arrive.
     */
    private MoveOutRoomTypeAttributes selectedAttribute;
    private ProgressBar pb;


    /**
     * The rebuild is delayed by 1000 ms on the main looper; the isAdded check skips it if the
     * fragment has been detached in the meantime, because setAreaAttributes calls requireActivity,
     * which throws when no activity is attached.
     */
    void loadContent() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {
                    attributeHolder.removeAllViews();
                    setAreaAttributes();
                }
            }
        }, 1000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept in a field because setAreaAttributes inflates rows long after onCreateView has
        // returned.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        application = (YottaApplication) requireActivity().getApplication();

        //set the current work order null
        application.setCurrentWorkOrder(null);

        //create a thread for service
        thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread is started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        // Handlers built on this looper run handleMessage on the background thread, so saving the
        // move-out stays off the UI thread.
        mServiceHandler = new ServiceHandler(serviceLooper);
        mainHandler = new Handler(context.getMainLooper());

    }

    @Override
    public void onDetach() {
        // quit stops the looper without handling queued messages, so any save still waiting is
        // dropped and later sends fail.
        thread.quit();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.move_out_area_details_layout, container, false);

        // These views are kept in fields because setAreaAttributes, onPause and commentsAdded use
        // them.
        attributeScrollView = view.findViewById(R.id.move_out_area_scroll_view);
        attributeHolder = view.findViewById(R.id.move_out_area_attribute_holder);
        pb = view.findViewById(R.id.attribute_loader);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume currentArea is still null, so this does nothing; the actual scroll
        // happens in the runnable posted at the end of setAreaAttributes.
        setSavedScrollState();
        loadContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll offset under the area's roomTypeId so that a later rebuild can scroll
        // back to the same place.
        if (currentArea != null) {
            String id = currentArea.roomTypeId;
            application.setScrollHeight(id,
                    attributeScrollView.getScrollY());
        }
    }

    /**
     * Reads the stored offset for the current area and passes it to the application's one-argument
     * setScrollHeight; it does not move the scroll view itself.
     */
    private void setSavedScrollState() {
        if (currentArea != null) {
            String id = currentArea.roomTypeId;
            if (attributeScrollView != null && application != null) {
                final int scrollY = application.getScroolHeight(id);
                application.setScrollHeight(scrollY);
            }

        }
    }

    /**
     * Builds one row per attribute and sets up a chain of tags: the row holds its attribute, the
     * radio group holds its row, the result button holds its radio group, and the cost, work
     * order, comment, image and move-in buttons each hold the attribute.
     */
    private void setAreaAttributes() {

        pb.setVisibility(View.VISIBLE);

        Bundle arguments = getArguments();
        // requireActivity throws if the fragment is detached, which is why loadContent checks
        // isAdded before calling this.
        application = (YottaApplication) requireActivity().getApplication();
        if (arguments != null && application != null) {

            // The area id passed in the arguments decides which move-out entry may take the place
            // of currentArea.
            String areaUnitId = arguments.getString("moveOutAreaUnitId", "");

            currentArea = application.getCurrentMOUnitArea();
            currentMoveout = application.getCurrentMoveOut();
            if (currentArea != null && currentMoveout != null) {

                // currentArea is replaced only when the argument id matches both a roomTypes entry
                // and the current area's id, ignoring case. For example, argument "A1", current
                // area "a1" and an entry "A1" give that entry; argument "A2" with current area
                // "A1" replaces nothing. The loop does not break, so with duplicate ids the last
                // match wins.
                for (MoveOutRoomType moarea :
                        currentMoveout.roomTypes) {
                    if (moarea.roomTypeId.equalsIgnoreCase(areaUnitId)) {
                        if (areaUnitId.equalsIgnoreCase(currentArea.roomTypeId))
                            currentArea = moarea;
                    }
                }


                for (MoveOutRoomTypeAttributes attribute :
                        currentArea.attributes) {

                    // Inflated with attachToRoot false, so the row gets its layout params from the
                    // holder but is added only at the end of the loop, once it is fully set up.
                    View attributeLayout = inflater.inflate(R.layout.move_out_area_detail_item, attributeHolder, false);

                    ImageButton wo = attributeLayout.findViewById(R.id.move_out_area_detail_workorder);
                    ImageButton moveIn = attributeLayout.findViewById(R.id.move_in_area_details);

                    Profile profile = application.getProfile();

                    // The work order button is shown only with the createWorkOrder permission; the
                    // lines further down still set its icon and enabled state in either case.
                    if (profile != null && profile.profilePermissions.workOrderPermissions.createWorkOrder) {
                        wo.setVisibility(View.VISIBLE);
                        wo.setTag(attribute);
                        wo.setBackgroundResource(attribute.workOrderData == null ? R.drawable.wo_drawable : R.drawable.wo_added_drawable);
                        wo.setOnClickListener(this);
                    }
                    TextView attributeTitle = attributeLayout.findViewById(R.id.move_out_attribute_name);
                    attributeTitle.setText(attribute.description);
                    RadioGroup attributeRatting = attributeLayout.findViewById(R.id.move_out_area_detail_item_ratting);
                    attributeRatting.setOnCheckedChangeListener(this);
                    // The radio group is tagged with its row so that onCheckedChanged can reach
                    // the row's views and, through the row's tag, the attribute.
                    attributeRatting.setTag(attributeLayout);

                    // A state above 0 means the attribute is already rated: the group is hidden
                    // and the result button shows the stored rating, using index 0 (icon) and
                    // index 1 (text) of the triple from getCheckedIdforState.
                    if (attribute.state > 0) {
                        attributeRatting.setVisibility(View.GONE);
                        RadioButton attributeSelection = attributeLayout.findViewById(R.id.move_out_area_detail_item_result);
                        List<Integer> resourceInfo = getCheckedIdforState(attribute.state);
                        // Tagging the result button with its group lets a tap on it, through
                        // onClick and resetView, bring the rating choices back.
                        attributeSelection.setTag(attributeRatting);
                        attributeSelection.setVisibility(View.VISIBLE);
                        attributeSelection.setText(resourceInfo.get(1));
                        attributeSelection.setButtonDrawable(resourceInfo.get(0));
                        attributeSelection.setOnClickListener(this);

                        TextView cost = attributeLayout.findViewById(R.id.move_out_area_attribute_cost);
                        cost.setText(String.format(Locale.ENGLISH, "%s", Utils.getCurrencyString(attribute.cost)));
                        cost.setVisibility(View.VISIBLE);
                        // A GOOD rating shows a cost that cannot be edited and disables the work
                        // order button; any other rating shows an edit icon, makes the cost
                        // clickable for the number picker and restores the work order icon.
                        if (attribute.state == MoveOutAttributeState.GOOD) {
                            cost.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            cost.setEnabled(false);
                            wo.setBackgroundResource(R.drawable.ic_wo_dissable);
                            wo.setEnabled(false);
                        } else {
                            cost.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit, 0);
                            cost.setEnabled(true);
                            cost.setOnClickListener(this);
                            wo.setBackgroundResource(attribute.workOrderData == null ? R.drawable.wo_drawable : R.drawable.wo_added_drawable);
                            wo.setEnabled(true);
                        }
                        // The number picker reads the attribute's state and id from this tag.
                        cost.setTag(attribute);
                    } else {
                        // An unrated attribute cannot take a work order.
                        wo.setBackgroundResource(R.drawable.ic_wo_dissable);
                        wo.setEnabled(false);
                    }

                    // The move-in button works only when a linked move-in attribute exists;
                    // without one it is shown disabled if the move-out has a checklist and hidden
                    // otherwise.
                    if (attribute.moveInRoomTypeAttribute != null) {
                        moveIn.setBackgroundResource(R.drawable.dashboard_movein_icon_hover);
                        moveIn.setTag(attribute);
                        moveIn.setOnClickListener(this);
                    } else {
                        if (currentMoveout.isHavingCheckList) {
                            moveIn.setBackgroundResource(R.drawable.dashboard_movein_icon_active);
                            moveIn.setEnabled(false);
                        } else {
                            moveIn.setVisibility(View.GONE);
                        }
                    }

                    // onCheckedChanged and resetView get the attribute from this tag on the row.
                    attributeLayout.setTag(attribute);
                    ImageButton comments = attributeLayout.findViewById(R.id.move_out_area_detail_add_comment);
                    comments.setBackgroundResource(!TextUtils.isEmpty(attribute.comments) ? R.drawable.comments_added_drawable : R.drawable.comments_drawable);
                    comments.setTag(attribute);
                    ImageButton images = attributeLayout.findViewById(R.id.move_out_area_detail_add_image);
                    images.setTag(attribute);
                    // The media icon shows as added when there is at least one image attachment or
                    // a non-empty video or voice path.
                    boolean imageAdded = (attribute.imageAttachments != null && attribute.imageAttachments.size() > 0) || (!TextUtils.isEmpty(attribute.videoCommentPath)) || (!TextUtils.isEmpty(attribute.voiceCommetPath));
                    images.setBackgroundResource(imageAdded ? R.drawable.pictures_added_drawable : R.drawable.pictures_drawable);
                    comments.setOnClickListener(this);
                    images.setOnClickListener(this);

                    attributeHolder.addView(attributeLayout);
                }

            } else {
                shortToast(getString(R.string.unknown_app_state));
                requireActivity().finish();
                return;
            }
        }

        // Posted rather than run at once, so the scroll happens after the rows just added have
        // gone through layout.
        attributeScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (currentArea != null) {
                    String id = currentArea.roomTypeId;
                    if (attributeScrollView != null && application != null) {
                        final int scrollY = application.getScroolHeight(id);
                        attributeScrollView.scrollTo(0, scrollY);
                    }
                }
            }
        });
        pb.setVisibility(View.GONE);
    }

    /**
     * Fires when a rating is picked. Picking Need Repair on an attribute with defaultRepairCharge
     * 45.5 shows 45.50 as currency and sets state NEED_REPAIR and cost 45.5, then queues a save.
     * With NO_ID the row is left as it is, but the state becomes -1 and the cost 0.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        List<Integer> resourceInfo = getResourcesInfo(checkedId);
        // Follows the tag chain from the group to its row and from the row to the attribute.
        View layout = (View) radioGroup.getTag();
        MoveOutRoomTypeAttributes roomAttribute = (MoveOutRoomTypeAttributes) layout.getTag();
        RadioButton attributeResult = layout.findViewById(R.id.move_out_area_detail_item_result);
        attributeResult.setTag(radioGroup);
        if (checkedId != RadioGroup.NO_ID) {

            radioGroup.setVisibility(View.GONE);
            attributeResult.setButtonDrawable(resourceInfo.get(0));
            attributeResult.setVisibility(View.VISIBLE);
            attributeResult.setText(resourceInfo.get(1));
            attributeResult.setOnClickListener(this);
            TextView cost = layout.findViewById(R.id.move_out_area_attribute_cost);
            ImageButton wo = layout.findViewById(R.id.move_out_area_detail_workorder);
            int state = getCheckedValue(checkedId);
            cost.refreshDrawableState();
            // The displayed cost is the default charge for the chosen state, rounded to cents by
            // setTextCost.
            double defaultCost = getDefaultStateCost(state, roomAttribute);
            setTextCost(cost, defaultCost);
            if (state == MoveOutAttributeState.GOOD) {
                cost.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                cost.setEnabled(false);
                // Rating an attribute GOOD drops any work order attached to it; for other ratings
                // the work order icon is set to its not-added form whatever workOrderData holds.
                roomAttribute.workOrderData = null;
                wo.setBackgroundResource(R.drawable.ic_wo_dissable);
                wo.setEnabled(false);
            } else {
                cost.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit, 0);
                cost.setEnabled(true);
                cost.setOnClickListener(this);
                wo.setBackgroundResource(R.drawable.wo_drawable);
                wo.setEnabled(true);
            }
            cost.setVisibility(View.VISIBLE);
            cost.setTag(roomAttribute);
        }
        // Index 2 of the triple is the state value, so the in-memory state follows the radio
        // choice.
        roomAttribute.state = resourceInfo.get(2);
        // Every rating change resets the cost to the default for that state, so a cost entered
        // earlier is overwritten; GOOD and -1 give 0.
        roomAttribute.cost = getDefaultStateCost(roomAttribute.state, roomAttribute);
        changeCurrentMoveoutState();

    }

    /**
     * Rounds to two decimals by scaling, rounding to a long and dividing: 12.345 becomes 1234.5,
     * then 1235, then 12.35. If formatting throws, the error is logged and the text stays as it
     * was.
     */
    private void setTextCost(TextView cost, double defaultCost) {
        try {
            double d = (double) Math.round(defaultCost * 100) / 100;
            cost.setText(String.format(Locale.ENGLISH, "%s", Utils.getCurrencyString(d)));
        } catch (Exception e) {
            Log.e(TAG, "setTextCost :: " + e);
        }
    }

    /**
     * Only the three "need" states carry a default charge; GOOD, -1 and any other value give 0.
     */
    private double getDefaultStateCost(int state, MoveOutRoomTypeAttributes roomAttribute) {
        double cost = 0;
        switch (state) {
            case MoveOutAttributeState.NEED_REPAIR:
                cost = roomAttribute.defaultRepairCharge;
                break;
            case MoveOutAttributeState.NEED_CLEANING:
                cost = roomAttribute.defaultCleaningCharge;
                break;
            case MoveOutAttributeState.NEED_REPLACEMENT:
                cost = roomAttribute.defaultReplacementCharge;
                break;
            default:
                break;
        }
        return cost;
    }

    /**
     * The first edit moves an OPEN move-out to PENDING and leaves other states as they are. The
     * message's what value is never read by ServiceHandler, so any message sets off a full save.
     */
    private void changeCurrentMoveoutState() {
        if (currentMoveout.moveOutstate == MoveOutType.OPEN) {
            currentMoveout.moveOutstate = MoveOutType.PENDING;
        }
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 1;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Called from ServiceHandler.handleMessage on the background thread before each save, so the
     * area's completion flag is stored together with the move-out.
     */
    private void checkForAreaCompletion() {

        boolean done = true;
        for (MoveOutRoomTypeAttributes att :
                currentArea.attributes) {
            // Any attribute with a state of 0 or less (unrated) leaves the area incomplete. An area
            // with no attributes counts as done.
            if (att.state <= 0) {
                done = false;
                break;
            }
        }
        currentArea.state = done;

    }

    /**
     * Hands off to resetView, which acts only when the button is the row's result button.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        resetView(compoundButton);
    }

    /**
     * Undoes a rating: the choices come back, the result button becomes INVISIBLE (it keeps its
     * space), the cost is hidden and the attribute goes back to state -1 with cost 0 before a save
     * is queued.
     */
    private void resetView(View v) {
        if (v.getId() == R.id.move_out_area_detail_item_result) {
            RadioGroup group = (RadioGroup) v.getTag();
            if (group != null) {
                View itemLayout = (View) group.getTag();
                group.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                // The listener is removed around clearCheck so that clearing does not fire
                // onCheckedChanged with NO_ID and queue a second save for the same reset.
                group.setOnCheckedChangeListener(null);
                group.clearCheck();
                group.setOnCheckedChangeListener(this);
                TextView cost = itemLayout.findViewById(R.id.move_out_area_attribute_cost);
                cost.setVisibility(View.GONE);
                // The drawable is cleared and the view invalidated before the white edit icon is
                // set, so the cost view is redrawn with the new icon.
                cost.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                cost.invalidate();
                cost.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_white, 0);
                MoveOutRoomTypeAttributes roomAttribute = (MoveOutRoomTypeAttributes) itemLayout.getTag();
                ImageButton wo = itemLayout.findViewById(R.id.move_out_area_detail_workorder);
                wo.setEnabled(false);
                // The work order stays disabled, but its icon still shows as added if the
                // attribute keeps a work order.
                wo.setBackgroundResource(roomAttribute.workOrderData == null ? R.drawable.ic_wo_dissable : R.drawable.wo_added_drawable);
                // -1 marks the attribute as unrated, so checkForAreaCompletion will report the
                // area as incomplete.
                roomAttribute.state = -1;
                roomAttribute.cost = 0;
                changeCurrentMoveoutState();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches on the view id; each cast relies on the tag type that setAreaAttributes gave
        // that control.
        switch (view.getId()) {
            case R.id.move_out_area_detail_item_result:
                resetView(view);
                break;
            case R.id.move_out_area_attribute_cost:
                showCustomNumberPicker((TextView) view);
                break;

            case R.id.move_out_area_detail_workorder:
                addWorkOrder((MoveOutRoomTypeAttributes) view.getTag());
                break;

            case R.id.move_out_area_detail_add_image:
                addAttributeImageActions(view);
                break;
            case R.id.move_out_area_detail_add_comment:
                addAttributeComment((MoveOutRoomTypeAttributes) view.getTag());
                break;
            case R.id.move_in_area_details:
                showMoveInDetails((MoveOutRoomTypeAttributes) view.getTag());
                break;
            default:
                break;
        }
    }

    /**
     * Only reachable when moveInRoomTypeAttribute is non-null, because the button gets its
     * listener only in that case; the dialog opens only if a fragment manager is available.
     */
    private void showMoveInDetails(MoveOutRoomTypeAttributes attribute) {
        MoveInDetailstFragment moveinFragment = MoveInDetailstFragment.newInstance();
        moveinFragment.setRoomAttribute(attribute.moveInRoomTypeAttribute);
        if (getFragmentManager() != null) {
            moveinFragment.show(getFragmentManager(), "Move In details fragment");
        }
    }

    private void addWorkOrder(MoveOutRoomTypeAttributes attribute) {
        // Remembered so that onActivityResult knows which attribute the returned work order
        // belongs to.
        selectedAttribute = attribute;
        // Loads the application's shared work order slot with the existing work order, or clears
        // it, so the work order screen starts from that work order or from a blank one.
        if (selectedAttribute.workOrderData != null) {
            application.setMoWorkOrder(selectedAttribute.workOrderData);
        } else {
            application.setMoWorkOrder(null);
        }
        Intent workOrderActivity = new Intent(requireActivity(), MoveOutWorkOrderActivity.class);
        workOrderActivity.putExtra("moveOutAreaUnitAttributeId", attribute.attributeId);
        // The same extra key is used to start the media screen.
        startActivityForResult(workOrderActivity, CAPTURE_WORKORDER);
    }

    private void showCustomNumberPicker(TextView v) {
        MoveOutRoomTypeAttributes attr = (MoveOutRoomTypeAttributes) v.getTag();
        // GOOD attributes have no cost to edit; the cost view is also disabled for them in the
        // row.
        if (attr.state != MoveOutAttributeState.GOOD) {
            // The sign toggle is hidden, so only non-negative amounts can be entered, and the
            // dollar label comes from a string resource.
            NumberPickerBuilder npb = new NumberPickerBuilder()
                    .setFragmentManager(getFragmentManager())
                    .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                    .setPlusMinusVisibility(View.INVISIBLE)
                    .setLabelText(getString(R.string.dollor_symbol));
            npb.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                @Override
                public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                    // The check uses the unrounded value. With maxAmount 500, entering 499.999
                    // passes and is shown and saved as 500.00, while entering 500.01 is refused
                    // with a toast showing the limit to two decimals.
                    if (fullNumber.doubleValue() <= currentMoveout.maxAmount) {
                        setTextCost(v, fullNumber.doubleValue());
                        // Rounded the same way as setTextCost, so the stored cost matches what is
                        // shown.
                        saveCost(attr.attributeId, (double) Math.round(fullNumber.doubleValue() * 100) / 100);
                    } else {
                        longToast(String.format(Locale.ENGLISH, "%s %.02f", requireActivity().getString(R.string.exceeding_max_cleaning), currentMoveout.maxAmount));
                    }
                }
            });
            npb.show();
        }
    }


    /**
     * When the media screen returns, onActivityResult rebuilds every row whatever the result code,
     * so the media icons reflect new or removed attachments.
     */
    private void addAttributeImageActions(View view) {
        MoveOutRoomTypeAttributes attrHolder = (MoveOutRoomTypeAttributes) view.getTag();

        Intent mediaActivity = new Intent(requireActivity(), MoveOutMediaActivity.class);
        mediaActivity.putExtra("moveOutAreaUnitAttributeId", attrHolder.attributeId);
        startActivityForResult(mediaActivity, MEDIA_UPDATE);
    }

    /**
     * This fragment is passed as the listener, so the dialog reports back through commentsAdded.
     */
    private void addAttributeComment(MoveOutRoomTypeAttributes attribute) {
        AddCommentFragment commentFragment = new AddCommentFragment();
        commentFragment.setEssentials(attribute.attributeId, attribute.comments, this);
        if (getFragmentManager() != null) {
            commentFragment.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Maps a stored state to a triple: icon drawable, text string, state value. Any state outside
     * the four ratings gives an empty list.
     */
    private List<Integer> getCheckedIdforState(int state) {
        List<Integer> drawable = new ArrayList<>();
        switch (state) {
            case MoveOutAttributeState.NEED_REPLACEMENT:
                drawable.add(R.drawable.need_replacement_drawable_btn);//icon
                drawable.add(R.string.need_replacement);//text resource
                drawable.add(MoveOutAttributeState.NEED_REPLACEMENT);//state value
                break;
            case MoveOutAttributeState.NEED_REPAIR:
                drawable.add(R.drawable.need_repair_drawable_btn);//icon
                drawable.add(R.string.need_repair);//text resource
                drawable.add(MoveOutAttributeState.NEED_REPAIR);//state value
                break;
            case MoveOutAttributeState.NEED_CLEANING:
                drawable.add(R.drawable.need_cleaning_drawable_btn);//icon
                drawable.add(R.string.need_cleaning);//text resource
                drawable.add(MoveOutAttributeState.NEED_CLEANING);//state value
                break;
            case MoveOutAttributeState.GOOD:
                drawable.add(R.drawable.good_drawable_btn);//icon
                drawable.add(R.string.good);//text resource
                drawable.add(MoveOutAttributeState.GOOD);//state value
                break;
            default:
                break;
        }
        return drawable;
    }

    /**
     * Gives the same triple keyed by radio button id; NO_ID gives zeros for the resources and -1
     * for the state, and an unknown id gives an empty list.
     */
    private List<Integer> getResourcesInfo(int checkedId) {
        List<Integer> drawable = new ArrayList<>();

        switch (checkedId) {
            case R.id.move_out_area_detail_item_replacement:
                drawable.add(R.drawable.need_replacement_drawable_btn);//icon
                drawable.add(R.string.need_replacement);//text resource
                drawable.add(MoveOutAttributeState.NEED_REPLACEMENT);//state value
                break;
            case R.id.move_out_area_detail_item_good:
                drawable.add(R.drawable.good_drawable_btn);//icon
                drawable.add(R.string.good);//text resource
                drawable.add(MoveOutAttributeState.GOOD);//state value
                break;
            case R.id.move_out_area_detail_item_need_cleaning:
                drawable.add(R.drawable.need_cleaning_drawable_btn);//icon
                drawable.add(R.string.need_cleaning);//text resource
                drawable.add(MoveOutAttributeState.NEED_CLEANING);//state value
                break;
            case R.id.move_out_area_detail_item_need_repair:
                drawable.add(R.drawable.need_repair_drawable_btn);//icon
                drawable.add(R.string.need_repair);//text resource
                drawable.add(MoveOutAttributeState.NEED_REPAIR);//state value
                break;
            case RadioGroup.NO_ID:
                drawable.add(0);//icon
                drawable.add(0);//text resource
                drawable.add(-1);//state value
                break;
            default:
                break;
        }
        return drawable;
    }

    /**
     * Any id outside the four rating buttons, NO_ID included, maps to -1; the only caller has
     * already ruled out NO_ID.
     */
    private int getCheckedValue(int checkedId) {
        switch (checkedId) {

            case R.id.move_out_area_detail_item_replacement:
                return MoveOutAttributeState.NEED_REPLACEMENT;
            case R.id.move_out_area_detail_item_good:
                return MoveOutAttributeState.GOOD;
            case R.id.move_out_area_detail_item_need_cleaning:
                return MoveOutAttributeState.NEED_CLEANING;
            case R.id.move_out_area_detail_item_need_repair:
                return MoveOutAttributeState.NEED_REPAIR;
            default:
                return -1;
        }
    }

    /**
     * Matches ids exactly and case-sensitively, unlike the area matching in setAreaAttributes.
     * Each matching attribute queues its own save.
     */
    private void saveCost(String attributeId, Double cost) {
        for (MoveOutRoomTypeAttributes attr :
                currentArea.attributes) {
            if (attr.attributeId.equals(attributeId)) {
                attr.cost = cost;
                changeCurrentMoveoutState();
            }
        }

    }

    /**
     * A null path clears the stored voice comment.
     */
    void saveVoicePath(String roomTypeAttributeId, String path) {
        for (MoveOutRoomTypeAttributes attr :
                currentArea.attributes) {
            if (attr.attributeId.equals(roomTypeAttributeId)) {
                attr.voiceCommetPath = path;
                changeCurrentMoveoutState();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK stores the path from the "VOICE_PATH" extra and result code 299 clears it; any
        // other result leaves the attribute unchanged.
        if (requestCode == CAPTURE_AUDIO_MOVEOUT) {
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("VOICE_PATH");
                saveVoicePath(selectedAttribute.attributeId, path);
            } else if (resultCode == 299) {
                saveVoicePath(selectedAttribute.attributeId, null);
            }
        } else if (requestCode == MEDIA_UPDATE) {
            // The rebuild after the media screen happens at once, not after the one-second delay
            // used by loadContent.
            attributeHolder.removeAllViews();
            setAreaAttributes();
        } else if (requestCode == CAPTURE_WORKORDER) {
            // Workorder
            if (resultCode == Activity.RESULT_OK) {
                // The work order is copied from the application's shared slot and the slot is then
                // emptied; a cancelled result leaves the attribute as it was. The row icon is
                // refreshed by the rebuild that onResume schedules.
                selectedAttribute.workOrderData = application.getMoWorkOrder();
                changeCurrentMoveoutState();
                application.setMoWorkOrder(null);
            } else if (resultCode == DELETE_CAPTURE_WORKORDER) {
                selectedAttribute.workOrderData = null;
                changeCurrentMoveoutState();
                application.setMoWorkOrder(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void commentsAdded(String attributeId, String comments) {
        // The comment is stored through the application object by attribute id, and the scroll
        // offset is saved before the delayed rebuild so the list comes back to the same place.
        application.saveComment(attributeId, comments);
        if (currentArea != null) {
            String id = currentArea.roomTypeId;
            application.setScrollHeight(id,
                    attributeScrollView.getScrollY());
        }

        loadContent();
        setSavedScrollState();
        updateMoveOut();
    }

    /**
     * Queues a save like changeCurrentMoveoutState but does not move an OPEN move-out to PENDING.
     */
    private void updateMoveOut() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 1;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Each message, whatever its contents, runs the completion check, puts the move-out back into
     * the application, saves it and then posts updateUI to the main thread.
     */
    private final class ServiceHandler extends Handler {

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            checkForAreaCompletion();
            application.setCurrentMoveOut(currentMoveout);
            application.saveCurrentMoveout();
            mainHandler.post(updateUI);
        }
    }

    /**
     * Runs on the main thread and refreshes the inspection list in R.id.container so that
     * completion flags show; any exception, such as a different fragment type sitting in the
     * container, is caught and logged.
     */
    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            try {
                if (getFragmentManager() != null) {
                    MoveOutInspectionFragment inspectionFragment = (MoveOutInspectionFragment) getFragmentManager().findFragmentById(R.id.container);
                    if (inspectionFragment != null) {
                        inspectionFragment.refreshList();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute() :: " + e.getMessage());
            }
        }
    };

}
