/*
 * A dialog for viewing and optionally editing the balance-reason notes of one delinquency entry.
 * newInstance packs the notes, account and tenant ids, final balance and edit flag into arguments,
 * and onCreateView shows the notes with a Save button only when editing is enabled. Saving sends
 * an UpdateDeliquencyNotes request; on success it posts UpdateDeliquencyEvent so
 * DeliquencyDetailFragment fetches again, then closes the dialog.
 */
package com.sellador.android.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.sellador.android.R;
import com.sellador.android.api.APIUtils;
import com.sellador.android.events.UpdateDeliquencyEvent;
import com.sellador.android.model.UpdateDeliquencyNotes;
import com.sellador.android.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliquencyNotesFragment extends DialogFragment implements View.OnClickListener {
    /**
     * These argument keys are shared by newInstance and the readers below.
     */
    private static final String DQ_NOTES = "dqnotes";
    private static final String DQ_ACCOUNT_ID = "account_id";
    private static final String DQ_TENNANT_ID = "tennant_id";
    private static final String DQ_FINAL_BALANCE = "final_balance";
    private static final String EDIT_ENABLE = "edit_enable";


    private EditText notes;
    private ProgressDialog pd;

    /**
     * accountId is later sent as accountingPeriodId, and tennantId as tenantUnitId.
     */
    public static DeliquencyNotesFragment newInstance(String notes, String accountId, String tennantId, String finalBalance, boolean editEnable) {
        DeliquencyNotesFragment deliquencyNotesFragment = new DeliquencyNotesFragment();
        Bundle args = new Bundle();
        args.putString(DQ_NOTES, notes);
        args.putString(DQ_TENNANT_ID, tennantId);
        args.putString(DQ_ACCOUNT_ID, accountId);
        args.putString(DQ_FINAL_BALANCE, finalBalance);
        args.putBoolean(EDIT_ENABLE, editEnable);
        deliquencyNotesFragment.setArguments(args);
        return deliquencyNotesFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        // The dialog or its window may be absent, for example when the fragment is embedded, so
        // both are checked before window features are requested.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View v = inflater.inflate(R.layout.deliquency_notes_layout, container, false);
        notes = v.findViewById(R.id.po_notes);
        if (getArguments() != null) {
            notes.setText(getArguments().getString(DQ_NOTES));
        }
        Button close = v.findViewById(R.id.deliq_close);
        close.setOnClickListener(this);
        Button save = v.findViewById(R.id.deliq_save);
        // Read-only mode disables the text box and hides Save without attaching its listener, so
        // in that case onClick only ever sees the close id.
        if (getArguments().getBoolean(EDIT_ENABLE)) {
            save.setVisibility(View.VISIBLE);
            save.setOnClickListener(this);
        } else {
            notes.setEnabled(false);
            save.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onClick(@NonNull View view) {
        if (view.getId() == R.id.deliq_close) {
            // cancel() dismisses the dialog without sending anything, so edits in the text box are
            // not saved.
            getDialog().cancel();
        } else if (view.getId() == R.id.deliq_save) {
            updateCurrentDeliquency();
        }
    }

    private void updateCurrentDeliquency() {
        if (getArguments() != null) {
            UpdateDeliquencyNotes deliquencyNotes = new UpdateDeliquencyNotes();
            deliquencyNotes.accountingPeriodId = getArguments().getString(DQ_ACCOUNT_ID);
            deliquencyNotes.tenantUnitId = getArguments().getString(DQ_TENNANT_ID);
            deliquencyNotes.finalBalance = getArguments().getString(DQ_FINAL_BALANCE);
            deliquencyNotes.balanceReason = notes.getText().toString();
            // The spinner is indeterminate and not cancelable, so the user cannot dismiss it or
            // resend while the request is in flight.
            pd = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, false);
            APIUtils.getAPIService().updateDeliquencyNotes(Utils.getTokenString(requireContext()),
                    "application/json", "utf-8", deliquencyNotes)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // The spinner is removed for every status; a non-success response
                            // leaves the dialog open with the typed notes so Save can be pressed
                            // again.
                            cancelProgress();
                            if (response.isSuccessful()) {
                                // The event is posted before the dialog closes, and
                                // DeliquencyDetailFragment receives it on the main thread and
                                // reloads its grid.
                                EventBus.getDefault().post(new UpdateDeliquencyEvent());
                                if (getDialog() != null) getDialog().cancel();
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            cancelProgress();
                        }
                    });
        }
    }

    private void cancelProgress() {
        // The spinner is dismissed only while the fragment is added and visible; otherwise this
        // call does nothing.
        if (isAdded() && isVisible()) {
            if (pd != null) {
                pd.cancel();
            }
        }
    }
}
