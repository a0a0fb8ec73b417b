/*
 * Drives the move-out screens under Robolectric and checks both what the views show and what the
 * app has written to its store file. Each test starts from openMoveOuts, which logs in, builds
 * MainActivity and waits for move-out 4001 to be stored. Static helpers then click through the
 * grid, the inspection activity, its area screens and their dialogs, idling the main looper after
 * each click so posted work runs before the next assertion. Robolectric only records started
 * activities, so next builds each one by hand from the last recorded intent. Some tests hold the
 * monitor of the server's state so that answers arrive after the screen has moved on.
 */
package com.sellador.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sellador.android.activities.MainActivity;
import com.sellador.android.activities.MoveOutDetailsFragmentActivity;
import com.sellador.android.activities.MoveOutWorkOrderActivity;
import com.sellador.android.controllers.PropertyController;
import com.sellador.android.db.DbService;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.fragments.SettingsFragment;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.listeners.MoveOutClickListener;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomTypeAttributes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Move-outs: the list per property and tab, the inspection with ratings, costs, comments and
 * completion, the work order on an attribute and the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveOutTest {

    /**
     * Set in setUp before each test; tests lock on its state() object and edit the JSON inside it
     * to change what later answers contain.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = Backend.server();
    }

    /** Logs the manager in; the home opens on Move-Outs, refreshed from the server, Open tab. */
    static MainActivity openMoveOuts() {
        // Logging in comes first because MainActivity opens on the move-out home. The wait polls
        // for 4001 in the store, which shows the first server answer has been saved.
        Backend.logIn("manager@example.com", "manager123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> stored("4001") != null);
        // Switching to Pending and back to Open reloads the Open tab after the wait, so the grid
        // reflects the move-outs now stored.
        tab(main, R.id.move_out_pending_mo);
        tab(main, R.id.move_out_open_mo);
        return main;
    }

    /**
     * Idling the main looper after the click runs whatever the click posted, so callers can assert
     * on the tab's views right away.
     */
    static void tab(Activity main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static GridView grid(Activity main) {
        return main.findViewById(R.id.move_out_grid_view);
    }

    /**
     * Linear search of the adapter's items by moveOutId, skipping null items; returns -1 when the
     * id isn't listed, which tests use as "not shown".
     */
    static int position(GridView grid, String moveOutId) {
        for (int i = 0; i < grid.getCount(); i++) {
            MoveOut moveOut = (MoveOut) grid.getItemAtPosition(i);
            if (moveOut != null && moveOut.moveOutId.equals(moveOutId)) {
                return i;
            }
        }
        return -1;
    }

    /** The move-out as stored in the app's object store file, read afresh. */
    static MoveOut stored(String moveOutId) {
        // A new DbService is opened on each call, so the result reflects what the app has written
        // by now rather than an object held by the test; tests treat null as "not stored".
        return store().getResultById(MoveOut.class, "moveOutId", moveOutId);
    }

    static DbService store() {
        DbService db = new DbService();
        // Points at sellador.db4o in the application's files directory; this must match the file
        // the app writes, or lookups would find nothing.
        db.setPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sellador.db4o").getPath());
        return db;
    }

    static ActivityController<Activity> next(Activity from) {
        // Takes the most recently recorded intent, loads its component class by name and builds
        // that activity through setup (create, start, resume), passing the intent so extras such
        // as moveOutId reach it. If nothing was started the intent is null and this throws
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            // A class named in the intent that can't be loaded fails the test as an assertion
            // error.
            throw new AssertionError(e);
        }
    }

    /** Opens the move-out's inspection from the list. */
    static ActivityController<Activity> inspect(MainActivity main, String moveOutId) {
        // The row is found by id because the test doesn't fix the grid's order; the click's
        // started activity is then built and the looper idled so the inspection fills.
        int index = position(grid(main), moveOutId);
        grid(main).performItemClick(null, index, index);
        ActivityController<Activity> details = next(main);
        ShadowLooper.idleMainLooper();
        return details;
    }

    /** Opens an area of the inspection and waits for its attribute rows. */
    static Activity area(Activity details, int position) {
        // Advancing the main looper's clock by 1100 ms, rather than only idling it, also runs work
        // posted with a delay inside that window, which the attribute rows of the area screen
        // need.
        ListView areas = details.findViewById(R.id.moveout_arealist);
        areas.performItemClick(null, position, position);
        Activity room = next(details).get();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return room;
    }

    static View row(Activity room, int attribute) {
        // Attribute rows are the holder's direct children, so the attribute index equals the child
        // index; getChildAt gives null past the last row.
        return ((LinearLayout) room.findViewById(R.id.move_out_area_attribute_holder)).getChildAt(attribute);
    }

    static int rows(Activity room) {
        return ((LinearLayout) room.findViewById(R.id.move_out_area_attribute_holder)).getChildCount();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Fragment dialog(Activity activity, String tag) {
        // Idling first lets a just-requested fragment transaction commit; without it
        // findFragmentByTag could still return null.
        ShadowLooper.idleMainLooper();
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Enters a number in the cost picker of an attribute row. */
    static void enterCost(Activity room, int attribute, String cost) {
        // The cost field opens a picker dialog tagged number_dialog. The first EditText in it
        // receives the number and the first Button confirms, so a layout with another button ahead
        // of the confirm button would change what this clicks.
        row(room, attribute).findViewById(R.id.move_out_area_attribute_cost).performClick();
        View picker = dialog(room, "number_dialog").getView();
        EditText number = findFirst(picker, EditText.class);
        number.setText(cost);
        findFirst(picker, Button.class).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first, pre-order search: the view itself is checked before its children, and children
     * in index order, so the outermost, earliest match wins; returns null when nothing matches.
     */
    static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Indexes the stored move-out's room types (the areas) and their attributes in list order; an
     * index out of range throws IndexOutOfBoundsException.
     */
    static MoveOutRoomTypeAttributes attribute(MoveOut moveOut, int area, int attribute) {
        return moveOut.roomTypes.get(area).attributes.get(attribute);
    }

    @Test
    public void listShowsEachPropertysMoveOutsByTabFromTheStore() {
        // Property 11 is shown first: the grid lists its 2 open move-outs, the store holds the
        // same 2, and MoveoutController splits them into 2 open and 0 completed.
        MainActivity main = openMoveOuts();
        assertEquals(2, grid(main).getCount());
        assertEquals(2, store().getResultsById(MoveOut.class, "dbaId", "11").size());
        assertEquals(2, new MoveoutController(main).getDbaMoveOuts("11", MoveOutType.OPEN).size());
        assertEquals(0, new MoveoutController(main).getDbaMoveOuts("11", MoveOutType.COMPLETED).size());
        // The tenant name is read from a row view built by the adapter for 4002's position, not
        // from a laid-out child, so it doesn't depend on which rows are on screen.
        assertEquals("Grace Kim", text(grid(main).getAdapter().getView(position(grid(main), "4002"), null, grid(main)),
                R.id.move_out_item_tennent_name));

        ((Spinner) main.findViewById(R.id.dba_selector)).setSelection(1);
        // Spinner position 1 is property 12, whose only move-out is 4003; the wait needs it both
        // first and alone in the grid.
        Backend.waitFor(() -> position(grid(main), "4003") == 0 && grid(main).getCount() == 1);
        // the stored copy may be listed before the server's answer, which shows the grid again
        Backend.settle();

        // On the Completed tab, with nothing completed yet, the fragment holder is shown and the
        // grid is made invisible rather than gone.
        tab(main, R.id.move_out_completed_mo);
        assertEquals(View.VISIBLE, main.findViewById(R.id.move_out_fragment_holder).getVisibility());
        assertEquals(View.INVISIBLE, grid(main).getVisibility());
    }

    /**
     * Chooses the property at the position and waits until the list has changed to it. Held under
     * the stand-in's lock, the calls it makes are answered only once the lock is let go.
     */
    static void property(MainActivity main, int position, BooleanSupplier shown) {
        ((Spinner) main.findViewById(R.id.dba_selector)).setSelection(position);
        Backend.waitFor(shown);
    }

    /**
     * Used as the sign that a property's load has started but not yet finished: the list's
     * progress view is visible.
     */
    static boolean loading(MainActivity main) {
        return main.findViewById(R.id.move_out_list_progress).getVisibility() == View.VISIBLE;
    }

    static void setOnline(Context context, boolean online) {
        // Online means giving the shadow ConnectivityManager a connected Wi-Fi NetworkInfo;
        // offline sets no active network at all, so getActiveNetworkInfo returns null.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void answersForAPropertyLeftMeanwhileAreStoredUnderIt() {
        MainActivity main = openMoveOuts();
        // 12's room types are answered after 11 is shown again
        synchronized (server.state()) {
            // Under the lock, choosing 12 only gets as far as showing progress before 11 is chosen
            // again, so 12's requests stay unanswered until the block ends.
            property(main, 1, () -> loading(main));
            property(main, 0, () -> grid(main).getCount() == 2);
        }
        // The late answer must still be saved under 12, not under the property shown when it
        // arrives.
        Backend.waitFor(() -> new PropertyController(main).hasRoomTypesForDba("12"));

        // 12 now has no move-outs on the server; its answer comes after 11 is shown again offline
        property(main, 1, () -> position(grid(main), "4003") == 0);
        // Going offline before returning to 11 keeps 11's list from being requested again while
        // 12's answer is prepared.
        setOnline(main, false);
        property(main, 0, () -> grid(main).getCount() == 2);
        synchronized (server.state()) {
            // Removes 12's move-outs from the server JSON. The i-- after remove rechecks the slot
            // the next element slid into: with matches at 0 and 1, removing 0 moves the second to
            // 0 and the loop tests 0 again instead of skipping it.
            JsonArray moveOuts = server.state().getAsJsonArray("moveOuts");
            for (int i = 0; i < moveOuts.size(); i++) {
                if (moveOuts.get(i).getAsJsonObject().get("dbaId").getAsString().equals("12")) {
                    moveOuts.remove(i--);
                }
            }
            // Online only long enough for the switch to 12 to send its request, then offline again
            // for the return to 11; the now-empty answer for 12 waits on the lock.
            setOnline(main, true);
            property(main, 1, () -> position(grid(main), "4003") == 0);
            setOnline(main, false);
            property(main, 0, () -> grid(main).getCount() == 2);
        }
        // Once released, the empty answer removes 4003 from the store, while 11's two stored
        // move-outs and the grid showing them stay as they were.
        Backend.waitFor(() -> stored("4003") == null);
        assertEquals(2, store().getResultsById(MoveOut.class, "dbaId", "11").size());
        assertEquals(2, grid(main).getCount());
    }

    @Test
    public void answersAfterTheListIsLeftAreDropped() {
        MainActivity main = openMoveOuts();
        synchronized (server.state()) {
            // Sets expires to 0 on every token entry in the server state before any further
            // request is made.
            for (Map.Entry<String, JsonElement> token : server.state().getAsJsonObject("tokens").entrySet()) {
                token.getValue().getAsJsonObject().addProperty("expires", 0);
            }
            // With answers held, the switch to 12 and back to 11 leaves requests outstanding, and
            // Settings is then opened from the drawer before any of them is answered.
            property(main, 1, () -> loading(main));
            property(main, 0, () -> grid(main).getCount() == 2);
            ListView drawer = main.findViewById(R.id.navigation_drawer);
            for (int i = 0; i < drawer.getCount(); i++) {
                if (drawer.getItemAtPosition(i) == NavigationDrawerOptions.SETTINGS) {
                    drawer.performItemClick(null, i, i);
                }
            }
            ShadowLooper.idleMainLooper();
        }
        // After the held answers arrive, Settings must still be the fragment in the container:
        // answers for the list that was left don't bring it back.
        Backend.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    @Test
    public void inspectionRatesCostsCommentsAndCompletes() {
        MainActivity main = openMoveOuts();
        ActivityController<Activity> details = inspect(main, "4001");
        Activity kitchen = area(details.get(), 0);

        // Row 1 of the kitchen carries a move-in report, shown in a dialog tagged "Move In details
        // fragment" with its state and the tenant's comment.
        row(kitchen, 1).findViewById(R.id.move_in_area_details).performClick();
        View moveIn = dialog(kitchen, "Move In details fragment").getView();
        assertEquals("Report a problem", text(moveIn, R.id.movein_state));
        assertEquals("Burn mark near the sink", text(moveIn, R.id.tennant_comments));

        // Rating row 0 as needing cleaning fills a default cost of $25.00, and the first rating
        // moves the stored move-out to PENDING.
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_item_need_cleaning).performClick();
        assertEquals("$25.00", text(row(kitchen, 0), R.id.move_out_area_attribute_cost));
        Backend.waitFor(() -> stored("4001").moveOutstate == MoveOutType.PENDING);
        // The entered 40 replaces the default 25; the wait checks comment and cost together, each
        // time on a fresh read of the store.
        enterCost(kitchen, 0, "40");
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_add_comment).performClick();
        View comment = dialog(kitchen, "dialog").getView();
        ((EditText) comment.findViewById(R.id.add_comment_txt)).setText("Doors scuffed");
        comment.findViewById(R.id.add_comment_submit_btn).performClick();
        Backend.waitFor(() -> "Doors scuffed".equals(attribute(stored("4001"), 0, 0).comments)
                && attribute(stored("4001"), 0, 0).cost == 40);

        // Rates every remaining row Good across the three areas; area 0 reuses the open kitchen
        // screen and starts at row 1, since row 0 is already rated.
        for (int area = 0; area < 3; area++) {
            Activity room = area == 0 ? kitchen : area(details.get(), area);
            for (int i = area == 0 ? 1 : 0; i < rows(room); i++) {
                row(room, i).findViewById(R.id.move_out_area_detail_item_good).performClick();
            }
        }
        // the room screen marks an area done on its background thread, with the save
        Backend.waitFor(() -> stored("4001").roomTypes.get(2).state);
        // The totals are checked after a pause/resume cycle of the inspection: the single 40 is
        // both the total and the cleaning cost.
        details.pause().resume();
        assertEquals("$40.00", text(details.get().getWindow().getDecorView(), R.id.total_move_out_cost));
        assertEquals("$40.00", text(details.get().getWindow().getDecorView(), R.id.total_cleaning_cost));
        ListView areas = details.get().findViewById(R.id.moveout_arealist);
        // The third area's complete mark is read from a row built by the area adapter and must be
        // visible once every attribute in that area is rated.
        assertEquals(View.VISIBLE, areas.getAdapter().getView(2, null, areas)
                .findViewById(R.id.mo_unit_area_complete_status).getVisibility());

        // Complete finishes the inspection and stores COMPLETED, so the Completed tab then lists
        // 4001 at position 0.
        shadowOf(details.get()).clickMenuItem(R.id.move_out_inspection_complete);
        assertTrue(details.get().isFinishing());
        assertEquals(MoveOutType.COMPLETED, stored("4001").moveOutstate);
        tab(main, R.id.move_out_completed_mo);
        assertEquals(0, position(grid(main), "4001"));
    }

    @Test
    public void commentTypedAfterTheScreenIsRecreatedIsSaved() {
        // The same steps as area(), but keeping the room's controller so the room can be recreated
        // while its comment dialog is showing.
        ActivityController<Activity> details = inspect(openMoveOuts(), "4001");
        ((ListView) details.get().findViewById(R.id.moveout_arealist)).performItemClick(null, 0, 0);
        ActivityController<Activity> kitchen = next(details.get());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        row(kitchen.get(), 0).findViewById(R.id.move_out_area_detail_add_comment).performClick();
        dialog(kitchen.get(), "dialog");
        // The comment is typed into the dialog found after recreation, and its save must still
        // reach the first kitchen attribute of 4001.
        kitchen.recreate();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        View comment = dialog(kitchen.get(), "dialog").getView();
        ((EditText) comment.findViewById(R.id.add_comment_txt)).setText("Hinge loose");
        comment.findViewById(R.id.add_comment_submit_btn).performClick();
        Backend.waitFor(() -> "Hinge loose".equals(attribute(stored("4001"), 0, 0).comments));
    }

    @Test
    public void moveInDetailsStayShownWhenTheRoomIsRecreated() {
        // The move-in dialog found again after recreation must still carry the tenant's comment
        // for row 1.
        ActivityController<Activity> details = inspect(openMoveOuts(), "4001");
        ((ListView) details.get().findViewById(R.id.moveout_arealist)).performItemClick(null, 0, 0);
        ActivityController<Activity> kitchen = next(details.get());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        row(kitchen.get(), 1).findViewById(R.id.move_in_area_details).performClick();
        dialog(kitchen.get(), "Move In details fragment");
        kitchen.recreate();
        View moveIn = dialog(kitchen.get(), "Move In details fragment").getView();
        assertEquals("Burn mark near the sink", text(moveIn, R.id.tennant_comments));
    }

    @Test
    public void inspectionOfAMoveOutNoLongerStoredOpensEmpty() {
        MainActivity main = openMoveOuts();
        // 4999 isn't in the store; the inspection opens with no areas, and Complete on it doesn't
        // finish the screen.
        Intent intent = new Intent(main, MoveOutDetailsFragmentActivity.class).putExtra("moveOutId", "4999");
        ActivityController<MoveOutDetailsFragmentActivity> details =
                Robolectric.buildActivity(MoveOutDetailsFragmentActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        details.pause().resume();
        shadowOf(details.get()).clickMenuItem(R.id.move_out_inspection_complete);
        assertFalse(details.get().isFinishing());
        assertEquals(0, ((ListView) details.get().findViewById(R.id.moveout_arealist)).getCount());
    }

    @Test
    public void homeFromASecondInspectionGoesBackAndThePhotoRequestKeepsItsCode() {
        MainActivity main = openMoveOuts();
        // Selecting 4002 from inside 4001's inspection shows a second inspection in the same
        // activity; Home then returns to 4001's fragment instead of finishing.
        Activity details = inspect(main, "4001").get();
        ((MoveOutClickListener) details).onMoveOutSelected(stored("4002"));
        ShadowLooper.idleMainLooper();
        shadowOf(details).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertFalse(details.isFinishing());
        assertEquals("4001", ((FragmentActivity) details).getSupportFragmentManager()
                .findFragmentById(R.id.container).getArguments().getString("moveOutId"));

        // dispatchTakePictureIntent is called by reflection with request code 7 and two null
        // strings; the activity started for a result must carry 7 unchanged.
        ReflectionHelpers.callInstanceMethod(details, "dispatchTakePictureIntent", ClassParameter.from(int.class, 7),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, null));
        assertEquals(7, shadowOf(details).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void completeIsRefusedWhileAnAreaIsUndone() {
        // Only the kitchen of 4002 is rated, so Complete is refused with the incomplete toast and
        // the stored state stays PENDING rather than COMPLETED.
        MainActivity main = openMoveOuts();
        ActivityController<Activity> details = inspect(main, "4002");
        Activity kitchen = area(details.get(), 0);
        for (int i = 0; i < rows(kitchen); i++) {
            row(kitchen, i).findViewById(R.id.move_out_area_detail_item_good).performClick();
        }
        shadowOf(details.get()).clickMenuItem(R.id.move_out_inspection_complete);
        assertFalse(details.get().isFinishing());
        assertEquals(details.get().getString(R.string.in_complete_move_out), ShadowToast.getTextOfLatestToast());
        Backend.waitFor(() -> stored("4002").moveOutstate == MoveOutType.PENDING);
    }

    @Test
    public void costOverTheCapIsRefused() {
        MainActivity main = openMoveOuts();
        Activity kitchen = area(inspect(main, "4002").get(), 0);
        // Replacement fills a default of $350.00; 600 is over the cap named in the toast as
        // 500.00, so the row keeps $350.00 and the store keeps 350.
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_item_replacement).performClick();
        enterCost(kitchen, 0, "600");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500.00"));
        assertEquals("$350.00", text(row(kitchen, 0), R.id.move_out_area_attribute_cost));
        Backend.waitFor(() -> attribute(stored("4002"), 0, 0).cost == 350);
    }

    @Test
    public void workOrderOnAnAttributeIsCreatedShownReadOnlyEditedAndDeleted() {
        MainActivity main = openMoveOuts();
        ActivityController<Activity> details = inspect(main, "4001");
        Activity kitchen = area(details.get(), 0);
        // Rating row 0 as needing repair comes before the work order is opened from that row's
        // work-order button.
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_item_need_repair).performClick();

        Activity workOrder = workOrder(kitchen);
        ((EditText) workOrder.findViewById(R.id.attribute_wo_description)).setText("Fix the hinges");
        workOrder.findViewById(R.id.attribute_wo_save).performClick();
        // Robolectric doesn't route the result back when the work-order screen finishes, so answer
        // delivers it to the kitchen by hand.
        answer(kitchen, workOrder);
        Backend.waitFor(() -> attribute(stored("4001"), 0, 0).workOrderData != null
                && "Fix the hinges".equals(attribute(stored("4001"), 0, 0).workOrderData.description));

        // Preview row 0 is the area header and row 1 the first attribute; its work order opens
        // read-only, with the description disabled and the buttons gone.
        ListView preview = preview(details.get());
        preview.getAdapter().getView(1, null, preview).findViewById(R.id.move_out_area_detail_workorder).performClick();
        Activity readOnly = Backend.next(details.get());
        assertTrue(readOnly instanceof MoveOutWorkOrderActivity);
        assertEquals("Fix the hinges", ((TextView) readOnly.findViewById(R.id.attribute_wo_description)).getText().toString());
        assertFalse(readOnly.findViewById(R.id.attribute_wo_description).isEnabled());
        assertEquals(View.GONE, readOnly.findViewById(R.id.attribute_wo_buttons).getVisibility());

        // The same work order is opened again from the room, edited and saved; the store must then
        // hold the new description.
        workOrder = workOrder(kitchen);
        ((EditText) workOrder.findViewById(R.id.attribute_wo_description)).setText("Fix both hinges");
        workOrder.findViewById(R.id.attribute_wo_save).performClick();
        answer(kitchen, workOrder);
        Backend.waitFor(() -> "Fix both hinges".equals(attribute(stored("4001"), 0, 0).workOrderData.description));

        // Delete on the open work order must leave the attribute's workOrderData null in the
        // store.
        workOrder = workOrder(kitchen);
        workOrder.findViewById(R.id.attribute_wo_delete).performClick();
        answer(kitchen, workOrder);
        Backend.waitFor(() -> attribute(stored("4001"), 0, 0).workOrderData == null);
    }

    /**
     * Opens the work order from row 0 and returns the started activity built by next.
     */
    private static Activity workOrder(Activity room) {
        row(room, 0).findViewById(R.id.move_out_area_detail_workorder).performClick();
        return next(room).get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void answer(Activity caller, Activity finished) {
        // The screen must have finished before its result code and data are forwarded; its own
        // intent serves as the request the caller started.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static ListView preview(Activity details) {
        // The preview is a dialog tagged "dialog" in the inspection fragment's child fragment
        // manager, not in the activity's manager.
        shadowOf(details).clickMenuItem(R.id.move_out_preview);
        ShadowLooper.idleMainLooper();
        Fragment inspection = ((FragmentActivity) details).getSupportFragmentManager().findFragmentById(R.id.container);
        return inspection.getChildFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.preview_list);
    }

    @Test
    public void previewShowsAreasRatingsCostsAndComments() {
        MainActivity main = openMoveOuts();
        ActivityController<Activity> details = inspect(main, "4001");
        Activity kitchen = area(details.get(), 0);
        // Row 0 gets a cleaning rating and a comment before the preview opens, so both must show
        // on the preview's row for Cabinets.
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_item_need_cleaning).performClick();
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_add_comment).performClick();
        View comment = dialog(kitchen, "dialog").getView();
        ((EditText) comment.findViewById(R.id.add_comment_txt)).setText("Grease on the doors");
        comment.findViewById(R.id.add_comment_submit_btn).performClick();

        ListView preview = preview(details.get());
        assertEquals(3 + 11, preview.getCount());
        assertEquals("Kitchen", text(preview.getAdapter().getView(0, null, preview), R.id.preview_area_name_txt));
        View cabinets = preview.getAdapter().getView(1, null, preview);
        assertEquals("Cabinets", text(cabinets, R.id.move_out_attribute_name));
        assertEquals("Cleaning", text(cabinets, R.id.move_out_area_detail_item_result));
        // The preview formats the cost as "$ 25.00", with a space, unlike the "$25.00" on the room
        // rows.
        assertEquals("$ 25.00", text(cabinets, R.id.move_out_area_attribute_cost));
        // The preview row's comment button shows a dialog tagged "dialog" through the platform
        // getFragmentManager, whose po_notes must hold the typed comment.
        cabinets.findViewById(R.id.move_out_area_detail_add_comment).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Grease on the doors",
                text(details.get().getFragmentManager().findFragmentByTag("dialog").getView(), R.id.po_notes));
    }
}
