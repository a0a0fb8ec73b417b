/*
 * Flattens a move-out into a read-only preview for a PinnedSectionListView: each room type becomes
 * a pinned header row followed by one detail row per attribute. Detail rows show the attribute
 * name, its rating and cost once rated, and three icon buttons for media, comments and work order,
 * each enabled only when that data exists. The adapter handles clicks on those buttons itself,
 * using the tag set on each button: the list position for media, the attribute for comments and
 * work orders. Media and work-order clicks start activities, and the work order is handed over
 * through the application object before its activity starts.
 */
package com.sellador.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.MoveOutMediaActivity;
import com.sellador.android.activities.MoveOutWorkOrderActivity;
import com.sellador.android.enums.MoveOutAttributeState;
import com.sellador.android.fragments.ViewCommentsFragment;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreviewAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter, View.OnClickListener {

    /**
     * Filled once in the constructor and never rebuilt, so later changes to the move-out's rooms
     * are not reflected.
     */
    private final List<PreviewHolder> list;
    private MoveOut currentMoveout;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Kept as an Activity because onClick needs its fragment manager and application object.
     */
    private Activity mActivity;

    public PreviewAdapter(Activity activity, MoveOut currentMoveout) {
        mActivity = activity;
        mContext = activity;
        this.currentMoveout = currentMoveout;
        if (activity != null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        list = new ArrayList<PreviewHolder>();
        populatePreviewMo();
    }

    private void populatePreviewMo() {
        // A null move-out leaves the list empty.
        if (currentMoveout == null) {
            return;
        }
        // position runs over headers and items alike, while section and sectionPostion both count
        // areas. With area A holding two attributes and area B one, list positions are A header 0,
        // items 1 and 2, B header 3, item 4, and sectionPosition is 0, 0, 0, 1, 1.
        int section = 0, position = 0, sectionPostion = 0;
        for (MoveOutRoomType area : currentMoveout.roomTypes) {
            PreviewHolder holder = new PreviewHolder(
                    PreviewHolder.SECTION, area);
            holder.sectionPosition = sectionPostion;
            sectionPostion++;
            holder.listPosition = position;
            position++;
            list.add(holder);
            for (MoveOutRoomTypeAttributes attribute : area.attributes) {
                holder = new PreviewHolder(PreviewHolder.ITEM,
                        attribute);
                // Item rows also keep their area, because the media click needs the room type id.
                holder.setArea(area);
                holder.sectionPosition = section;
                holder.listPosition = position;
                list.add(holder);
                position++;
            }
            section++;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return list.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public PreviewHolder getItem(int position) {
        return list.get(position);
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
     * @see android.widget.Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // The view type values ITEM 0 and SECTION 1 stay within 0 to count minus 1, as the Adapter
        // contract requires.
        return 2;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // The holder's type constant is returned directly as the Android view type.
        return getItem(position).type;
    }

    /**
     * The list pins a row when this returns true for its view type, so only area headers stay at
     * the top while their attribute rows scroll.
     */
    @Override
    public boolean isItemViewTypePinned(int type) {
        // Only area headers pin.
        return type == PreviewHolder.SECTION;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each row is inflated fresh, so no state from a previous row
        // carries over.
        View rowView = null;
        PreviewHolder holder = getItem(position);

        if (holder.type == PreviewHolder.ITEM) {
            rowView = inflater.inflate(
                    R.layout.preview_detail_item, parent, false);
            setDetailView(rowView, holder, position);
        } else if (holder.type == PreviewHolder.SECTION) {
            rowView = inflater.inflate(
                    R.layout.preview_area_item, parent, false);
            TextView areaTitle = (TextView) rowView
                    .findViewById(R.id.preview_area_name_txt);

            areaTitle.setText(holder.area.description);
        }

        return rowView;
    }

    /**
     * A SECTION holder carries only an area; an ITEM holder carries an attribute and gets its area
     * through setArea.
     */
    static class PreviewHolder {

        static final int ITEM = 0;
        static final int SECTION = 1;

        public final int type;
        int sectionPosition;
        int listPosition;
        private MoveOutRoomType area;
        private MoveOutRoomTypeAttributes attribute;

        PreviewHolder(int type, MoveOutRoomType area) {
            this.type = type;
            this.area = area;
        }

        PreviewHolder(int type, MoveOutRoomTypeAttributes attribute) {
            this.type = type;
            this.attribute = attribute;
        }

        public MoveOutRoomType getArea() {
            return area;
        }

        public void setArea(MoveOutRoomType area) {
            this.area = area;
        }

        public MoveOutRoomTypeAttributes getAttribute() {
            return attribute;
        }

    }

    private void setDetailView(View rowView, PreviewHolder holder,
                               int position) {

        MoveOutRoomTypeAttributes attribute = holder.getAttribute();
        TextView attributeName = (TextView) rowView
                .findViewById(R.id.move_out_attribute_name);
        attributeName.setText(attribute.description);

        // setImages receives the position rather than the attribute, because its click must look
        // up both the area and the attribute.
        setStateandCost(rowView, attribute);
        setComments(rowView, attribute);
        setWorkOrder(rowView, attribute);
        setImages(rowView, position);
    }

    private void setWorkOrder(View rowView, MoveOutRoomTypeAttributes attribute) {
        ImageView addWorkOrder = (ImageView) rowView
                .findViewById(R.id.move_out_area_detail_workorder);
        // When there is no work order the button is disabled and given the ic_wo_active
        // background; otherwise the layout's own background stays.
        boolean isEnable = (attribute.workOrderData != null) ? true : false;
        addWorkOrder.setEnabled(isEnable);
        if (!isEnable) {
            addWorkOrder.setBackgroundResource(R.drawable.ic_wo_active);
        }

        // Disabled views do not deliver clicks, so onClick only receives buttons whose data
        // exists.
        addWorkOrder.setOnClickListener(this);
        // onClick reads this tag back as the attribute.
        addWorkOrder.setTag(attribute);

    }

    private void setImages(View rowView, int position) {
        MoveOutRoomTypeAttributes attribute = getItem(position).getAttribute();
        ImageView addImages = (ImageView) rowView
                .findViewById(R.id.move_out_area_detail_add_image);
        // Enabled when there is at least one image attachment or a voice or video comment path.
        boolean isEnable = (attribute.imageAttachments != null && attribute.imageAttachments
                .size() > 0)
                || !TextUtils.isEmpty(attribute.voiceCommetPath)
                || !TextUtils.isEmpty(attribute.videoCommentPath) ? true
                : false;
        addImages.setEnabled(isEnable);
        if (!isEnable) {
            addImages.setBackgroundResource(R.drawable.ic_gallery_active);
        }

        addImages.setOnClickListener(this);
        // The tag is the list position, which onClick casts back to an Integer.
        addImages.setTag(position);
    }

    private void setComments(View rowView, MoveOutRoomTypeAttributes attribute) {
        ImageView addComment = (ImageView) rowView
                .findViewById(R.id.move_out_area_detail_add_comment);
        // Enabled only for non-empty comment text.
        boolean isEnable = (!TextUtils.isEmpty(attribute.comments)) ? true
                : false;
        addComment.setEnabled(isEnable);
        if (!isEnable) {
            addComment.setBackgroundResource(R.drawable.ic_comments_active);
        }
        addComment.setOnClickListener(this);
        addComment.setTag(attribute);

    }

    private void setStateandCost(View rowView, MoveOutRoomTypeAttributes attribute) {
        RadioGroup ratingGroup = (RadioGroup) rowView
                .findViewById(R.id.move_out_area_detail_item_ratting);
        // The preview never lets the rating be changed.
        ratingGroup.setEnabled(false);

        // Only a state above zero shows the result and cost; rows with a state of zero or less
        // keep the layout's own rating group and cost views unchanged.
        if (attribute.state > 0) {
            ratingGroup.setVisibility(View.GONE);

            RadioButton radioBtn = (RadioButton) rowView
                    .findViewById(R.id.move_out_area_detail_item_result);
            // A positive state must be one of the four handled values; otherwise the list is empty
            // and get(1) throws IndexOutOfBoundsException.
            List<Integer> selectedOptionResources = getCheckedIdforState(attribute.state);
            radioBtn.setChecked(true);
            radioBtn.setVisibility(View.VISIBLE);
            radioBtn.setText(selectedOptionResources.get(1));
            radioBtn.setButtonDrawable(selectedOptionResources.get(0));
            radioBtn.setEnabled(false);

            TextView costLbl = (TextView) rowView
                    .findViewById(R.id.move_out_area_attribute_cost);
            // Locale.ENGLISH keeps a dot as the decimal separator: a cost of 12.5 is shown as the
            // dollar symbol followed by 12.50.
            costLbl.setText(String.format(Locale.ENGLISH, "%s %.2f",
                    mContext.getString(R.string.dollor_symbol), attribute.cost));
            costLbl.setVisibility(View.VISIBLE);
        }
    }

    // Returns the drawable, the label and the state for the given rating state.
    private List<Integer> getCheckedIdforState(int state) {
        // Index 0 holds the drawable, index 1 the label string resource and index 2 the state
        // itself; setStateandCost reads only the first two.
        List<Integer> result = new ArrayList<Integer>();
        switch (state) {
            case MoveOutAttributeState.GOOD:
                result.add(R.drawable.good_drawable_btn);
                result.add(R.string.good);
                result.add(state);
                break;
            case MoveOutAttributeState.NEED_CLEANING:
                result.add(R.drawable.need_cleaning_drawable_btn);
                result.add(R.string.need_cleaning);
                result.add(state);
                break;
            case MoveOutAttributeState.NEED_REPAIR:
                result.add(R.drawable.need_repair_drawable_btn);
                result.add(R.string.need_repair);
                result.add(state);
                break;
            case MoveOutAttributeState.NEED_REPLACEMENT:
                result.add(R.drawable.need_replacement_drawable_btn);
                result.add(R.string.need_replacement);
                result.add(state);
                break;
        }
        return result;
    }



    @Override
    public void onClick(View v) {
        Intent intent;
        // Only the three detail buttons register this listener, so their ids are the only cases.
        switch (v.getId()) {
            case R.id.move_out_area_detail_add_image:
                // The tag holds the list position set in setImages, which gives both the attribute
                // and its area.
                int position = (Integer) v.getTag();
                MoveOutRoomTypeAttributes imagesAttribute = getItem(position).getAttribute();
                MoveOutRoomType imagesArea = getItem(position).getArea();
                Log.d("Preview", "Images");
                intent = new Intent(mContext, MoveOutMediaActivity.class);
                intent.putExtra("moveOutAreaUnitId", imagesArea.roomTypeId);
                intent.putExtra("moveOutAreaUnitAttributeId",
                        imagesAttribute.attributeId);
                // The flag tells MoveOutMediaActivity it was opened from the preview.
                intent.putExtra("IS_IN_PREVIEW_MODE", true);
                mContext.startActivity(intent);
                break;

            case R.id.move_out_area_detail_add_comment:
                MoveOutRoomTypeAttributes commentsAttribute = (MoveOutRoomTypeAttributes) v.getTag();
                // The comment text is shown in a dialog through the activity's framework fragment
                // manager.
                ViewCommentsFragment.newInstance(commentsAttribute.comments)
                        .show(mActivity.getFragmentManager(), "dialog");
                break;

            case R.id.move_out_area_detail_workorder:
                // The work order travels through the application object; the activity receives
                // only the attribute id and an IS_EDIT_MODE flag of false through extras.
                MoveOutRoomTypeAttributes workOrderAttribute = (MoveOutRoomTypeAttributes) v.getTag();
                ((YottaApplication) mActivity.getApplicationContext())
                        .setMoWorkOrder(workOrderAttribute.workOrderData);
                intent = new Intent(mActivity,
                        MoveOutWorkOrderActivity.class);
                intent.putExtra("moveOutAreaUnitAttributeId",
                        workOrderAttribute.attributeId);
                intent.putExtra("IS_EDIT_MODE", false);
                mActivity.startActivity(intent);
                break;
        }

    }

}
