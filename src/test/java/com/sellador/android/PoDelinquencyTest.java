/*
 * Drives the purchase-order and delinquency screens reached from MainActivity's navigation drawer
 * under Robolectric, checking both the views and the server's JSON state. setUp logs in and waits
 * for the move-out grid to fill; open clicks a drawer entry and waits for its grid. details,
 * comment, submit and decide chain one PO from the list to its detail screen, to the comment
 * dialog, to a changed status and a shorter list. Tests that lock server.state() hold answers back
 * while a screen is recreated or left, then let them land.
 */
package com.sellador.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellador.android.activities.DeliquencyDetailsActivity;
import com.sellador.android.activities.MainActivity;
import com.sellador.android.activities.PoDetailsActivity;
import com.sellador.android.adapters.PurchaceOrderItemsListAdapter;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.model.DeliquencyDetails;
import com.sellador.android.model.PayOrder;
import com.sellador.android.model.PurchaseOrderItems;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * POs and delinquency from the manager's drawer: a PO approved and one rejected with a
 * comment, the empty comment refused, a unit's balance-reason note edited.
 */
@RunWith(RobolectricTestRunner.class)
public class PoDelinquencyTest {

    private StandInServer server;
    /**
     * Kept as a controller so details can pause the home and decide can resume it, making the PO
     * list reload.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        server = Backend.server();
        Backend.logIn("manager@example.com", "manager123");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // the home screen (move-out list) has loaded before the drawer is used
        Backend.waitFor(() -> ((AdapterView<?>) main.get().findViewById(R.id.move_out_grid_view)).getCount() > 0);
    }

    /**
     * Clicks every drawer entry equal to option, then waits in turn for the view with gridId to
     * exist, get an adapter and be shown, since the screen is swapped in after the click.
     */
    private AdapterView<?> open(NavigationDrawerOptions option, int gridId) {
        AdapterView<?> drawer = main.get().findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) == option) {
                drawer.performItemClick(null, i, i);
            }
        }
        Backend.waitFor(() -> main.get().findViewById(gridId) != null);
        AdapterView<?> grid = main.get().findViewById(gridId);
        Backend.waitFor(() -> grid.getAdapter() != null && grid.isShown());
        return grid;
    }

    /**
     * Linear search by purchaseOrderId that casts each item to PayOrder, so it only fits the PO
     * grid; returns -1 when the PO isn't listed.
     */
    private static int indexOf(AdapterView<?> grid, String poId) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((PayOrder) grid.getItemAtPosition(i)).purchaseOrderId.equals(poId)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the PO from the list, waits for its items and picks the menu item. */
    private PoDetailsActivity details(AdapterView<?> list, String poId) {
        int pos = indexOf(list, poId);
        list.performItemClick(null, pos, pos);
        // Pausing the home mirrors it going to the background as the PO screen comes forward;
        // decide later resumes it.
        main.pause();
        PoDetailsActivity details = (PoDetailsActivity) Backend.next(main.get());
        AdapterView<?> items = details.findViewById(R.id.pay_order_items);
        Backend.waitFor(() -> items.getAdapter() != null);
        // Both POs opened through this helper have 2 items, and the wait ensures the items adapter
        // exists before counting.
        assertEquals(2, items.getCount());
        return details;
    }

    private static DialogFragment comment(PoDetailsActivity details, int menuItem) {
        // Approve and reject both open the comment dialog tagged AssignDialogFragment; the waits
        // cover the fragment being added and then its dialog showing.
        shadowOf(details).clickMenuItem(menuItem);
        Backend.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("AssignDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("AssignDialogFragment");
        Backend.waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * Types the text into the dialog's comment field and clicks submit; no wait follows, so
     * callers check the outcome themselves.
     */
    private static void submit(DialogFragment dialog, String text) {
        ((EditText) dialog.getDialog().findViewById(R.id.po_comment_txt)).setText(text);
        dialog.getDialog().findViewById(R.id.po_comment_submit).performClick();
    }

    /**
     * Reads the PO's JSON from the server state by id; an unknown id fails the test.
     */
    private JsonObject po(String id) {
        for (JsonElement order : server.state().getAsJsonArray("purchaseOrders")) {
            if (order.getAsJsonObject().get("purchaseOrderId").getAsString().equals(id)) {
                return order.getAsJsonObject();
            }
        }
        throw new AssertionError("no PO " + id);
    }

    private void decide(AdapterView<?> list, PoDetailsActivity details, int menuItem, String text, int status, int left) {
        // The PO id is read from the application before submitting, since the screen finishes
        // afterwards.
        String poId = ((YottaApplication) details.getApplication()).getCurrentPo().purchaseOrderId;
        submit(comment(details, menuItem), text);
        // The server must hold the status code and the comment in its history; resuming the home
        // must reload the list to the expected count without the PO. With 3 listed, approving
        // gives status 3 and 2 left; rejecting then gives 5 and 1 left.
        Backend.waitFor(details::isFinishing);
        assertEquals(status, po(poId).get("PurchaseOrderStatusId").getAsInt());
        assertTrue(po(poId).get("purchaseOrderStatusHistory").toString().contains(text));
        main.resume();
        Backend.waitFor(() -> list.getCount() == left);
        assertEquals(-1, indexOf(list, poId));
    }

    @Test
    public void poApprovedAndRejectedLeaveTheList() {
        AdapterView<?> list = open(NavigationDrawerOptions.PO, R.id.po_grid_view);
        assertEquals(3, list.getCount());
        PoDetailsActivity details = details(list, "6001");
        // History opens as a dialog tagged "dialog" in the screen fragment's child manager, with
        // the PO notes and a history text containing the pending-approval status.
        shadowOf(details).clickMenuItem(R.id.view_history);
        Fragment screen = details.getSupportFragmentManager().findFragmentById(R.id.container);
        Backend.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment history = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("dialog");
        Backend.waitFor(() -> history.getDialog() != null && history.getDialog().isShowing());
        assertEquals("Tank is leaking at the base; tenant has no hot water.",
                ((TextView) history.getDialog().findViewById(R.id.po_notes)).getText().toString());
        assertTrue(((TextView) history.getDialog().findViewById(R.id.po_history)).getText().toString()
                .contains("Status : Pending Approval"));
        history.getDialog().findViewById(R.id.po_ok).performClick();

        decide(list, details, R.id.approve_po, "Approved, no hot water", 3, 2);
        decide(list, details(list, "6002"), R.id.reject_po, "Over budget this month", 5, 1);
    }

    /** Opens the PO's history, reads it and closes it again. */
    private static String history(PoDetailsActivity details) {
        Fragment screen = details.getSupportFragmentManager().findFragmentById(R.id.container);
        // The earlier dialog is captured so the wait notices a new one even when an old fragment
        // with that tag is still found; closing waits until the fragment is removed so the next
        // call starts clean.
        Fragment before = screen.getChildFragmentManager().findFragmentByTag("dialog");
        shadowOf(details).clickMenuItem(R.id.view_history);
        Backend.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("dialog") != before);
        DialogFragment history = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("dialog");
        Backend.waitFor(() -> history.getDialog() != null && history.getDialog().isShowing());
        String text = ((TextView) history.getDialog().findViewById(R.id.po_history)).getText().toString();
        history.getDialog().findViewById(R.id.po_ok).performClick();
        Backend.waitFor(() -> !history.isAdded());
        return text;
    }

    @Test
    public void poHistoryShowsTheLatestFirstEachTime() {
        // A second history entry for 6001, with old status Review, is appended under the lock
        // before the PO list is ever requested.
        synchronized (server.state()) {
            JsonObject reviewed = new JsonObject();
            reviewed.addProperty("purchaseOrderId", "6001");
            reviewed.addProperty("statusChangedDate", "2026-12-09T10:00:00");
            reviewed.addProperty("statusChangedBy", "Maria Lopez");
            reviewed.addProperty("comments", "Second quote attached");
            reviewed.addProperty("oldStatus", "Review");
            reviewed.addProperty("status", "Pending Approval");
            po("6001").getAsJsonArray("purchaseOrderStatusHistory").add(reviewed);
        }
        PoDetailsActivity details = details(open(NavigationDrawerOptions.PO, R.id.po_grid_view), "6001");
        // The newest entry must come first, and opening the history a second time must give
        // exactly the same text.
        String first = history(details);
        assertTrue(first, first.startsWith("Old Status : Review"));
        assertEquals(first, history(details));
    }

    @Test
    public void poDecisionAnsweredAfterTheScreenTurnsIsKept() {
        AdapterView<?> list = open(NavigationDrawerOptions.PO, R.id.po_grid_view);
        int pos = indexOf(list, "6001");
        list.performItemClick(null, pos, pos);
        // The PO screen is built from the recorded intent so its controller can recreate it;
        // approving and recreating under the lock makes the answer arrive for the new instance,
        // yet the server must still reach status 3.
        ActivityController<PoDetailsActivity> details = Robolectric.buildActivity(PoDetailsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        AdapterView<?> items = details.get().findViewById(R.id.pay_order_items);
        Backend.waitFor(() -> items.getAdapter() != null);
        synchronized (server.state()) {
            submit(comment(details.get(), R.id.approve_po), "Approved, no hot water");
            details.recreate();
        }
        Backend.waitFor(() -> po("6001").get("PurchaseOrderStatusId").getAsInt() == 3);
        Backend.settle();
    }

    @Test
    public void poItemRowReusedForAnItemWithAUnitShowsTheUnit() {
        // The first item has no unit number; its row is passed as the reused view for the second
        // item, which has one, so the unit container must be visible again.
        PurchaseOrderItems grounds = new PurchaseOrderItems();
        grounds.price = grounds.totalItemPrice = "640.00";
        PurchaseOrderItems heater = new PurchaseOrderItems();
        heater.unitNumber = "A-102";
        heater.price = heater.totalItemPrice = "1089.50";
        PurchaceOrderItemsListAdapter items = new PurchaceOrderItemsListAdapter(main.get(), List.of(grounds, heater));
        ListView list = new ListView(main.get());
        View row = items.getView(1, items.getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.unit_container).getVisibility());
    }

    @Test
    public void emptyPoCommentRefused() {
        PoDetailsActivity details = details(open(NavigationDrawerOptions.PO, R.id.po_grid_view), "6001");
        DialogFragment dialog = comment(details, R.id.approve_po);
        // A whitespace-only comment is refused with the review-error toast, the dialog stays open,
        // the screen stays and the status stays at 2.
        submit(dialog, "   ");
        assertEquals(details.getString(R.string.no_po_review_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(details.isFinishing());
        assertEquals(2, po("6001").get("PurchaseOrderStatusId").getAsInt());
    }

    @Test
    public void delinquencyAnsweredAfterTheScreenIsLeft() {
        // The first property's delinquency screen is created and destroyed while its requests are
        // held; settle then lets the answers arrive with no screen left to show them.
        open(NavigationDrawerOptions.DELIQUENCY, R.id.deliquency_grid_view).performItemClick(null, 0, 0);
        synchronized (server.state()) {
            Robolectric.buildActivity(DeliquencyDetailsActivity.class, shadowOf(main.get()).getNextStartedActivity())
                    .setup().pause().stop().destroy();
        }
        Backend.settle();
    }

    @Test
    public void delinquencyNoteEdited() {
        AdapterView<?> properties = open(NavigationDrawerOptions.DELIQUENCY, R.id.deliquency_grid_view);
        // Two properties are listed; the first has 3 units, and clicking the first unit's row
        // opens the notes dialog tagged DeliquencyNotes with its stored balance reason.
        assertEquals(2, properties.getCount());
        properties.performItemClick(null, 0, 0);
        DeliquencyDetailsActivity details = (DeliquencyDetailsActivity) Backend.next(main.get());
        AdapterView<?> units = details.findViewById(R.id.deliquency_grid_view);
        Backend.waitFor(() -> units.getCount() == 3 && units.getChildCount() > 0);
        units.getChildAt(0).performClick();
        Backend.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("DeliquencyNotes") != null);
        DialogFragment notes = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("DeliquencyNotes");
        Backend.waitFor(() -> notes.getDialog() != null && notes.getDialog().isShowing());
        EditText text = notes.getDialog().findViewById(R.id.po_notes);
        assertEquals("Promised payment by 12/20", text.getText().toString());
        // Saving must close the dialog and reload the units, so the new balanceReason shows on the
        // item at position 0 with the count still 3.
        text.setText("Paid half, rest on 12/28");
        notes.getDialog().findViewById(R.id.deliq_save).performClick();
        Backend.waitFor(() -> units.getAdapter() != null && units.getCount() == 3
                && "Paid half, rest on 12/28".equals(((DeliquencyDetails) units.getItemAtPosition(0)).balanceReason));
        assertFalse(notes.isAdded());
    }

    @Test
    public void delinquencyNoteSavedWhileTheScreenTurnsIsKept() {
        open(NavigationDrawerOptions.DELIQUENCY, R.id.deliquency_grid_view).performItemClick(null, 0, 0);
        ActivityController<DeliquencyDetailsActivity> details = Robolectric.buildActivity(DeliquencyDetailsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        AdapterView<?> units = details.get().findViewById(R.id.deliquency_grid_view);
        Backend.waitFor(() -> units.getCount() == 3 && units.getChildCount() > 0);
        units.getChildAt(0).performClick();
        Backend.waitFor(() -> details.get().getSupportFragmentManager().findFragmentByTag("DeliquencyNotes") != null);
        DialogFragment notes = (DialogFragment) details.get().getSupportFragmentManager().findFragmentByTag("DeliquencyNotes");
        Backend.waitFor(() -> notes.getDialog() != null && notes.getDialog().isShowing());
        // Save and recreate happen under the lock, so the save's answer arrives only after the
        // screen has been rebuilt.
        synchronized (server.state()) {
            ((EditText) notes.getDialog().findViewById(R.id.po_notes)).setText("Paid half, rest on 12/28");
            notes.getDialog().findViewById(R.id.deliq_save).performClick();
            details.recreate();
        }
        // After recreate, details.get() is a new activity, so the grid is looked up again; it must
        // load the saved note for the first unit.
        AdapterView<?> again = details.get().findViewById(R.id.deliquency_grid_view);
        Backend.waitFor(() -> again.getAdapter() != null && again.getCount() == 3
                && "Paid half, rest on 12/28".equals(((DeliquencyDetails) again.getItemAtPosition(0)).balanceReason));
        Backend.settle();
    }
}
