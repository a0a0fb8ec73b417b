/*
 * Drives the work-order screens under Robolectric against the server that setUp gets from
 * Backend.server() before each test, and checks both what the screens show and what reached the
 * server's JSON state. logIn builds MainActivity and waits for the local cache; open, numbers and
 * view then move through the drawer, the order grid and a single order, while media, tab,
 * takePhoto and item work the screens an order starts. Results between activities are handed over
 * by answer, because nothing finishes into its caller on its own here. Submission services are
 * never started by the system: their queued intents are found with started and run with
 * runService, and the outcome is polled with Backend.waitFor against stored, status or the local
 * WorkOrderController copy. setOnline switches the connectivity shadow to reach the offline paths.
 */
package com.sellador.android;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellador.android.activities.AddTableRowActivity;
import com.sellador.android.activities.ImageEditActivity;
import com.sellador.android.activities.ImagePreviewActivity;
import com.sellador.android.activities.MainActivity;
import com.sellador.android.activities.WorkOrderActivity;
import com.sellador.android.activities.WorkOrderDetailsActivity;
import com.sellador.android.activities.WorkOrderMediaActivity;
import com.sellador.android.adapters.WorkOrderActivityAdapter;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.fragments.WorkOrderAudioFragment;
import com.sellador.android.fragments.WorkOrderImageFragment;
import com.sellador.android.fragments.WorkOrderVideoFragment;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.model.workorder.WorkOrderStatusActivity;
import com.sellador.android.service.InProgressUpdateService;
import com.sellador.android.service.MoveOutSubmitJob;
import com.sellador.android.service.SubmitOfflineService;
import com.sellador.android.service.SubmitWorkOrderService;
import com.sellador.android.service.UpdateWOSubmitService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Work orders: the lists by bucket and property (offline from the local copy), create with a
 * photo, view with history, media, assign, start (also offline), work performed and items with
 * update and technician complete, close.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTest {

    /**
     * The Robolectric application shared by the controllers, the connectivity shadow and the
     * started-service queue read by started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp; stored and status read its state() to see what the app sent.
     */
    private StandInServer server;
    /**
     * Null until logIn runs, so open, view and newWorkOrder all need a logIn first; a second logIn
     * replaces it with a new MainActivity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Runs before every test, so each test has the server reference that stored and status
        // read.
        server = Backend.server();
    }

    /**
     * Logs in through Backend, runs MainActivity through its whole start with setup(), then polls
     * until all four local collections are non-empty, so the lists and spinners opened later read
     * a filled cache.
     */
    private void logIn(String email, String password) {
        Backend.logIn(email, password);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // One controller is made and then read again on every poll of the lambda below.
        WorkOrderController cache = new WorkOrderController(app);
        // The move-out list, the drawer's first entry, must have its answer before it is left.
        Backend.waitFor(() -> cache.getAllWorkOrderCategories().size() > 0 && cache.getAllItemCategories().size() > 0
                && cache.getDBAWithEmployees().size() > 0 && new MoveoutController(app).getAllMoveouts().size() > 0);
    }

    /**
     * Clicks each drawer position whose item is the given enum constant; if none matches nothing
     * is clicked and the grid already showing is returned.
     */
    private GridView open(NavigationDrawerOptions option) {
        ListView drawer = main.get().findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Identity comparison is enough because the drawer's items are the enum constants
            // themselves.
            if (drawer.getItemAtPosition(i) == option) {
                drawer.performItemClick(null, i, i);
            }
        }
        // Runs the tasks the click posted before the progress view is polled, so the wait below
        // sees the load the click began.
        ShadowLooper.idleMainLooper();
        // The grid is read only once the progress indicator is hidden, that is, once the fetch or
        // local read has ended.
        Backend.waitFor(() -> !main.get().findViewById(R.id.work_order_progress).isShown());
        // Looked up by id from the current layout after the switch, not kept from an earlier call.
        return main.get().findViewById(R.id.work_orders);
    }

    /**
     * Returns the work-order numbers in adapter order, for example [WO-1005, WO-1006] for the
     * closed list.
     */
    private static List<String> numbers(GridView list) {
        List<String> numbers = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter or a hidden grid yields an empty list, which is how the offline open
        // list reads as List.of().
        for (int i = 0; adapter != null && list.isShown() && i < adapter.getCount(); i++) {
            numbers.add(((WorkOrder) adapter.getItem(i)).workOrderNumber);
        }
        return numbers;
    }

    /**
     * The number must be in the grid: indexOf gives -1 otherwise, and that position is clicked as
     * it stands.
     */
    private WorkOrderActivity view(GridView list, String number) {
        int position = numbers(list).indexOf(number);
        list.performItemClick(null, position, position);
        // The click starts the order's screen, which Backend.next returns as the next started
        // activity of MainActivity.
        return (WorkOrderActivity) Backend.next(main.get());
    }

    /**
     * Scans the server's workOrders array for the id held as text, such as "1009", and returns
     * null when none matches.
     */
    private static JsonObject stored(StandInServer server, String id) {
        // Holds the state object's monitor while scanning, so the array is not read halfway
        // through a change made under the same lock.
        synchronized (server.state()) {
            for (JsonElement order : server.state().getAsJsonArray("workOrders")) {
                if (order.getAsJsonObject().get("workOrderId").getAsString().equals(id)) {
                    // A deep copy is returned, so later changes on the server do not alter what a
                    // test has already read.
                    return order.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }

    /**
     * The id must exist, because stored returns null for an unknown one and get would then fail.
     */
    private static int status(StandInServer server, String id) {
        return stored(server, id).get("workOrderStatusId").getAsInt();
    }

    /** Delivers the finished screen's result to the screen that started it. */
    private static void answer(Activity caller, Activity finished) {
        // Uses the finished screen's own intent as the request and its result code and intent as
        // the answer.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Idles so that the work the caller posts on receiving the result runs before the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicking the media item only queues an intent; the media screen is then built from that very
     * intent, so it gets the order's extras.
     */
    private static ActivityController<WorkOrderMediaActivity> media(WorkOrderActivity wo) {
        shadowOf(wo).clickMenuItem(R.id.action_wo_media);
        // The controller is returned rather than the activity, so tests can pause, resume or
        // recreate the screen.
        return Robolectric.buildActivity(WorkOrderMediaActivity.class, shadowOf(wo).getNextStartedActivity()).setup();
    }

    /**
     * Returns the view of the first attached fragment of the given type, and fails when none is
     * attached, for example a pager page not yet created.
     */
    private static View page(FragmentActivity media, Class<?> type) {
        for (Fragment fragment : media.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Position 1 holds the video page and 2 the voice page in these tests.
     */
    private static View tab(FragmentActivity media, int position, Class<?> type) {
        ((ViewPager) media.findViewById(R.id.work_order_media_view_pager)).setCurrentItem(position);
        // Idles so the pager creates and attaches the page's fragment before page looks for it.
        ShadowLooper.idleMainLooper();
        return page(media, type);
    }

    /** Answers the capture intent as a camera app does, then saves the editor that follows. */
    private void takePhoto(FragmentActivity media, int button) throws IOException {
        // The button is looked up inside the photo page, so the photo tab must be the one
        // attached.
        page(media, WorkOrderImageFragment.class).findViewById(button).performClick();
        // The request the click started is answered at once, as a camera would answer it.
        Backend.answerCapture(media, shadowOf(media).getNextStartedActivityForResult().intent);
        // The photo editor is the activity the media screen starts after the capture result.
        Activity edit = Backend.next(media);
        // Moves the main looper's clock on by 1100 ms, so tasks the editor posted with a delay run
        // before it is saved.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        edit.findViewById(R.id.add_image_attach).performClick();
        // Returns only once the editor is finishing, so callers read the media lists after the
        // save.
        Backend.waitFor(edit::isFinishing);
    }

    /** The next started service of the given class, passing over others, or null. */
    private Intent started(Class<? extends Service> type) {
        // getNextStartedService removes each intent it returns, so intents of other classes passed
        // over here are lost to later calls.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        // Null once the queue holds no intent of that class, which the refusal and offline tests
        // assert.
        return intent;
    }

    /** Runs the next started service of the given class as the system would. */
    private void runService(Class<? extends Service> type) {
        // A one-element array lets the polling lambda hand the found intent out of the wait.
        Intent[] found = new Intent[1];
        // Polls because the app may queue the start after the triggering click has returned.
        Backend.waitFor(() -> (found[0] = started(type)) != null);
        // Builds the service with the app's own intent and delivers one start with flags 0 and
        // start id 1, as the system would.
        Robolectric.buildService(type, found[0]).create().startCommand(0, 1);
    }

    /**
     * Only the active network changes; no connectivity broadcast is sent, so the offline test
     * sends CONNECTIVITY_ACTION itself.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online is a connected Wi-Fi network; offline is no active network at all.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Opens the create screen and fills only the description, leaving request type and category
     * unset, which the refusal test relies on.
     */
    private static WorkOrderActivity newWorkOrder(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_create_wo);
        WorkOrderActivity wo = (WorkOrderActivity) Backend.next(main);
        Spinner tenants = wo.findViewById(R.id.wo_tenant);
        // The tenant spinner is filled asynchronously, so the form is used only once it holds at
        // least one tenant.
        Backend.waitFor(() -> tenants.getAdapter() != null && tenants.getAdapter().getCount() > 0);
        ((EditText) wo.findViewById(R.id.wo_description)).setText("Leaking radiator valve");
        return wo;
    }

    @Test
    public void listsFollowBucketAndPropertyAndShowTheLocalCopyOffline() {
        // Each property shows one pending order; the first property, selected at start, shows
        // WO-1001.
        logIn("manager@example.com", "manager123");
        GridView list = open(NavigationDrawerOptions.OPEN_WORKORDERS);
        assertEquals(List.of("WO-1001"), numbers(list));
        ((Spinner) main.get().findViewById(R.id.dba_selector)).setSelection(1);
        // Idles so the reload started by choosing the second property runs; the same grid then
        // shows WO-1002.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("WO-1002"), numbers(list));
        assertEquals(List.of("WO-1003"), numbers(open(NavigationDrawerOptions.ASSIGNED_WORKORDERS)));
        assertEquals(List.of("WO-1005", "WO-1006"), numbers(open(NavigationDrawerOptions.CLOSED_WORKORDERS)));
        assertEquals(List.of("WO-1004"), numbers(open(NavigationDrawerOptions.INP_WORKORDERS)));

        // With no network the in-progress list still shows WO-1004 from the local copy, while the
        // open list reads empty.
        setOnline(false);
        assertEquals(List.of("WO-1004"), numbers(open(NavigationDrawerOptions.INP_WORKORDERS)));
        assertEquals(List.of(), numbers(open(NavigationDrawerOptions.OPEN_WORKORDERS)));

        // In progress, fetched last, keeps the technician's local assigned orders for My offline.
        setOnline(true);
        // Logs in again as the technician, which replaces main with a new screen.
        logIn("tech@example.com", "tech123");
        assertEquals(List.of("WO-1003"), numbers(open(NavigationDrawerOptions.MY_WORKORDERS)));
        assertEquals(List.of("WO-1004"), numbers(open(NavigationDrawerOptions.INP_WORKORDERS)));
        // Offline after the in-progress fetch, the technician's list still shows WO-1003 from the
        // local copy.
        setOnline(false);
        assertEquals(List.of("WO-1003"), numbers(open(NavigationDrawerOptions.MY_WORKORDERS)));
    }

    @Test
    public void createdOrderAppearsPendingWithItsUploadedPhoto() throws IOException {
        logIn("manager@example.com", "manager123");
        GridView list = open(NavigationDrawerOptions.OPEN_WORKORDERS);
        // The open list is loaded first, so it can be polled later for the new order.
        WorkOrderActivity wo = newWorkOrder(main.get());
        // Opens the request-type dialog, tagged WO_REQUEST_TYPE, whose first row is then chosen.
        wo.findViewById(R.id.wo_request_type).performClick();
        // Idles so the dialog is shown and its list exists before it is read.
        ShadowLooper.idleMainLooper();
        DialogFragment types = (DialogFragment) wo.getSupportFragmentManager().findFragmentByTag("WO_REQUEST_TYPE");
        ((ListView) types.getDialog().findViewById(R.id.request_type_list)).performItemClick(null, 0, 0);
        ((Spinner) wo.findViewById(R.id.wo_category)).setSelection(2);
        // Before the submit, the photo is taken on the media screen and that screen's result is
        // delivered back to the order.
        FragmentActivity media = media(wo).get();
        takePhoto(media, R.id.add_picture_before);
        media.finish();
        answer(wo, media);

        // Submitting finishes the screen at once; the upload itself waits in
        // SubmitWorkOrderService until runService runs it.
        shadowOf(wo).clickMenuItem(R.id.action_wo_submit);
        assertTrue(wo.isFinishing());
        runService(SubmitWorkOrderService.class);
        // The new order is numbered after the existing ones, WO-1009, and shows up in the open
        // list once the upload is done.
        Backend.waitFor(() -> numbers(list).contains("WO-1009"));
        JsonObject created = stored(server, "1009");
        assertEquals(1, created.get("workOrderStatusId").getAsInt());
        // Category spinner position 2 is stored as category id 3 in this data.
        assertEquals(3, created.get("workOrderCategoryId").getAsInt());
        assertEquals("Daniel Reyes", created.get("tenantName").getAsString());
        JsonArray attachments = created.getAsJsonArray("attachments");
        assertEquals(1, attachments.size());
        // The stored attachment URL is opened and its first two bytes are compared, so the photo's
        // content, not only a record of it, reached the server.
        try (InputStream photo = new URL(attachments.get(0).getAsJsonObject().get("uploadedAttachment").getAsString()).openStream()) {
            assertEquals(0xFF, photo.read());
            assertEquals(0xD8, photo.read());
        }
    }

    @Test
    public void requiredFieldLeftEmptyIsRefused() {
        logIn("manager@example.com", "manager123");
        open(NavigationDrawerOptions.OPEN_WORKORDERS);
        WorkOrderActivity wo = newWorkOrder(main.get());
        // Submitting with request type and category unset shows the toast and keeps the screen
        // open.
        shadowOf(wo).clickMenuItem(R.id.action_wo_submit);
        assertEquals("Request type is required", ShadowToast.getTextOfLatestToast());
        assertFalse(wo.isFinishing());
        // No submission service was queued, so started drains the queue and returns null.
        assertNull(started(SubmitWorkOrderService.class));
    }

    @Test
    public void existingOrderOpensReadOnlyWithItsMediaAndHistory() {
        logIn("manager@example.com", "manager123");
        // WO-1005 comes from the closed list, and its screen opens with its fields disabled.
        WorkOrderActivity wo = view(open(NavigationDrawerOptions.CLOSED_WORKORDERS), "WO-1005");
        assertFalse(wo.findViewById(R.id.wo_description).isEnabled());
        assertEquals("Smoke detector chirping in hallway", ((TextView) wo.findViewById(R.id.wo_description)).getText().toString());
        assertEquals("A-101", ((TextView) wo.findViewById(R.id.wo_unit_text)).getText().toString());
        FragmentActivity media = media(wo).get();
        // The after-photo grid holds the order's one stored photo, while the add button for it is
        // hidden.
        GridView after = page(media, WorkOrderImageFragment.class).findViewById(R.id.work_order_media_after);
        assertEquals(1, after.getCount());
        assertFalse(page(media, WorkOrderImageFragment.class).findViewById(R.id.add_picture_after).isShown());

        // The history item starts the details screen, whose list has one row per status entry,
        // four for this order.
        shadowOf(wo).clickMenuItem(R.id.action_wo_history);
        Activity history = Backend.next(wo);
        assertTrue(history instanceof WorkOrderDetailsActivity);
        RecyclerView rows = history.findViewById(R.id.workorder_activity_list);
        assertEquals(4, rows.getAdapter().getItemCount());
    }

    @Test
    public void historyRowReusedForAnotherEntryShowsItsStatusesAndNotes() {
        // An entry with no statuses or notes is bound first, so the same holder then shows a full
        // entry.
        WorkOrderStatusActivity bare = new WorkOrderStatusActivity();
        WorkOrderStatusActivity full = new WorkOrderStatusActivity();
        full.currentStatus = "Assigned";
        full.oldStatus = "Pending";
        full.comments = "Urgent";
        WorkOrderActivityAdapter adapter = new WorkOrderActivityAdapter(app, List.of(bare, full));
        // The parent is a bare FrameLayout and view type 0; the holder is made once and bound
        // twice.
        WorkOrderActivityAdapter.WoStatusHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // After the second bind each view must be visible again, not left as the bare entry's bind
        // set it.
        assertEquals(View.VISIBLE, holder.toStatus.getVisibility());
        assertEquals(View.VISIBLE, holder.fromStatus.getVisibility());
        assertEquals(View.VISIBLE, holder.notes.getVisibility());
    }

    @Test
    public void photosArePreviewedAndEditedVideoAndVoiceRecordedAndDeleted() throws IOException {
        logIn("tech@example.com", "tech123");
        // WO-1004 is in progress and already has one before photo.
        WorkOrderActivity wo = view(open(NavigationDrawerOptions.INP_WORKORDERS), "WO-1004");
        ActivityController<WorkOrderMediaActivity> screen = media(wo);
        FragmentActivity media = screen.get();
        View photos = page(media, WorkOrderImageFragment.class);
        assertEquals(1, ((GridView) photos.findViewById(R.id.work_order_media_before)).getCount());
        takePhoto(media, R.id.add_picture_after);
        GridView after = photos.findViewById(R.id.work_order_media_after);
        // Idles so the after grid shows the new photo before it is counted and clicked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, after.getCount());
        // Clicking the photo starts the preview screen, whose pager has one page for the one after
        // photo.
        after.performItemClick(null, 0, 0);
        Activity preview = Backend.next(media);
        assertTrue(preview instanceof ImagePreviewActivity);
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.image_preview_pager)).getAdapter().getCount());
        // the preview shows the photo's centred square, unscaled
        BitmapFactory.Options photo = new BitmapFactory.Options();
        // Reads only the stored file's width and height, without decoding its pixels.
        photo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(wo.getApp().getCurrentWorkOrder().media.images.afterImages.get(0).localPath, photo);
        // The first ImageView inside the pager is the one showing the photo.
        ImageView shown = MoveOutTest.findFirst(preview.findViewById(R.id.image_preview_pager), ImageView.class);
        // Each poll moves the clock on by 200 ms until the loaded drawable has replaced what was
        // shown first.
        Backend.waitFor(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return shown.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        // The expected side is the shorter edge, so a 400 by 300 photo is shown as 300 by 300.
        int side = Math.min(photo.outWidth, photo.outHeight);
        assertEquals(side, shown.getDrawable().getIntrinsicWidth());
        assertEquals(side, shown.getDrawable().getIntrinsicHeight());
        // The edit item starts ImageEditActivity with the photo's local path as its
        // attributeImagePath extra.
        shadowOf(preview).clickMenuItem(R.id.edit_preview_image);
        Intent edit = shadowOf(preview).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(wo.getApp().getCurrentWorkOrder().media.images.afterImages.get(0).localPath,
                edit.getStringExtra("attributeImagePath"));

        // Switches to the video page, which the pager creates on selection.
        View videos = tab(media, 1, WorkOrderVideoFragment.class);
        videos.findViewById(R.id.add_video_after).performClick();
        Intent capture = shadowOf(media).getNextStartedActivityForResult().intent;
        // a camera that answers with no video adds none
        shadowOf(media).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(wo.getApp().getCurrentWorkOrder().media.videos.afterVideos.isEmpty());
        // A second capture request is made and this time answered with a file.
        videos.findViewById(R.id.add_video_after).performClick();
        capture = shadowOf(media).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // A small file in the cache directory is enough as the clip the camera returns.
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The result is delivered while the screen is paused and resumed afterwards, the order in
        // which the system delivers results.
        screen.pause();
        shadowOf(media).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        screen.resume();
        GridView afterVideos = videos.findViewById(R.id.work_order_media_after);
        assertEquals(1, afterVideos.getCount());
        // The order keeps its own copy of the clip, at the local path checked here and removed on
        // delete.
        File copy = new File(wo.getApp().getCurrentWorkOrder().media.videos.afterVideos.get(0).localPath);
        assertTrue(copy.exists());
        afterVideos.performItemClick(null, 0, 0);
        Intent play = shadowOf(media).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertEquals("content", play.getData().getScheme());
        // Checking an item opens the grid's choice action mode; its private field is read by
        // reflection to reach the contextual delete item.
        afterVideos.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(afterVideos, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, afterVideos.getCount());
        // Deleting the clip removes it from the grid and removes the order's copy from disk.
        assertFalse(copy.exists());

        // Switches to the voice page, which starts a recorder screen for an after note.
        View voices = tab(media, 2, WorkOrderAudioFragment.class);
        voices.findViewById(R.id.add_voice_after).performClick();
        Activity recorder = Backend.next(media);
        // Moves the clock on by 600 ms so some recording time has passed before stop.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        recorder.findViewById(R.id.stop_record).performClick();
        shadowOf(recorder).clickMenuItem(R.id.save_record);
        // The recorder's saved result is handed back to the media screen, which adds the note to
        // the after list.
        answer(media, recorder);
        assertEquals(1, ((GridView) voices.findViewById(R.id.work_order_media_after)).getCount());
        String note = wo.getApp().getCurrentWorkOrder().media.audios.afterAudios.get(0).localPath;
        assertTrue(new File(note).exists());

        // a note the player cannot load shows an error, and play works again once it can
        ((GridView) voices.findViewById(R.id.work_order_media_after)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // The player is a framework fragment, found through getFragmentManager rather than the
        // support manager.
        View player = media.getFragmentManager().findFragmentByTag("voicePlay").getView();
        // No media info is registered for the note yet, so the shadow player fails and the state
        // text shows the error string.
        player.findViewById(R.id.frag_play_voice).performClick();
        assertEquals(app.getString(R.string.error), ((TextView) player.findViewById(R.id.player_state)).getText().toString());
        // Stopping resets the player before the second play.
        player.findViewById(R.id.frag_stop_voice).performClick();
        // Registers the note's file as a 3000 ms clip with no preparation delay, so the next play
        // can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note), new ShadowMediaPlayer.MediaInfo(3000, 0));
        player.findViewById(R.id.frag_play_voice).performClick();
        ShadowLooper.idleMainLooper();
        // The state text starts with the playing string, followed by whatever the player appends.
        assertTrue(((TextView) player.findViewById(R.id.player_state)).getText().toString().startsWith(app.getString(R.string.player_playing)));
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsKept() throws IOException {
        logIn("tech@example.com", "tech123");
        WorkOrderActivity wo = view(open(NavigationDrawerOptions.INP_WORKORDERS), "WO-1004");
        ActivityController<WorkOrderMediaActivity> screen = media(wo);
        // The capture request is made on the first instance of the media screen.
        page(screen.get(), WorkOrderImageFragment.class).findViewById(R.id.add_picture_after).performClick();
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The screen is recreated between the request and its answer, as happens on rotation.
        screen.recreate();
        // The answer goes to the new instance, which must still know where the photo was to be
        // saved.
        File photo = Backend.answerCapture(screen.get(), capture);
        assertEquals(photo.getPath(), wo.getApp().getCurrentWorkOrder().media.images.afterImages.get(0).localPath);
        // The editor started afterwards is given the same path that the order now lists.
        assertEquals(photo.getPath(), shadowOf(screen.get()).getNextStartedActivity().getStringExtra("attributeImagePath"));
    }

    /** Opens the pending WO-1001 and its assign dialog. */
    private DialogFragment assignDialog(GridView list) {
        // WO-1001 is the open list's only order for the first property.
        WorkOrderActivity wo = view(list, "WO-1001");
        shadowOf(wo).clickMenuItem(R.id.action_wo_assign);
        ShadowLooper.idleMainLooper();
        // The assign dialog is a support DialogFragment tagged WO_ASSIGN.
        DialogFragment dialog = (DialogFragment) wo.getSupportFragmentManager().findFragmentByTag("WO_ASSIGN");
        ListView employees = dialog.getDialog().findViewById(R.id.workorder_user_assignes);
        // The employee list is filled asynchronously, so the dialog is returned only once its
        // adapter is set.
        Backend.waitFor(() -> employees.getAdapter() != null);
        return dialog;
    }

    @Test
    public void pendingOrderIsAssigned() {
        logIn("manager@example.com", "manager123");
        GridView list = open(NavigationDrawerOptions.OPEN_WORKORDERS);
        DialogFragment dialog = assignDialog(list);
        Activity wo = dialog.requireActivity();
        ListView employees = dialog.getDialog().findViewById(R.id.workorder_user_assignes);
        // Chooses the first employee, adds a note and confirms.
        employees.performItemClick(null, 0, 0);
        ((EditText) dialog.getDialog().findViewById(R.id.assignee_comments)).setText("Before Friday");
        dialog.getDialog().findViewById(R.id.assign).performClick();
        // The order's screen finishes once the assignment is sent.
        Backend.waitFor(wo::isFinishing);
        // WO-1001 was the open list's only order, so the empty view is shown once the list
        // reloads.
        Backend.waitFor(() -> main.get().findViewById(R.id.no_data_view).isShown());
        JsonObject assigned = stored(server, "1001");
        // Server status id 5 and assignee "502" are the values this data gives after the
        // assignment.
        assertEquals(5, assigned.get("workOrderStatusId").getAsInt());
        assertEquals("502", assigned.get("workAssignedTo").getAsString());
        // The order now appears in the assigned list.
        assertTrue(numbers(open(NavigationDrawerOptions.ASSIGNED_WORKORDERS)).contains("WO-1001"));
    }

    @Test
    public void assigneesRefusedAfterTheDialogIsClosedAreDropped() {
        logIn("manager@example.com", "manager123");
        WorkOrderActivity wo = view(open(NavigationDrawerOptions.OPEN_WORKORDERS), "WO-1001");
        // The state's monitor is held while every token is expired and the dialog is opened and
        // then cancelled, so any server code that locks the same object waits until the dialog is
        // gone.
        synchronized (server.state()) {
            for (Map.Entry<String, JsonElement> token : server.state().getAsJsonObject("tokens").entrySet()) {
                // An expires value of 0 makes each stored token expired, so the employee request
                // is refused.
                token.getValue().getAsJsonObject().addProperty("expires", 0);
            }
            shadowOf(wo).clickMenuItem(R.id.action_wo_assign);
            ShadowLooper.idleMainLooper();
            DialogFragment dialog = (DialogFragment) wo.getSupportFragmentManager().findFragmentByTag("WO_ASSIGN");
            // Cancelling closes the dialog before the refusal can arrive.
            dialog.getDialog().findViewById(R.id.cancel_assign).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Lets outstanding work finish; the refusal that arrives late must not finish the order's
        // screen.
        Backend.settle();
        assertFalse(wo.isFinishing());
    }

    @Test
    public void assignmentWithNoAssigneeIsRefused() {
        logIn("manager@example.com", "manager123");
        DialogFragment dialog = assignDialog(open(NavigationDrawerOptions.OPEN_WORKORDERS));
        Activity wo = dialog.requireActivity();
        // Assigning with no employee chosen shows the toast, keeps the screen open and leaves the
        // server status at 1.
        dialog.getDialog().findViewById(R.id.assign).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Select an assignee", ShadowToast.getTextOfLatestToast());
        assertFalse(wo.isFinishing());
        assertEquals(1, status(server, "1001"));
    }

    @Test
    public void assignedOrderIsStarted() {
        logIn("tech@example.com", "tech123");
        GridView list = open(NavigationDrawerOptions.MY_WORKORDERS);
        WorkOrderActivity wo = view(list, "WO-1003");
        // Starting changes the local copy to status 2 before any service runs.
        shadowOf(wo).clickMenuItem(R.id.action_wo_start);
        assertEquals(2, new WorkOrderController(app).getWorkOrder("1003").workOrderStatusId);
        // The two services run in this order: InProgressUpdateService first, then
        // UpdateWOSubmitService.
        runService(InProgressUpdateService.class);
        runService(UpdateWOSubmitService.class);
        // The local flag is set once the server has accepted the start.
        Backend.waitFor(() -> new WorkOrderController(app).getWorkOrder("1003").isUpdatedToProgress);
        assertEquals(2, status(server, "1003"));
        assertTrue(numbers(open(NavigationDrawerOptions.INP_WORKORDERS)).contains("WO-1003"));
    }

    @Test
    public void startsQueuedTogetherAreEachSentAndARestartWithoutIntentStops() {
        logIn("tech@example.com", "tech123");
        // Both lists are opened first so their orders are fetched before the service is used.
        open(NavigationDrawerOptions.INP_WORKORDERS);
        open(NavigationDrawerOptions.MY_WORKORDERS);
        UpdateWOSubmitService service = Robolectric.buildService(UpdateWOSubmitService.class).create().get();
        // The service's handler is read by reflection to get the looper of its worker thread.
        Looper looper = ReflectionHelpers.<Handler>getField(service, "mServiceHandler").getLooper();
        // both starts arrive before the service's thread takes the first
        shadowOf(looper).pause();
        // Start ids 1 and 2, one per order.
        service.onStartCommand(new Intent().putExtra("WORK_ORDER_ID", "1003"), 0, 1);
        service.onStartCommand(new Intent().putExtra("WORK_ORDER_ID", "1004"), 0, 2);
        // Releasing the looper lets the worker take both queued starts; WO-1003 must then reach
        // status 2.
        shadowOf(looper).unPause();
        Backend.waitFor(() -> status(server, "1003") == 2);

        // the system restarts the sticky service with no intent
        UpdateWOSubmitService restarted = Robolectric.buildService(UpdateWOSubmitService.class).create().get();
        // A restart with no intent has no order to send, and the service stops itself.
        restarted.onStartCommand(null, 0, 1);
        Backend.waitFor(() -> shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void startMadeOfflineIsSentOnceTheNetworkIsBack() {
        logIn("tech@example.com", "tech123");
        GridView list = open(NavigationDrawerOptions.MY_WORKORDERS);
        // The network goes away after the list is loaded, so the order opens from the local copy.
        setOnline(false);
        WorkOrderActivity wo = view(list, "WO-1003");
        shadowOf(wo).clickMenuItem(R.id.action_wo_start);
        // Neither the offline queue service nor the in-progress service is started while offline.
        assertNull(started(SubmitOfflineService.class));
        assertNull(started(InProgressUpdateService.class));
        // The server still holds status 5 for WO-1003.
        assertEquals(5, status(server, "1003"));

        setOnline(true);
        // The broadcast lets the app notice the network has returned; idling runs its receivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The queued offline start is sent by SubmitOfflineService and then UpdateWOSubmitService.
        runService(SubmitOfflineService.class);
        runService(UpdateWOSubmitService.class);
        Backend.waitFor(() -> new WorkOrderController(app).getWorkOrder("1003").isUpdatedToProgress);
        assertEquals(2, status(server, "1003"));
        // the move-out uploads waiting for the network are looked at too
        assertNotNull(started(MoveOutSubmitJob.class));
    }

    /** Adds (or, given a row, edits) an item of the Plumbing Supplies category. */
    private void item(WorkOrderActivity wo, View row, String search, String quantity) {
        // A null row adds a new item; a given row is clicked to edit that item.
        if (row == null) {
            shadowOf(wo).clickMenuItem(R.id.action_wo_add_item);
        } else {
            row.performClick();
        }
        // A window of its own has the focus that the item suggestions need.
        Activity rows = Robolectric.buildActivity(AddTableRowActivity.class, shadowOf(wo).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        // The item's name is typed and its one suggestion chosen from the dropdown.
        AutoCompleteTextView items = rows.findViewById(R.id.wo_item_autoComplete);
        items.requestFocus();
        items.setText(search);
        // Filtering runs asynchronously, so the dropdown is shown only once exactly one suggestion
        // matches.
        Backend.waitFor(() -> items.getAdapter().getCount() == 1);
        items.showDropDown();
        ShadowLooper.idleMainLooper();
        // The dropdown's list is reached through the popup field read by reflection.
        ListView suggestions = ReflectionHelpers.<ListPopupWindow>getField(items, "mPopup").getListView();
        // The suggestion's own child view is passed to the click, as a touch would pass it.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        ((EditText) rows.findViewById(R.id.item_quantity)).setText(quantity);
        rows.findViewById(R.id.save_table_row).performClick();
        // The row screen's result is handed back, which adds or replaces the row in the order.
        answer(wo, rows);
    }

    @Test
    public void itemsAreUpdatedAndTheWorkIsCompletedWithAfterPhoto() throws IOException {
        logIn("tech@example.com", "tech123");
        GridView list = open(NavigationDrawerOptions.INP_WORKORDERS);
        WorkOrderActivity wo = view(list, "WO-1004");
        ViewGroup rows = wo.findViewById(R.id.wo_items);
        // WO-1004 already has one item row, so adding one makes two.
        item(wo, null, "cart", "2");
        assertEquals(2, rows.getChildCount());
        // The second row is edited to another item and quantity 3, and its text shows the item,
        // quantity and amount.
        item(wo, rows.getChildAt(1), "trap", "3");
        assertEquals("P-trap 1-1/2 in  x 3  $21.75", ((TextView) rows.getChildAt(1).findViewById(R.id.wo_item)).getText().toString());
        // The update queues SubmitWorkOrderService, which sends both items.
        shadowOf(wo).clickMenuItem(R.id.action_wo_update);
        runService(SubmitWorkOrderService.class);
        Backend.waitFor(() -> stored(server, "1004").getAsJsonArray("workOrderItems").size() == 2);
        JsonObject added = stored(server, "1004").getAsJsonArray("workOrderItems").get(1).getAsJsonObject();
        // The edited row is sent as item 9002 with quantity 3.
        assertEquals("9002", added.get("itemId").getAsString());
        assertEquals(3, added.get("quantity").getAsInt());

        // Waits for the order to be back in the list and in the local copy before opening it
        // again.
        Backend.waitFor(() -> numbers(list).contains("WO-1004") && new WorkOrderController(app).getWorkOrder("1004") != null);
        wo = view(list, "WO-1004");
        FragmentActivity media = media(wo).get();
        takePhoto(media, R.id.add_picture_after);
        media.finish();
        answer(wo, media);
        shadowOf(wo).clickMenuItem(R.id.action_wo_complete);
        ShadowLooper.idleMainLooper();
        // The work-performed dialog is a framework DialogFragment, found through
        // getFragmentManager.
        android.app.DialogFragment performed = (android.app.DialogFragment) wo.getFragmentManager().findFragmentByTag("WO_WORK_PERFORMED");
        ((EditText) performed.getDialog().findViewById(R.id.work_performed)).setText("Replaced the thermostat");
        performed.getDialog().findViewById(R.id.submit_workorder).performClick();
        // Completing queues SubmitWorkOrderService, which brings the server to status 6.
        runService(SubmitWorkOrderService.class);
        Backend.waitFor(() -> status(server, "1004") == 6);
        // Once completed, the order leaves the local copy and the in-progress list.
        Backend.waitFor(() -> new WorkOrderController(app).getWorkOrder("1004") == null && !numbers(list).contains("WO-1004"));
        JsonObject completed = stored(server, "1004");
        assertEquals("Replaced the thermostat", completed.get("describeWorkPerformed").getAsString());
        // The second attachment follows the before photo the order already had, and holds
        // attachment status 2.
        JsonObject photo = completed.getAsJsonArray("attachments").get(1).getAsJsonObject();
        assertEquals(2, photo.get("workOrderAttachmentStatusId").getAsInt());
    }

    @Test
    public void updateThatCannotReachTheServerIsNoLongerInProgress() throws IOException {
        logIn("tech@example.com", "tech123");
        WorkOrderActivity wo = view(open(NavigationDrawerOptions.INP_WORKORDERS), "WO-1004");
        shadowOf(wo).clickMenuItem(R.id.action_wo_update);
        Intent[] update = new Intent[1];
        // The update's intent is caught before the service is built, so the address can change
        // first.
        Backend.waitFor(() -> (update[0] = started(SubmitWorkOrderService.class)) != null);
        // the call fails through a network error: nothing answers on the API's port
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("sellador.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // The service is built and run only after the property is set.
        Service service = Robolectric.buildService(SubmitWorkOrderService.class, update[0]).create().startCommand(0, 1).get();
        Backend.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // After the failed call the local copy is no longer marked as being submitted.
        assertFalse(new WorkOrderController(app).getWorkOrder("1004").isSubmissionInProgress);
    }

    @Test
    public void removingTheAppBeforeASubmissionIsUnderWayStopsTheService() {
        SubmitWorkOrderService service = Robolectric.buildService(SubmitWorkOrderService.class).create().get();
        // Removing the task with no submission under way makes the service stop itself.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completedOrderIsClosed() {
        logIn("manager@example.com", "manager123");
        GridView list = open(NavigationDrawerOptions.CLOSED_WORKORDERS);
        // WO-1005 is in the closed list and can be closed from its screen.
        WorkOrderActivity wo = view(list, "WO-1005");
        shadowOf(wo).clickMenuItem(R.id.action_wo_close);
        runService(SubmitWorkOrderService.class);
        // Closing brings the server to status 3 and sets its closedDate.
        Backend.waitFor(() -> status(server, "1005") == 3);
        assertNotNull(stored(server, "1005").get("closedDate"));
        // the list is emptied while it is fetched again
        Backend.waitFor(() -> numbers(list).contains("WO-1005")
                && ((WorkOrder) list.getAdapter().getItem(numbers(list).indexOf("WO-1005"))).workOrderStatusId == 3);
    }
}
