/*
 * Stand-in for betterpickers' NumberPickerDialogFragment: the served betterpickers 3.1.0 is built on
 * the old support library, and the app uses androidx. A dialog with a number field (decimals allowed,
 * negatives only when the plus/minus key is visible), the label and a "Set" button that is enabled
 * once the field holds a number; Set hands the number to every handler and dismisses the dialog.
 */
package com.codetroopers.betterpickers.numberpicker;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The builder's show creates this fragment through newInstance, which packs the style, plus/minus
 * visibility and label into the arguments, and hands over its handler list before the dialog is
 * shown; onCreate applies the style and onCreateView builds the view in code, parsing the field's
 * text on every edit to enable Set and again when Set is clicked.
 */
public class NumberPickerDialogFragment extends DialogFragment {

    private static final String STYLE_RES_ID = "styleResId";
    private static final String PLUS_MINUS_VISIBILITY = "plusMinusVisibility";
    private static final String LABEL_TEXT = "labelText";

    private List<NumberPickerDialogHandlerV2> handlers = new ArrayList<>();
    private EditText numberView;

    public interface NumberPickerDialogHandlerV2 {
        void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber);
    }

    static NumberPickerDialogFragment newInstance(int styleResId, int plusMinusVisibility, String labelText) {
        Bundle args = new Bundle();
        args.putInt(STYLE_RES_ID, styleResId);
        args.putInt(PLUS_MINUS_VISIBILITY, plusMinusVisibility);
        args.putString(LABEL_TEXT, labelText);
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    void setNumberPickerDialogHandlersV2(List<NumberPickerDialogHandlerV2> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, requireArguments().getInt(STYLE_RES_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        // The number is typed into a plain text field with the system keyboard, unlike the
        // library, which draws its own digit keypad.
        numberView = new EditText(context);
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        if (isSigned()) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        numberView.setInputType(inputType);
        TextView labelView = new TextView(context);
        labelView.setText(requireArguments().getString(LABEL_TEXT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(numberView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(labelView);

        final Button setButton = new Button(context);
        setButton.setText("Set");
        setButton.setEnabled(false);
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setButton.setEnabled(enteredNumber() != null);
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigDecimal number = enteredNumber();
                if (number == null) {
                    return;
                }
                for (NumberPickerDialogHandlerV2 handler : handlers) {
                    handler.onDialogNumberSet(-1, number.toBigInteger(),
                            number.remainder(BigDecimal.ONE).abs().doubleValue(), number.signum() < 0, number);
                }
                dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(row);
        layout.addView(setButton);
        return layout;
    }

    private boolean isSigned() {
        return requireArguments().getInt(PLUS_MINUS_VISIBILITY) == View.VISIBLE;
    }

    private BigDecimal enteredNumber() {
        try {
            BigDecimal number = new BigDecimal(numberView.getText().toString().trim());
            return number.signum() < 0 && !isSigned() ? null : number;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
