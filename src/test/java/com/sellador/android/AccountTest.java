/*
 * Drives the app's account flows under Robolectric: launch from the splash screen, login against
 * the server from Backend.server(), PIN creation and checking, the home drawer, the settings menu,
 * background essentials sync and an expired session. The helpers chain: logIn yields the PIN
 * screen, enterPin submits a PIN, and home combines both with "1234" to reach MainActivity.
 * Results are read from preferences through PrefManager, from the local store through the
 * controllers, and from server.state(), a JsonObject that tests change only inside blocks
 * synchronized on it.
 */
package com.sellador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.sellador.android.activities.LoginActivity;
import com.sellador.android.activities.MainActivity;
import com.sellador.android.activities.PinSetupActivity;
import com.sellador.android.activities.SplashActivity;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.db.DbStoreHelper;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.fragments.SettingsFragment;
import com.sellador.android.model.Profile;
import com.sellador.android.service.EssentialsSyncService;
import com.sellador.android.utils.PrefManager;

import org.junit.Before;
import stubs.server.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account and home: launch, login, PIN, home drawer, settings and re-login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The application context, used for preferences, strings, system services and shadows.
     */
    private Context app;
    private StandInServer server;

    @Before
    public void setUp() {
        // Taken before each test; tests read and change the server's JSON state through
        // server.state().
        server = Backend.server();
        app = RuntimeEnvironment.getApplication();
    }

    private Activity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper's clock 2100 ms forward so anything the splash posted with a delay
        // up to that long runs before waiting for it to finish.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        Backend.waitFor(splash::isFinishing);
        return Backend.next(splash);
    }

    private LoginActivity typeLogin(String user, String password) {
        // Builds a LoginActivity of its own instead of reaching it through launch, fills both
        // fields and taps login, returning the screen for inspection.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText(user);
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText(password);
        login.findViewById(R.id.login_layout_login_btn).performClick();
        return login;
    }

    private PinSetupActivity logIn() {
        return logIn("manager@example.com", "manager123");
    }

    private PinSetupActivity logIn(String user, String password) {
        // The cast fails the test if the screen that follows login is not the PIN screen.
        return (PinSetupActivity) Backend.next(Backend.logIn(user, password));
    }

    private static Activity enterPin(PinSetupActivity pinScreen, String pin, String confirm) {
        ((EditText) pinScreen.findViewById(R.id.pin_setup_pin)).setText(pin);
        ((EditText) pinScreen.findViewById(R.id.pin_setup_confirm_pin)).setText(confirm);
        pinScreen.findViewById(R.id.pin_setup_button).performClick();
        return pinScreen;
    }

    private MainActivity home() {
        // Logs in as the default user, enters matching PINs and settles the app before the home
        // screen is inspected.
        MainActivity main = (MainActivity) Backend.next(enterPin(logIn(), "1234", "1234"));
        Backend.settle();
        return main;
    }

    /**
     * Reads each drawer entry by position from the list's adapter; every entry is a
     * NavigationDrawerOptions value.
     */
    private static List<NavigationDrawerOptions> drawer(MainActivity main) {
        ListView list = main.findViewById(R.id.navigation_drawer);
        List<NavigationDrawerOptions> options = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            options.add((NavigationDrawerOptions) list.getItemAtPosition(i));
        }
        return options;
    }

    private static Fragment shown(MainActivity main) {
        // The fragment in the container, which is the screen the drawer last opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Recognises the update prompt only by its title text matching app_update_title, and only
     * among platform AlertDialogs.
     */
    private boolean updatePromptShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && app.getString(R.string.app_update_title)
                    .equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first shown AndroidX AlertDialog; updatePromptShown looks only at platform
     * AlertDialogs, so the two helpers tell dialogs apart by class.
     */
    private static androidx.appcompat.app.AlertDialog reLoginDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                return (androidx.appcompat.app.AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * The next started service of the given class, passing over others.
     */
    private Intent startedService(Class<?> type) {
        // Drains the started-service queue and drops intents for other classes, so a later call
        // only sees services started after those consumed; null means none matched.
        Intent intent;
        do {
            intent = shadowOf((Application) app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi NetworkInfo; offline makes getActiveNetworkInfo return
        // null.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void launchWithNobodyLoggedInEndsOnLogin() {
        assertTrue(launch() instanceof LoginActivity);
    }

    @Test
    public void logInStoresSessionAndProfileAndRegistersDevice() {
        // Seeds the device token before login so the token's registration can be checked in the
        // server's state.
        PrefManager.saveString(app, "gcm_token", "device-token-1");
        PinSetupActivity pinScreen = logIn();
        assertEquals("101", PrefManager.getString(app, "USERID", null));
        assertTrue(PrefManager.getBool(app, "IS_LOGGED_IN", false));
        assertEquals("Maria Lopez", new ProfileController(app).getProfile("101").name);
        // Waits for the sentTokenToServer flag, then reads the first device of the first user in
        // the server's state.
        Backend.waitFor(() -> PrefManager.getBool(app, "sentTokenToServer", false));
        JsonObject device = server.state().getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals("device-token-1", device.get("deviceToken").getAsString());
        // Login alone leaves the user on the PIN screen.
        assertFalse(pinScreen.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        LoginActivity login = typeLogin("manager@example.com", "wrong");
        // Waits for any toast, then expects the server's message text word for word.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(PrefManager.getBool(app, "IS_LOGGED_IN", false));
    }

    @Test
    public void loggingInAgainKeepsOneStoredProfile() {
        logIn();
        logIn();
        // Two logins as the same user must leave exactly one Profile row for userId 101, so
        // storing the profile replaces rather than adds.
        assertEquals(1, new DbStoreHelper().getDbService().getResultsById(Profile.class, "userId", "101").size());
    }

    @Test
    public void pinIsCreatedAfterLoginAndAskedAtLaunch() {
        PinSetupActivity create = logIn();
        // A confirmation that differs from the PIN shows pin_mismatch and keeps the screen open.
        enterPin(create, "1234", "4321");
        assertEquals(app.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertTrue(Backend.next(enterPin(create, "1234", "1234")) instanceof MainActivity);

        // A later launch with the session kept goes to the PIN screen, where only the PIN field is
        // filled before submitting.
        PinSetupActivity ask = (PinSetupActivity) launch();
        ((EditText) ask.findViewById(R.id.pin_setup_pin)).setText("9999");
        ask.findViewById(R.id.pin_setup_button).performClick();
        assertEquals(app.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        ((EditText) ask.findViewById(R.id.pin_setup_pin)).setText("1234");
        ask.findViewById(R.id.pin_setup_button).performClick();
        assertTrue(Backend.next(ask) instanceof MainActivity);
    }

    @Test
    public void homeDrawerShowsWhatThePermissionsAllowAndOpensEachScreen() {
        // A second user with fewer rights sees five options, and the list equality fixes both
        // which options appear and their order.
        assertEquals(Arrays.asList(NavigationDrawerOptions.MOVE_OUTS, NavigationDrawerOptions.MOVE_IN,
                NavigationDrawerOptions.MY_WORKORDERS, NavigationDrawerOptions.INP_WORKORDERS, NavigationDrawerOptions.SETTINGS),
                drawer((MainActivity) Backend.next(enterPin(logIn("tech@example.com", "tech123"), "1234", "1234"))));

        MainActivity main = home();
        List<NavigationDrawerOptions> options = drawer(main);
        // The default user sees ten options, and home opens on the MOVE_OUTS fragment.
        assertEquals(10, options.size());
        assertEquals(NavigationDrawerOptions.MOVE_OUTS.getFragmentClass(), shown(main).getClass());
        ListView list = main.findViewById(R.id.navigation_drawer);
        // Clicks every option in turn and checks that the container then holds that option's
        // fragment class.
        for (int i = 0; i < options.size(); i++) {
            list.performItemClick(list, i, i);
            Backend.settle();
            assertEquals(options.get(i).getFragmentClass(), shown(main).getClass());
        }
    }

    @Test
    public void homeStoresEssentialsAndLookupsAndPromptsForAnotherVersion() {
        MainActivity main = home();
        // Waits until all four downloads are stored: essentials, item categories, DBA with
        // employees and work-order categories.
        Backend.waitFor(() -> new ProfileController(app).getEssentials() != null
                && !new WorkOrderController(app).getAllItemCategories().isEmpty()
                && !new WorkOrderController(app).getDBAWithEmployees().isEmpty()
                && !new WorkOrderController(app).getAllWorkOrderCategories().isEmpty());
        assertEquals("sellador-moveouts", new ProfileController(app).getEssentials().bucketName);
        // While the server's version is unchanged, no update prompt appears.
        assertFalse(updatePromptShown());

        // Raising androidVersion on the server and then creating another MainActivity must bring
        // up the update prompt.
        synchronized (server.state()) {
            server.state().getAsJsonObject("applicationEssentials").addProperty("androidVersion", "2.0");
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        Backend.waitFor(this::updatePromptShown);
    }

    @Test
    public void essentialsAreSyncedByTheJobOnceTheNetworkIsBack() {
        home();
        Backend.waitFor(() -> new ProfileController(app).getEssentials() != null);
        // With essentials deleted and the device offline, the new MainActivity must not start the
        // sync service.
        new ProfileController(app).deleteEssentials();
        setOnline(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(startedService(EssentialsSyncService.class));

        setOnline(true);
        // Once online, the connectivity broadcast must start EssentialsSyncService; the test then
        // runs that service itself from the captured intent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Intent job = startedService(EssentialsSyncService.class);
        // startCommand(0, 1) passes flags 0 and start id 1.
        EssentialsSyncService sync = Robolectric.buildService(EssentialsSyncService.class, job).create().startCommand(0, 1).get();
        Backend.waitFor(() -> new ProfileController(app).getEssentials() != null);
        // the job has told the dispatcher that it finished
        assertTrue(shadowOf(sync).isStoppedBySelf());
    }

    @Test
    public void settingsChangesThePinRefreshesTheProfileAndShowsTheChangeLog() {
        MainActivity main = home();
        SettingsFragment settings = new SettingsFragment();
        // commitNow attaches the fragment synchronously so its views can be read at once.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, settings).commitNow();
        TextView name = main.findViewById(R.id.settings_user_name);
        assertEquals("Maria Lopez", name.getText().toString());
        assertEquals("12/01/2026 10:00 AM", ((TextView) main.findViewById(R.id.last_updated_on)).getText().toString());

        // Renaming the user on the server gives the later profile refresh a visible change to wait
        // for.
        synchronized (server.state()) {
            server.state().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("name", "Maria Lopez-Grant");
        }
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.settings_chane_pin));
        // The change-PIN item opens the PIN screen; matching entries must finish it and leave the
        // new PIN on the stored profile.
        PinSetupActivity change = (PinSetupActivity) Backend.next(main);
        enterPin(change, "5678", "5678");
        assertTrue(change.isFinishing());
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_profile));
        Backend.waitFor(() -> "Maria Lopez-Grant".equals(((TextView) main.findViewById(R.id.settings_user_name)).getText().toString()));
        assertEquals("5678", new ProfileController(app).getProfile("101").pin);

        settings.onOptionsItemSelected(new RoboMenuItem(R.id.change_log));
        ShadowLooper.idleMainLooper();
        // The change-log dialog is read as the latest dialog once the looper has run.
        TextView log = ShadowDialog.getLatestDialog().findViewById(R.id.update_details);
        assertTrue(log.getText().toString().startsWith("Version: 1.0\n"));
    }

    /**
     * True while any ProgressDialog is showing, which is how the tests see a refresh still in
     * progress.
     */
    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRefreshStepAnsweredWithAnErrorClosesTheProgress() {
        MainActivity main = home();
        SettingsFragment settings = new SettingsFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, settings).commitNow();
        String api = System.getProperty("sellador.api.url");
        // the work-order categories are answered with an error
        System.setProperty("sellador.api.url", api + "missing/");
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_profile));
        assertTrue(loading());
        Backend.waitFor(() -> !loading());
        // the work-order categories are answered, the item categories with an error
        System.setProperty("sellador.api.url", api);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_profile));
        // Broken again right after the refresh starts, so a later step fails while the first
        // succeeded.
        System.setProperty("sellador.api.url", api + "missing/");
        Backend.waitFor(() -> !loading());
    }

    /** Refreshes the profile from the settings screen and turns the screen before the answer. */
    private void refreshWhileTheScreenTurns() {
        home();
        // A separate MainActivity controller is built after home so the test can recreate that
        // activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.navigation_drawer);
        int settings = drawer(main.get()).indexOf(NavigationDrawerOptions.SETTINGS);
        list.performItemClick(list, settings, settings);
        ShadowLooper.idleMainLooper();
        // Starting the refresh and recreating the activity both happen under the lock on
        // server.state(); the recreated activity must still show the settings fragment once the
        // answer is handled.
        synchronized (server.state()) {
            shown(main.get()).onOptionsItemSelected(new RoboMenuItem(R.id.refresh_profile));
            main.recreate();
        }
        Backend.settle();
        assertTrue(shown(main.get()) instanceof SettingsFragment);
    }

    @Test
    public void refreshAnsweredAfterTheScreenTurnsIsDropped() {
        refreshWhileTheScreenTurns();
    }

    @Test
    public void profileRefreshAnsweredAfterTheScreenTurnsIsDropped() {
        // without work-order rights the refresh asks for the profile alone
        synchronized (server.state()) {
            // Turns off all three work-order rights of the first user before the refresh starts.
            JsonObject rights = server.state().getAsJsonArray("users").get(0).getAsJsonObject()
                    .getAsJsonObject("profilePermissions").getAsJsonObject("workOrderPermissions");
            for (String right : new String[]{"myWorkOrders", "createWorkOrder", "assignWorkOrders"}) {
                rights.addProperty(right, false);
            }
        }
        refreshWhileTheScreenTurns();
    }

    @Test
    public void changeLogStaysShownWhenTheScreenIsRecreated() {
        home();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = new SettingsFragment();
        main.get().getSupportFragmentManager().beginTransaction().replace(R.id.container, settings).commitNow();
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.change_log));
        ShadowLooper.idleMainLooper();
        // The change-log dialog must come back after recreation and be found again as the latest
        // dialog.
        main.recreate();
        ShadowLooper.idleMainLooper();
        TextView log = ShadowDialog.getLatestDialog().findViewById(R.id.update_details);
        assertTrue(log.getText().toString().startsWith("Version: 1.0\n"));
    }

    @Test
    public void anExpiredSessionAsksToLogInAgain() {
        MainActivity main = home();
        Backend.waitFor(() -> new ProfileController(app).getEssentials() != null);
        synchronized (server.state()) {
            // Expires every token on the server and stores an expiry that has already passed, so
            // the session counts as expired on both sides.
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> token : server.state().getAsJsonObject("tokens").entrySet()) {
                token.getValue().getAsJsonObject().addProperty("expires", 0);
            }
        }
        PrefManager.saveString(app, "EXPIRES", "Thu, 01 Jan 2026 00:00:00 GMT");
        // Removes the stored item categories so the new MainActivity has them to fetch again.
        new WorkOrderController(app).deleteAllItemCategories();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> reLoginDialog() != null);
        reLoginDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The default of true makes this pass only if IS_LOGGED_IN was saved as false, not merely
        // left unset.
        assertFalse(PrefManager.getBool(app, "IS_LOGGED_IN", true));
        assertTrue(Backend.next(again) instanceof LoginActivity);
    }
}
