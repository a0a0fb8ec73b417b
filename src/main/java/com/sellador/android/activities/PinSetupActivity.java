package com.sellador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.model.Profile;

/**
 * PIN screen. "CREATE_PIN_ACTION" 1 (after login or at launch while logged in): a profile
 * without a PIN sets one and confirms it, one with a PIN is asked for it; both go on to
 * MainActivity. 2 (from Settings): the PIN is changed and the screen closes.
 */
public class PinSetupActivity extends BaseActivity implements View.OnClickListener {

    static final int CREATE_OR_VALIDATE_PIN = 1;
    private static final int CHANGE_PIN = 2;
    private static final int PIN_LENGTH = 4;

    private EditText pinText, confirmPinText;
    private int action;
    private boolean isNewPin;
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_setup_layout);

        action = getIntent().getIntExtra("CREATE_PIN_ACTION", CREATE_OR_VALIDATE_PIN);
        profile = ((YottaApplication) getApplication()).getProfile();
        // A profile that has never set a PIN creates one; from Settings a new one always replaces it.
        isNewPin = action == CHANGE_PIN || profile.isFirstTime || TextUtils.isEmpty(profile.pin);

        TextView title = findViewById(R.id.pin_setup_title);
        pinText = findViewById(R.id.pin_setup_pin);
        confirmPinText = findViewById(R.id.pin_setup_confirm_pin);
        Button button = findViewById(R.id.pin_setup_button);
        button.setOnClickListener(this);

        if (action == CHANGE_PIN) {
            title.setText(R.string.pin_change_title);
            button.setText(R.string.save);
        } else if (isNewPin) {
            title.setText(R.string.pin_setup_title);
            button.setText(R.string.save);
        } else {
            title.setText(R.string.pin_enter_title);
            confirmPinText.setVisibility(View.GONE);
            button.setText(R.string.ok);
        }
    }

    @Override
    public void onClick(View view) {
        String pin = pinText.getText().toString();
        if (pin.length() != PIN_LENGTH) {
            shortToast(R.string.pin_invalid);
            return;
        }
        if (isNewPin) {
            if (!pin.equals(confirmPinText.getText().toString())) {
                confirmPinText.setText("");
                shortToast(R.string.pin_mismatch);
                return;
            }
            savePin(pin);
        } else if (pin.equals(profile.pin)) {
            openMain();
        } else {
            pinText.setText("");
            shortToast(R.string.pin_wrong);
        }
    }

    private void savePin(String pin) {
        profile.pin = pin;
        profile.isFirstTime = false;
        new ProfileController(this).updateProfile(profile);
        ((YottaApplication) getApplication()).setProfile(profile);
        if (action == CHANGE_PIN) {
            shortToast(R.string.pin_changed);
            finish();
        } else {
            openMain();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
