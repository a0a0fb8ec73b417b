/*
 * Lists move-outs and, for the completed list, runs their transmission to the server. getView
 * fills each row from a MoveOut, marking old ones in red, and wires a transmit button whose tag
 * carries the row's MoveOut. A click checks that every room type is done and that the profile has
 * a usable user id. When the device is online, the move-out is submitted through the API with a
 * blocking progress dialog. When it is offline, it is saved as pending and a background submit is
 * scheduled. After a successful submit the move-out is saved as transmitted, and the transmit
 * service is started unless it is already running.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.sellador.android.R;
import com.sellador.android.api.APIUtils;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutInfo;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.Profile;
import com.sellador.android.service.MoveOutTransmitService;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveOutListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<MoveOut> items;
    private LayoutInflater inflater;
    private AlertDialog pd;
    /**
     * One of the MoveOutType values; chooses which parts of each row are shown.
     */
    private int type;
    /**
     * The move-out of the most recent transmitData call; the response callback reads this field,
     * not its own argument.
     */
    private MoveOut moveout;
    private Profile profile;

    public MoveOutListAdapter(Context context, List<MoveOut> moveOutList, Profile profile, int type) {
        this.profile = profile;
        this.mContext = context;
        this.items = moveOutList;
        this.type = type;
        if (context != null) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MoveOut getItem(int position) {
        // Returns null for a position past the last index instead of throwing.
        return ((items.size() - 1) < position) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.move_out_adapter_item, parent, false);
        }
        final MoveOut moveOut = getItem(position);
        final TextView unitNo = (TextView) view.findViewById(R.id.move_out_item_unit_no);
        final TextView moveOutDate = (TextView) view.findViewById(R.id.move_out_item_moveout_date);
        TextView tenantName = (TextView) view.findViewById(R.id.move_out_item_tennent_name);
        unitNo.setText(String.format("%s / %s", moveOut.unitNumber, moveOut.unitType));
        moveOutDate.setText(Utils.getDateFromTicks(moveOut.moveOutDate));
        tenantName.setText(moveOut.tenantName);
        // Rows in the history list keep the layout's colour; the other lists colour the unit
        // number by age.
        if (type != MoveOutType.HISTORY) {
            long currentMillis = System.currentTimeMillis();
            final long moveOutMillis = Utils.getMillisFromTicks(moveOut.moveOutDate);
            final long diff = currentMillis - moveOutMillis;
            // Highlight move-outs older than three days
            if (diff > 1000 * 60 * 60 * 24 * 3) {
                unitNo.setTextColor(Color.RED);
            } else {
                // The colour is set again in this branch because rows are recycled, and a red row
                // reused for a recent move-out would otherwise stay red.
                unitNo.setTextColor(ContextCompat.getColor(mContext, R.color.moveout_title_color));
            }
        }

        if (type == MoveOutType.COMPLETED || type == MoveOutType.HISTORY) {
            view.findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);
            if(type == MoveOutType.COMPLETED){
                final TextView transmitHistory = (TextView) view.findViewById(R.id.transmit_moveout);
                transmitHistory.setVisibility(View.VISIBLE);
                transmitHistory.setOnClickListener(this);
                if(moveOut.isReadyToTransmit){
                    // A move-out saved as ready to transmit shows the in-progress text, which the
                    // offline path in transmitMoveout sets up.
                    transmitHistory.setText(R.string.transmitting);
                    transmitHistory.setEnabled(true);
                }else {
                    transmitHistory.setEnabled(false);
                    transmitHistory.setText(R.string.transmit);
                }
                transmitHistory.setTag(moveOut);
                // The button is enabled only when the profile may process move-outs and the
                // move-out has not yet been transmitted. This call runs last, so it decides the
                // final enabled state over the two set above.
                boolean isAllowed = profile != null && profile.profilePermissions.moveOutPermissions.process ? true : false;
                transmitHistory.setEnabled((isAllowed && !moveOut.isDataTransmited));
            }else if(type == MoveOutType.HISTORY){
                final TextView moveOutTransmitDate = (TextView) view.findViewById(R.id.move_out_transmit_date);
                moveOutTransmitDate.setText(Utils.getDateFromMilis(moveOut.transmittedDate));
                view.findViewById(R.id.transmit_container).setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        Log.i("Transmit", v.getId() + " " + R.id.transmit_moveout);
        if (v.getId() == R.id.transmit_moveout) {
            MoveOut moveOut = (MoveOut) v.getTag();
            // Every room type must have its state set before any submit is attempted.
            if (isCurrentMoveOutReadyToComplete(moveOut)) {
                transmitMoveout(moveOut);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.in_complete_move_out), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isCurrentMoveOutReadyToComplete(MoveOut moveOut) {
        boolean isReadyToComplete = true;
        // Stops at the first room type whose state is false; an empty room type list counts as
        // ready.
        for (MoveOutRoomType moveOutRoomType : moveOut.roomTypes) {
            if (moveOutRoomType.state) {
                continue;
            } else {
                isReadyToComplete = false;
                break;
            }
        }
        return isReadyToComplete;
    }

    private void refresh() {
        notifyDataSetChanged();
    }

    private void transmitMoveout(MoveOut moveOut) {
        // A user id that is empty or equal to "0" is refused, and nothing is saved or sent.
        if(!TextUtils.isEmpty(profile.userId) && !profile.userId.equalsIgnoreCase("0")) {
            if (NetworkConnection.isConnectedToNetwork(mContext)) {
                Toast.makeText(mContext, mContext.getString(R.string.move_out_transmit), Toast.LENGTH_SHORT).show();
                transmitData(moveOut);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.move_out_transmit_on_network_connection), Toast.LENGTH_SHORT).show();
                // Offline path: the move-out is stored as pending, with isReadyToTransmit true and
                // isDataTransmited false, and a background submit is scheduled to send it later.
                // The refresh redraws the row with the transmitting text.
                MoveoutController moveoutController = new MoveoutController(mContext);
                moveOut.isDataTransmited = false;
                moveOut.isReadyToTransmit = true;
                moveOut.lastUpdatedBy = profile.userId;
                moveoutController.saveMoveOut(moveOut);
                Utils.scheduleBackgroundSubmit(mContext, mContext.getString(R.string.schedule_job));
                refresh();
            }
        }else {
            Toast.makeText(mContext, mContext.getString(R.string.unknown_profile_id), Toast.LENGTH_SHORT).show();
        }
    }

    private void transmitData(MoveOut moveOut) {
        pd = getProgressDialog(mContext.getString(R.string.loading));
        pd.setCancelable(false);
        // Stored in a field for the callback, so a second transmit that starts before the first
        // response arrives makes both callbacks update the second move-out.
        this.moveout = moveOut;
        moveOut.lastUpdatedBy = profile.userId;
        final MoveOutInfo moveOutInfo = new MoveOutInfo();
        moveOutInfo.moveOutInfo = moveout;
        APIUtils.getAPIService().submitCompletedMoveout(Utils.getTokenString(mContext), "application/json", "utf-8", moveOutInfo).enqueue(new Callback<MoveOut>() {
            @Override
            public void onResponse(Call<MoveOut> call, Response<MoveOut> response) {
                // The dialog is dismissed on every outcome before anything else runs.
                cancelProgress();
                // A success code with an empty body is treated as an error, and the local record
                // is left as it was.
                if(response.isSuccessful() && response.body() != null) {
                    MoveoutController moveoutController = new MoveoutController(mContext);
                    moveout.isReadyToTransmit = true;
                    moveout.isDataTransmited = true;
                    moveoutController.saveMoveOut(moveout);
                    refresh();
                    // Uploading the media is left to an instance of the service that is already
                    // running when there is one.
                    if(!MoveOutTransmitService.isServiceRunning(mContext)) syncAWS(moveout);
                }else {
                    shortToast(mContext.getString(R.string.unknown_error));
                }
            }

            @Override
            public void onFailure(Call<MoveOut> call, Throwable t) {
                cancelProgress();
                shortToast(mContext.getString(R.string.unknown_error));
            }
        });
    }

    private void shortToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    private void cancelProgress() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    private void syncAWS(MoveOut moveOut) {
        final Intent intent = new Intent(mContext, MoveOutTransmitService.class);
        intent.putExtra("moveOutId", moveOut.moveOutId);
        // From Android O onward a service started from the background has to be started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else mContext.startService(intent);
    }

    private AlertDialog getProgressDialog(String message) {
        final LayoutInflater service = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Stays null when no inflater service is available. Otherwise the dialog is shown right
        // away and cannot be cancelled by the user.
        AlertDialog alertDialog = null;
        if (service != null) {
            final View view = service.inflate(R.layout.fragment_progress, null);
            builder.setCancelable(false);
            final TextView textView = (TextView) view.findViewById(R.id.progress_text);
            textView.setText(message);
            builder.setView(view);
            alertDialog = builder.create();
            alertDialog.show();
        }
        return alertDialog;
    }
}
