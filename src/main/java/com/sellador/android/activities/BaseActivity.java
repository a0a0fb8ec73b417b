package com.sellador.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sellador.android.R;
import com.sellador.android.utils.PrefManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Common base of the app's screens: fragment navigation, the session's expiry and re-login,
 * toasts and runtime permissions.
 */
public class BaseActivity extends AppCompatActivity {

    protected void navigateFragment(Fragment fragment, String tag, Bundle extras, boolean addtoBackStack) {
        if (extras != null) {
            fragment.setArguments(extras);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, tag);
        if (addtoBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    /**
     * The login's ".expires" (RFC 1123) against now; a missing or unreadable expiry counts as
     * expired.
     */
    public boolean hasTokenExpired() {
        String expires = PrefManager.getString(this, "EXPIRES", null);
        if (expires == null) {
            return true;
        }
        try {
            Date expiry = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(expires);
            return !expiry.after(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Tells the user the session is over; OK clears it and opens the login screen.
     */
    public void showReLoginDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    PrefManager.saveBool(this, "IS_LOGGED_IN", false);
                    PrefManager.saveString(this, "TOKEN", "");
                    PrefManager.saveString(this, "EXPIRES", null);
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .show();
    }

    public void shortToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void shortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void longToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    public void longToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public void requestPermissionAccess(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }
}
