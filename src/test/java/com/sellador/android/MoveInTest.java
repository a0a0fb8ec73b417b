package com.sellador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ActionMode;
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
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellador.android.activities.MainActivity;
import com.sellador.android.activities.movein.MoveInDetailsFragmentActivity;
import com.sellador.android.activities.movein.MoveInMediaActivity;
import com.sellador.android.activities.movein.MoveInRoomDetailsActivity;
import com.sellador.android.activities.movein.MoveInWorkOrderActivity;
import com.sellador.android.adapters.movein.MoveInGalleryAdapter;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.fragments.movein.AddCommentFragment;
import com.sellador.android.fragments.movein.ImageGalleryFragment;
import com.sellador.android.fragments.movein.MoveInAudioFragment;
import com.sellador.android.fragments.movein.MoveInVideoFragment;
import com.sellador.android.model.ImageAttachments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Move-ins: the list per property and the review of a checklist up to its approval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoveInTest {

    /**
     * The tests read and change the application's current move-in, area and profile directly, and
     * the screens built afterwards see those changes.
     */
    private final YottaApplication app = (YottaApplication) RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        // Any state a test changed on the server is gone here, so every test starts from the same
        // seeded move-ins and work orders.
        server = Backend.server();
    }

    /** The manager logs in and opens Move-Ins from the home drawer. */
    private MainActivity moveIns() {
        // The session this leaves behind is what lets MainActivity load its lists.
        Backend.logIn("manager@example.com", "manager123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen opens on the move-out list; it is let load first.
        Backend.waitFor(() -> ((GridView) main.findViewById(R.id.move_out_grid_view)).getCount() > 0);
        pickMoveIns(main);
        // The wait needs two things: the view with id moveout_group_holder gone from the layout,
        // and the grid filled again. Without both, the move-out list loaded earlier could pass for
        // the move-in list.
        Backend.waitFor(() -> main.findViewById(R.id.moveout_group_holder) == null
                && ((GridView) main.findViewById(R.id.move_out_grid_view)).getCount() > 0);
        return main;
    }

    private static void pickMoveIns(MainActivity main) {
        // The drawer fragment's view is the list itself. Its items are NavigationDrawerOptions
        // values, so they are matched by identity.
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) == NavigationDrawerOptions.MOVE_IN) {
                // No row view is passed, and the position doubles as the row id. The loop does not
                // stop, so every position holding MOVE_IN is clicked.
                drawer.performItemClick(null, i, i);
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the first checklist of the list. */
    private static Activity checkList(MainActivity main) {
        GridView grid = main.findViewById(R.id.move_out_grid_view);
        // Position 0 is clicked with its child view. Backend.next then builds the activity that
        // the click started, and it throws if nothing was started.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return Backend.next(main);
    }

    /** Opens the checklist's room at the position. */
    private static Activity room(Activity checkList, int position) {
        ListView rooms = checkList.findViewById(R.id.moveout_arealist);
        // A click at a position the adapter does not have yet would start nothing, so the rooms
        // must have arrived first.
        Backend.waitFor(() -> rooms.getCount() > 0);
        rooms.performItemClick(null, position, position);
        Activity room = Backend.next(checkList);
        // This advances the looper's clock by a second, so delayed work the room screen posted
        // runs before its rows are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return room;
    }

    private static View attribute(Activity room, int position) {
        // Attribute rows are the holder's direct children, counted from 0 in layout order.
        return ((ViewGroup) room.findViewById(R.id.move_out_area_attribute_holder)).getChildAt(position);
    }

    /** Opens the work order of the attribute's row. */
    private static MoveInWorkOrderActivity workOrder(Activity room, View row) {
        // The cast fails if this click started some other screen.
        row.findViewById(R.id.move_in_area_detail_workorder).performClick();
        return (MoveInWorkOrderActivity) Backend.next(room);
    }

    /** Hands the finished work-order screen's result back to the room screen. */
    private static void close(Activity room, Activity workOrder) {
        ShadowActivity child = shadowOf(workOrder);
        // Backend.next built the work-order screen on its own, so Robolectric never hands its
        // setResult back. Here the code and intent it set reach the room screen's
        // onActivityResult, matched to the request by the intent that started it.
        shadowOf(room).receiveResult(workOrder.getIntent(), child.getResultCode(), child.getResultIntent());
    }

    private static View page(FragmentActivity media, Class<?> tab) {
        // Returns the first fragment of the tab's type among those the activity's fragment manager
        // holds. It fails with the tab's name if there is none.
        for (Fragment fragment : media.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(tab.getSimpleName() + " not shown");
    }

    private static GridView grid(FragmentActivity media, Class<?> tab) {
        // Each media page uses the same grid id, so the tab class decides which page the grid is
        // taken from.
        return page(media, tab).findViewById(R.id.move_out_gallery_grid);
    }

    private static String description(MoveInWorkOrderActivity workOrder) {
        return ((EditText) workOrder.findViewById(R.id.attribute_wo_description)).getText().toString();
    }

    /**
     * The media screen of the room's attribute on the tab, for the loaded move-in made editable, as
     * one not yet submitted is; preview is the extra a caller may add.
     */
    private ActivityController<MoveInMediaActivity> media(Activity room, int attribute, int tab, boolean preview) {
        // This is set before the click, so the started media screen sees the move-in as editable.
        app.getCurrentMoveIn().isDataEditable = true;
        attribute(room, attribute).findViewById(R.id.move_in_area_detail_add_image).performClick();
        // Taking the started intent also removes it from the shadow's queue, and the preview extra
        // is added to it before the screen is built.
        Intent intent = shadowOf(room).getNextStartedActivity().putExtra("IS_IN_PREVIEW_MODE", preview);
        // The controller is returned rather than the activity, so callers can recreate the screen.
        ActivityController<MoveInMediaActivity> media = Robolectric.buildActivity(MoveInMediaActivity.class, intent).setup();
        ((ViewPager) media.get().findViewById(R.id.moveout_media_view_pager)).setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        return media;
    }

    /** Checks every cell of the grid, then picks the action mode's Delete. */
    private static void deleteAll(GridView grid) {
        // In the grid's modal multi-choice mode, the first checked cell starts an action mode.
        // Every cell is checked, so Delete covers them all.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.setItemChecked(i, true);
        }
        // The running action mode is only held in AbsListView's private field, so it is read by
        // reflection.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Puts a clip in the camera's store at content://com.example.camera/video/clip; its bytes. */
    private byte[] clip() throws IOException {
        // Content URIs with this authority now resolve to a Clips instance that Robolectric
        // creates.
        Robolectric.setupContentProvider(Clips.class, "com.example.camera");
        // The path goes in a static field because the provider instance is created by Robolectric,
        // not by the test.
        Clips.clip = new File(app.getCacheDir(), "clip.mp4").getPath();
        // These bytes are only written and later compared with the app's copy. Nothing here reads
        // their meaning.
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(new File(Clips.clip).toPath(), bytes);
        return bytes;
    }

    /** A camera app's store of clips: "clip" has a row whose _data is the file, other ids none. */
    public static class Clips extends ContentProvider {
        /**
         * Set by clip() before any query. Until then a "clip" row holds null.
         */
        static String clip;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has the single DATA column, so a known id and an unknown one
            // differ only in row count.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            // For example, .../video/clip gets one row with the file path, while .../video/none
            // gets an empty cursor.
            if (uri.getLastPathSegment().equals("clip")) {
                cursor.addRow(new Object[]{clip});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same type, whatever it names.
            return "video/mp4";
        }

        /**
         * The store cannot be written: insert gives no URI, and delete and update change no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void listShowsTheCheckListsAwaitingApprovalPerProperty() {
        MainActivity main = moveIns();
        GridView grid = main.findViewById(R.id.move_out_grid_view);
        // The seed gives the first property one checklist awaiting approval.
        assertEquals(1, grid.getCount());
        View item = grid.getChildAt(0);
        assertEquals("B-201 / 8003", text(item, R.id.move_out_item_unit_no));
        assertEquals("Priya Nair", text(item, R.id.move_out_item_tennent_name));

        Spinner properties = main.findViewById(R.id.dba_selector);
        // Choosing the second property reloads the list. The wait holds only once its single row
        // shows the other property's tenant.
        properties.setSelection(1);
        Backend.waitFor(() -> grid.getCount() == 1 && "Lucas Brown".equals(text(grid.getChildAt(0), R.id.move_out_item_tennent_name)));
    }

    @Test
    public void listOfAProfileWithoutPropertiesShowsNone() {
        MainActivity main = moveIns();
        // The profile's property list is emptied in place, and picking the drawer option again
        // reloads Move-Ins with no property to ask for.
        app.getProfile().dbas.clear();
        pickMoveIns(main);
        // With nothing to list, the fragment holder shows and the grid is hidden.
        Backend.waitFor(() -> main.findViewById(R.id.move_out_fragment_holder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.move_out_grid_view).getVisibility());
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
        // The comment dialog is found by the tag it was shown under.
        AddCommentFragment comment = (AddCommentFragment) ((FragmentActivity) kitchen).getSupportFragmentManager().findFragmentByTag("dialog");
        View dialog = comment.getView();
        // The tenant's comment comes from the seed. Only the approver's comment is typed.
        assertEquals("Chip on the front edge", text(dialog, R.id.tennant_comments));
        ((EditText) dialog.findViewById(R.id.approver_comments)).setText("Seen, will be fixed");
        dialog.findViewById(R.id.add_comment_submit_btn).performClick();

        // The row is looked up again after the comment dialog has closed.
        MoveInWorkOrderActivity workOrder = workOrder(kitchen, attribute(kitchen, 1));
        ((EditText) workOrder.findViewById(R.id.attribute_wo_description)).setText("Replace the countertop edge");
        workOrder.findViewById(R.id.attribute_wo_save).performClick();
        // The room screen must record the saved work order before the media screen is opened.
        close(kitchen, workOrder);

        countertops.findViewById(R.id.move_in_area_detail_add_image).performClick();
        FragmentActivity media = (FragmentActivity) Backend.next(kitchen);
        GridView photos = grid(media, ImageGalleryFragment.class);
        // The seed gives this attribute two photos.
        assertEquals(2, photos.getCount());
        ImageView photo = (ImageView) ((ViewGroup) photos.getChildAt(0)).getChildAt(0);
        // Picasso shows its placeholder until the photo is fetched from S3, then a PicassoDrawable.
        Backend.waitFor(() -> {
            // Each check advances the looper clock by 100 milliseconds, so Picasso's delayed work
            // on the main thread can run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The drawable is compared by simple class name rather than by type.
            return photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        ((ViewGroup) ((ViewGroup) media.findViewById(R.id.pager_title_strip)).getChildAt(0)).getChildAt(2).performClick();
        // The click above picks the title strip's third tab. Idling lets the pager switch before
        // the audio grid is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid(media, MoveInAudioFragment.class).getCount());
        media.finish();

        // Approving goes through a confirm dialog, and only its positive button sends the
        // approval.
        shadowOf(checkList).clickMenuItem(R.id.action_approve_movein);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(checkList::isFinishing);
        // After approval, the main list reloads empty, so the holder shows and the grid hides.
        Backend.waitFor(() -> main.findViewById(R.id.move_out_fragment_holder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.move_out_grid_view).getVisibility());

        // The server thread changes this state, so it is read under the same lock.
        synchronized (server.state()) {
            // First move-in, first room type, second attribute: the same kitchen row the test
            // edited through the screens.
            JsonObject attribute = server.state().getAsJsonArray("moveIns").get(0).getAsJsonObject()
                    .getAsJsonArray("roomTypes").get(0).getAsJsonObject().getAsJsonArray("attributes").get(1).getAsJsonObject();
            assertEquals("Seen, will be fixed", attribute.get("approvalComments").getAsString());
            String workOrderId = attribute.getAsJsonObject("workOrderData").get("workOrderId").getAsString();
            // The flag is ORed over every stored work order. It ends true if any one has both the
            // attribute's id and the typed description.
            boolean created = false;
            for (JsonElement wo : server.state().getAsJsonArray("workOrders")) {
                created |= wo.getAsJsonObject().get("workOrderId").getAsString().equals(workOrderId)
                        && wo.getAsJsonObject().get("description").getAsString().equals("Replace the countertop edge");
            }
            assertTrue(created);
        }
    }

    @Test
    public void checkListOrRoomLeftBeforeItHasLoadedIsLeftAlone() {
        MainActivity main = moveIns();
        GridView grid = main.findViewById(R.id.move_out_grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        // the server answers the checklist's request only once the screen is gone
        synchronized (server.state()) {
            // Setup and then pause, stop and destroy all run while this thread holds the server's
            // lock. So the checklist's answer can only arrive after the screen is destroyed.
            Robolectric.buildActivity(MoveInDetailsFragmentActivity.class, open).setup().pause().stop().destroy();
        }
        // This gives the late answer time to be delivered and handled.
        Backend.settle();
        // The answer for the destroyed screen must not have set a current move-in.
        assertNull(app.getCurrentMoveIn());

        // The same intent is launched again, and this time the checklist loads.
        Activity checkList = Backend.launch(open);
        ListView rooms = checkList.findViewById(R.id.moveout_arealist);
        Backend.waitFor(() -> rooms.getCount() > 0);
        rooms.performItemClick(null, 0, 0);
        Robolectric.buildActivity(MoveInRoomDetailsActivity.class, shadowOf(checkList).getNextStartedActivity())
                .setup().pause().stop().destroy();
        // The test passes if the destroyed room screen's pending work runs through without
        // throwing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void mediaScreenWithoutARoomOrAMoveInCloses() {
        Activity checkList = checkList(moveIns());
        ListView rooms = checkList.findViewById(R.id.moveout_arealist);
        Backend.waitFor(() -> rooms.getCount() > 0);
        // Only an attribute id is given. On the first pass the move-in is loaded but no room is
        // chosen.
        Intent intent = new Intent(checkList, MoveInMediaActivity.class).putExtra("moveInAreaUnitAttributeId", "302");
        for (int i = 0; i < 2; i++) {
            // first a move-in with no room chosen, then no move-in at all
            if (i == 1) {
                app.setCurrentMoveIn(null);
            }
            // Clearing the toasts means the toast checked below is the one from this pass.
            ShadowToast.reset();
            MoveInMediaActivity media = Robolectric.buildActivity(MoveInMediaActivity.class, intent).setup().get();
            ((ViewPager) media.findViewById(R.id.moveout_media_view_pager)).setCurrentItem(2);
            ShadowLooper.idleMainLooper();
            assertTrue(media.isFinishing());
            // Both cases show the unknown-state toast and close the screen.
            assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void previewAskedForAnEditableMoveInOffersNoRecording() {
        Activity kitchen = room(checkList(moveIns()), 0);
        // Tab 1 is chosen because ViewPager's default offscreen limit of one keeps all three pages
        // created, so all three can be checked.
        FragmentActivity media = media(kitchen, 0, 1, true).get();
        for (Class<?> tab : new Class<?>[]{ImageGalleryFragment.class, MoveInVideoFragment.class, MoveInAudioFragment.class}) {
            View capture = page(media, tab).findViewById(R.id.capture_picture);
            // The capture button is made invisible rather than gone. The message names the tab
            // that failed.
            assertEquals(tab.getSimpleName(), View.INVISIBLE, capture.getVisibility());
        }
    }

    @Test
    public void uploadedVoiceAndVideoOfAnEditableMoveInAreDeleted() {
        Activity checkList = checkList(moveIns());
        Activity kitchen = room(checkList, 0);
        // Attribute 1, audio tab. The seed gives it one voice note.
        GridView voices = grid(media(kitchen, 1, 2, false).get(), MoveInAudioFragment.class);
        assertEquals(1, voices.getCount());
        deleteAll(voices);
        assertEquals(0, voices.getCount());
        // Deleting clears the uploaded voice's URL on the application's held area.
        assertNull(app.getCurrentMoveInUnitArea().attributes.get(1).awsVoiceUrl);
        // The kitchen is closed before another room is opened from the same checklist.
        kitchen.finish();

        Activity livingRoom = room(checkList, 1);
        // Attribute 2 of the second room, video tab. The seed gives it one video.
        GridView videos = grid(media(livingRoom, 2, 1, false).get(), MoveInVideoFragment.class);
        assertEquals(1, videos.getCount());
        deleteAll(videos);
        assertEquals(0, videos.getCount());
        assertNull(app.getCurrentMoveInUnitArea().attributes.get(2).awsVideoUrl);
    }

    @Test
    public void videoIsKeptWhateverTheCameraAnswersAndPlaysFromItsFile() throws IOException {
        byte[] bytes = clip();
        FragmentActivity media = media(room(checkList(moveIns()), 0), 0, 1, false).get();
        GridView videos = grid(media, MoveInVideoFragment.class);
        // a clip the store has no cursor for, one it has no row for, then one it has
        String[] answers = {"content://com.example.gone/video/1", "content://com.example.camera/video/none",
                "content://com.example.camera/video/clip"};
        for (String answer : answers) {
            // The previous answer's video is deleted first, so each answer must leave exactly one
            // video.
            if (videos.getCount() > 0) {
                deleteAll(videos);
            }
            page(media, MoveInVideoFragment.class).findViewById(R.id.capture_picture).performClick();
            Intent capture = shadowOf(media).getNextStartedActivityForResult().intent;
            // The result is matched to the capture intent just started, and its data URI is the
            // answer being tested.
            shadowOf(media).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse(answer)));
            ShadowLooper.idleMainLooper();
            assertEquals(1, videos.getCount());
        }
        // Only the last answer points at a real file. Its bytes must reach the attribute's video
        // path as an exact copy.
        String copy = app.getCurrentMoveInUnitArea().attributes.get(0).videoCommentPath;
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));

        videos.performItemClick(null, 0, 0);
        Intent play = shadowOf(media).getNextStartedActivity();
        // Playing the video uses a content URI with a video type and a read grant, so another app
        // can open the file.
        assertEquals("content", play.getData().getScheme());
        assertEquals("video/*", play.getType());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Takes a photo or a video on the tab while the screen is recreated, and answers it. */
    private static void takeAcrossRecreation(ActivityController<MoveInMediaActivity> media, Class<?> tab, Intent answer) {
        page(media.get(), tab).findViewById(R.id.capture_picture).performClick();
        // The request code is taken before recreation, because the rebuilt activity never started
        // this request itself.
        int request = shadowOf(media.get()).getNextStartedActivityForResult().requestCode;
        media.recreate();
        // The result goes straight to the new instance's onActivityResult, as the platform
        // delivers it after recreation.
        shadowOf(media.get()).callOnActivityResult(request, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void photoAndVideoTakenWhileTheMediaScreenWasRecreatedAreStored() throws IOException {
        byte[] bytes = clip();
        Activity kitchen = room(checkList(moveIns()), 0);
        ActivityController<MoveInMediaActivity> media = media(kitchen, 1, 1, false);
        // An empty result, as a camera gives when it wrote to the output it was handed.
        takeAcrossRecreation(media, ImageGalleryFragment.class, new Intent());
        List<ImageAttachments> photos = app.getCurrentMoveInUnitArea().attributes.get(1).imageAttachments;
        // Two seeded photos plus the new one, which sits at index 2.
        assertEquals(3, photos.size());
        assertTrue(new File(photos.get(2).attributeImagePath).exists());
        // Storing the photo also starts a screen that is given its path.
        assertEquals(photos.get(2).attributeImagePath, shadowOf(media.get()).getNextStartedActivity().getStringExtra("attributeImagePath"));

        takeAcrossRecreation(media, MoveInVideoFragment.class, new Intent().setData(Uri.parse("content://com.example.camera/video/clip")));
        // The video path now holds a copy of the store's clip.
        assertArrayEquals(bytes, Files.readAllBytes(new File(app.getCurrentMoveInUnitArea().attributes.get(1).videoCommentPath).toPath()));

        // the app's process was killed as well, and its move-in is gone
        media = media(kitchen, 0, 1, false);
        // The held move-in and area are cleared after the screen opens. With no state to store
        // into, both captures must end with the screen finishing.
        app.setCurrentMoveIn(null);
        app.setCurrentMoveInArea(null);
        takeAcrossRecreation(media, ImageGalleryFragment.class, new Intent());
        takeAcrossRecreation(media, MoveInVideoFragment.class, new Intent());
        assertTrue(media.get().isFinishing());
    }

    @Test
    public void areaRowsPhotosAndCameraKeepEachOnesOwnState() {
        Activity checkList = checkList(moveIns());
        ListView rooms = checkList.findViewById(R.id.moveout_arealist);
        Backend.waitFor(() -> rooms.getCount() > 0);
        // Kitchen has a failed item, Bathroom none.
        View row = rooms.getAdapter().getView(0, null, rooms);
        // Kitchen's row is built fresh, with no row passed for reuse.
        assertNotNull(row.getBackground());
        // Kitchen's row is passed back in for a later position. The reused row must lose its
        // background.
        assertNull(rooms.getAdapter().getView(2, row, rooms).getBackground());

        Activity kitchen = room(checkList, 0);
        // The method is private, so it is called by reflection with request code 7 and null for
        // both strings. The started request must carry the same code.
        ReflectionHelpers.callInstanceMethod(kitchen, "dispatchTakePictureIntent", ClassParameter.from(int.class, 7),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, null));
        assertEquals(7, shadowOf(kitchen).getNextStartedActivityForResult().requestCode);

        attribute(kitchen, 1).findViewById(R.id.move_in_area_detail_add_image).performClick();
        GridView photos = grid((FragmentActivity) Backend.next(kitchen), ImageGalleryFragment.class);
        MoveInGalleryAdapter gallery = (MoveInGalleryAdapter) photos.getAdapter();
        // The selection is set on the adapter directly, and the adapter reports its own checked
        // state.
        gallery.setNewSelection(0, gallery.getItem(0));
        assertTrue(gallery.isPositionChecked(0));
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
        // Reopening the same attribute's work order shows the description saved before.
        assertEquals("Replace the countertop edge", description(workOrder));
        // Leaving through home saves nothing. Its result still goes back to the room screen.
        shadowOf(workOrder).clickMenuItem(android.R.id.home);
        close(kitchen, workOrder);
        kitchen.finish();

        Activity livingRoom = room(checkList, 1);
        View windows = attribute(livingRoom, 2);
        assertEquals("Windows / Blinds", text(windows, R.id.move_out_attribute_name));
        // A different room's attribute must open its work order with an empty description.
        assertEquals("", description(workOrder(livingRoom, windows)));
    }
}
