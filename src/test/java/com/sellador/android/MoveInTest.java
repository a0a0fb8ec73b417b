package com.sellador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellador.android.activities.MainActivity;
import com.sellador.android.activities.movein.MoveInWorkOrderActivity;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.fragments.movein.AddCommentFragment;
import com.sellador.android.fragments.movein.ImageGalleryFragment;
import com.sellador.android.fragments.movein.MoveInAudioFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Move-ins: the list per property (J14) and the review of a checklist up to its approval (J15).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoveInTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = Backend.server();
    }

    /** The manager logs in and opens Move-Ins from the home drawer. */
    private MainActivity moveIns() {
        Backend.logIn("manager@example.com", "manager123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen opens on the move-out list; it is let load first.
        Backend.waitFor(() -> ((GridView) main.findViewById(R.id.move_out_grid_view)).getCount() > 0);
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) == NavigationDrawerOptions.MOVE_IN) {
                drawer.performItemClick(null, i, i);
            }
        }
        Backend.waitFor(() -> main.findViewById(R.id.moveout_group_holder) == null
                && ((GridView) main.findViewById(R.id.move_out_grid_view)).getCount() > 0);
        return main;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the first checklist of the list. */
    private static Activity checkList(MainActivity main) {
        GridView grid = main.findViewById(R.id.move_out_grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return Backend.next(main);
    }

    /** Opens the checklist's room at the position. */
    private static Activity room(Activity checkList, int position) {
        ListView rooms = checkList.findViewById(R.id.moveout_arealist);
        Backend.waitFor(() -> rooms.getCount() > 0);
        rooms.performItemClick(null, position, position);
        Activity room = Backend.next(checkList);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return room;
    }

    private static View attribute(Activity room, int position) {
        return ((ViewGroup) room.findViewById(R.id.move_out_area_attribute_holder)).getChildAt(position);
    }

    /** Opens the work order of the attribute's row. */
    private static MoveInWorkOrderActivity workOrder(Activity room, View row) {
        row.findViewById(R.id.move_in_area_detail_workorder).performClick();
        return (MoveInWorkOrderActivity) Backend.next(room);
    }

    /** Hands the finished work-order screen's result back to the room screen. */
    private static void close(Activity room, Activity workOrder) {
        ShadowActivity child = shadowOf(workOrder);
        shadowOf(room).receiveResult(workOrder.getIntent(), child.getResultCode(), child.getResultIntent());
    }

    private static GridView grid(FragmentActivity media, Class<?> tab) {
        for (Fragment fragment : media.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.move_out_gallery_grid);
            }
        }
        throw new AssertionError(tab.getSimpleName() + " not shown");
    }

    private static String description(MoveInWorkOrderActivity workOrder) {
        return ((EditText) workOrder.findViewById(R.id.attribute_wo_description)).getText().toString();
    }

    @Test
    public void listShowsTheCheckListsAwaitingApprovalPerProperty() {
        MainActivity main = moveIns();
        GridView grid = main.findViewById(R.id.move_out_grid_view);
        assertEquals(1, grid.getCount());
        View item = grid.getChildAt(0);
        assertEquals("B-201 / 8003", text(item, R.id.move_out_item_unit_no));
        assertEquals("Priya Nair", text(item, R.id.move_out_item_tennent_name));

        Spinner properties = main.findViewById(R.id.dba_selector);
        properties.setSelection(1);
        Backend.waitFor(() -> grid.getCount() == 1 && "Lucas Brown".equals(text(grid.getChildAt(0), R.id.move_out_item_tennent_name)));
    }

    @Test
    public void approvalSendsCommentAndWorkOrderAndLeavesTheList() {
        MainActivity main = moveIns();
        Activity checkList = checkList(main);
        Activity kitchen = room(checkList, 0);

        View countertops = attribute(kitchen, 1);
        assertEquals("Countertops", text(countertops, R.id.move_out_attribute_name));
        countertops.findViewById(R.id.move_in_area_detail_add_comment).performClick();
        ShadowLooper.idleMainLooper();
        AddCommentFragment comment = (AddCommentFragment) ((FragmentActivity) kitchen).getSupportFragmentManager().findFragmentByTag("dialog");
        View dialog = comment.getView();
        assertEquals("Chip on the front edge", text(dialog, R.id.tennant_comments));
        ((EditText) dialog.findViewById(R.id.approver_comments)).setText("Seen, will be fixed");
        dialog.findViewById(R.id.add_comment_submit_btn).performClick();

        MoveInWorkOrderActivity workOrder = workOrder(kitchen, attribute(kitchen, 1));
        ((EditText) workOrder.findViewById(R.id.attribute_wo_description)).setText("Replace the countertop edge");
        workOrder.findViewById(R.id.attribute_wo_save).performClick();
        close(kitchen, workOrder);

        countertops.findViewById(R.id.move_in_area_detail_add_image).performClick();
        FragmentActivity media = (FragmentActivity) Backend.next(kitchen);
        GridView photos = grid(media, ImageGalleryFragment.class);
        assertEquals(2, photos.getCount());
        ImageView photo = (ImageView) ((ViewGroup) photos.getChildAt(0)).getChildAt(0);
        // Picasso shows its placeholder until the photo is fetched from S3, then a PicassoDrawable.
        Backend.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        ((ViewGroup) ((ViewGroup) media.findViewById(R.id.pager_title_strip)).getChildAt(0)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid(media, MoveInAudioFragment.class).getCount());
        media.finish();

        shadowOf(checkList).clickMenuItem(R.id.action_approve_movein);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(checkList::isFinishing);
        Backend.waitFor(() -> main.findViewById(R.id.move_out_fragment_holder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.move_out_grid_view).getVisibility());

        synchronized (server.state()) {
            JsonObject attribute = server.state().getAsJsonArray("moveIns").get(0).getAsJsonObject()
                    .getAsJsonArray("roomTypes").get(0).getAsJsonObject().getAsJsonArray("attributes").get(1).getAsJsonObject();
            assertEquals("Seen, will be fixed", attribute.get("approvalComments").getAsString());
            String workOrderId = attribute.getAsJsonObject("workOrderData").get("workOrderId").getAsString();
            boolean created = false;
            for (JsonElement wo : server.state().getAsJsonArray("workOrders")) {
                created |= wo.getAsJsonObject().get("workOrderId").getAsString().equals(workOrderId)
                        && wo.getAsJsonObject().get("description").getAsString().equals("Replace the countertop edge");
            }
            assertTrue(created);
        }
    }

    @Test
    public void workOrderOfAnotherItemOpensEmptyAfterOneWasLeftUnsaved() {
        Activity checkList = checkList(moveIns());
        Activity kitchen = room(checkList, 0);

        MoveInWorkOrderActivity workOrder = workOrder(kitchen, attribute(kitchen, 1));
        ((EditText) workOrder.findViewById(R.id.attribute_wo_description)).setText("Replace the countertop edge");
        workOrder.findViewById(R.id.attribute_wo_save).performClick();
        close(kitchen, workOrder);
        workOrder = workOrder(kitchen, attribute(kitchen, 1));
        assertEquals("Replace the countertop edge", description(workOrder));
        shadowOf(workOrder).clickMenuItem(android.R.id.home);
        close(kitchen, workOrder);
        kitchen.finish();

        Activity livingRoom = room(checkList, 1);
        View windows = attribute(livingRoom, 2);
        assertEquals("Windows / Blinds", text(windows, R.id.move_out_attribute_name));
        assertEquals("", description(workOrder(livingRoom, windows)));
    }
}
