/*
 * Read-only dialog for one room attribute's recorded result. State 1 shows "good" and hides the
 * comments and media views; state 2 shows "report problem", the comment text in a disabled field
 * and a media button that opens MoveOutMediaActivity in preview and move-in mode. Any other state
 * matches neither branch, so the layout's defaults stay and the media view gets no click listener.
 */
package com.sellador.android.fragments.movein;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.sellador.android.R;
import com.sellador.android.activities.MoveOutMediaActivity;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;

/**
 * Dialog showing the recorded result of one room attribute. setRoomAttribute must be called before
 * the dialog is shown; it keeps the attribute in the arguments too, where a dialog the system
 * recreates finds it.
 */
public class MoveInDetailstFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set directly by setRoomAttribute; after the system recreates the dialog it is null until
     * onCreateView restores it from the arguments.
     */
    private MoveInRoomTypeAttributes selectedAttribute;

    public static MoveInDetailstFragment newInstance() {
        return new MoveInDetailstFragment();
    }

    public void setRoomAttribute(MoveInRoomTypeAttributes roomAttribute) {
        selectedAttribute = roomAttribute;
        Bundle args = new Bundle();
        // After a Gson round trip the restored attribute is a new object holding only the fields
        // Gson serialises.
        args.putString("roomAttribute", new Gson().toJson(roomAttribute));
        setArguments(args);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This is done in onCreateView because it runs before the dialog gets its content, and
        // requestFeature is refused once content is set.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        // Without setRoomAttribute there are no arguments, so this restore has nothing to read.
        if (selectedAttribute == null) {
            selectedAttribute = new Gson().fromJson(getArguments().getString("roomAttribute"), MoveInRoomTypeAttributes.class);
        }
        View view = inflater.inflate(R.layout.movein_details_layout, container, false);
        TextView tennantStatus = view.findViewById(R.id.movein_state);
        TextView tennantComments = view.findViewById(R.id.tennant_comments);
        if (selectedAttribute.state == 1) {
            tennantStatus.setText(getString(R.string.good));
            tennantStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_good_active, 0, 0, 0);
            view.findViewById(R.id.comments_container).setVisibility(View.GONE);
            view.findViewById(R.id.movein_media).setVisibility(View.GONE);
        } else if (selectedAttribute.state == 2) {
            tennantStatus.setText(getString(R.string.report_problem));
            tennantStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_active, 0, 0, 0);
            // The comment field is disabled so the recorded text can be read but not edited.
            tennantComments.setEnabled(false);
            tennantComments.setText(selectedAttribute.comments);
            view.findViewById(R.id.movein_media).setVisibility(View.VISIBLE);
            view.findViewById(R.id.movein_media).setOnClickListener(this);
        }
        view.findViewById(R.id.movein_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.movein_cancel) {
            dismiss();
        } else if (v.getId() == R.id.movein_media) {
            showMoveinMedia();
        }
    }

    private void showMoveinMedia() {
        Intent intent = new Intent(getActivity(), MoveOutMediaActivity.class);
        // The media screen is shared with move-out, which is why the extras use move-out key
        // names; the two flags make it open read-only and for move-in data.
        intent.putExtra("moveOutAreaUnitId", selectedAttribute.roomTypeId);
        intent.putExtra("moveOutAreaUnitAttributeId", selectedAttribute.attributeId);
        intent.putExtra("IS_IN_PREVIEW_MODE", true);
        intent.putExtra("IS_MOVEIN_MODE", true);
        requireActivity().startActivity(intent);
    }
}
