/*
 * A dialog that shows an application change log as plain text, listing either every history entry
 * or only the first one. setEssentials supplies the data in fields before the view is built.
 * onSaveInstanceState writes that data to the saved state as Gson JSON, and onCreate reads it back
 * when the dialog is recreated, so getUpdateDetails still has data to format.
 */
package com.sellador.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.sellador.android.R;
import com.sellador.android.model.ApplicationUpdate;
import com.sellador.android.model.ChangeHistory;

public class UpdateLogFragment extends DialogFragment {

    private ApplicationUpdate applicationUpdate;
    private boolean showFullLog;

    public static UpdateLogFragment newInstance() {
        return new UpdateLogFragment();
    }

    /**
     * Values are kept in fields, not arguments; call this before the dialog builds its view. A
     * dialog recreated by the system gets them back from its saved state.
     */
    public void setEssentials(ApplicationUpdate applicationUpdate, boolean showFullLog) {
        this.applicationUpdate = applicationUpdate;
        this.showFullLog = showFullLog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only set on recreation; a fresh dialog keeps the values given to setEssentials.
        if (savedInstanceState != null) {
            applicationUpdate = new Gson().fromJson(savedInstanceState.getString("operation"), ApplicationUpdate.class);
            showFullLog = savedInstanceState.getBoolean("showFullLog");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a JSON string so the model can go into the Bundle without being Parcelable.
        outState.putString("operation", new Gson().toJson(applicationUpdate));
        outState.putBoolean("showFullLog", showFullLog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window settings apply only when the fragment is shown as a dialog that has a window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View view = inflater.inflate(R.layout.fragment_changelog, container, false);
        TextView updateDetails = view.findViewById(R.id.update_details);
        updateDetails.setText(getUpdateDetails());
        return view;
    }

    /**
     * With showFullLog, each entry adds "Version: <name>", a newline, its update text and another
     * newline, so two entries give four lines. Otherwise only history.get(0) is used, with no
     * trailing newline, and an empty history throws there.
     */
    private String getUpdateDetails() {
        StringBuilder builder = new StringBuilder();
        if (showFullLog) {
            for (ChangeHistory historyLog : applicationUpdate.change_log.history) {
                builder.append(String.format("Version: %s", historyLog.version_name));
                builder.append("\n");
                builder.append(historyLog.update);
                builder.append("\n");
            }
        } else {
            builder.append(String.format("Version: %s", applicationUpdate.change_log.history.get(0).version_name));
            builder.append("\n");
            builder.append(applicationUpdate.change_log.history.get(0).update);
        }
        return builder.toString();
    }
}
