/*
 * Drives the move-out media screen and the transmit flow end to end under Robolectric, against the
 * server that Backend.server() returns before each test. Tests reach the media screen through the
 * list and area helpers shared with MoveOutTest, then act on each pager page (photos, video,
 * voice) by looking up its fragment by type, and check the result through the stored move-out that
 * stored() reads back. Transmit tests save a completed 4002 with real files on disk, press
 * transmit, run the queued services by hand in the order the system would, and compare the stored
 * record with the server's JSON state. Alarm tests fire the scheduled PendingIntent for a receiver
 * and then run the service that receiver queued.
 */
package com.sellador.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellador.android.activities.GalleryImageSlideActivity;
import com.sellador.android.activities.MainActivity;
import com.sellador.android.activities.MoveOutMediaActivity;
import com.sellador.android.activities.VoiceRecorderActivity;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.fragments.ImageGalleryFragment;
import com.sellador.android.fragments.MoveOutAudioFragment;
import com.sellador.android.fragments.MoveOutVideoFragment;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.model.MoveOutWorkOrder;
import com.sellador.android.receiver.MoveOutTransmitReceiver;
import com.sellador.android.receiver.OnAlarmReceiver;
import com.sellador.android.service.CleanUpService;
import com.sellador.android.service.MoveOutSubmitJob;
import com.sellador.android.service.MoveOutTransmitService;
import com.sellador.android.service.YottaHouseKeepingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

import static com.sellador.android.MoveOutTest.area;
import static com.sellador.android.MoveOutTest.inspect;
import static com.sellador.android.MoveOutTest.next;
import static com.sellador.android.MoveOutTest.openMoveOuts;
import static com.sellador.android.MoveOutTest.position;
import static com.sellador.android.MoveOutTest.grid;
import static com.sellador.android.MoveOutTest.row;
import static com.sellador.android.MoveOutTest.stored;
import static com.sellador.android.MoveOutTest.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Move-out media and transmit: photos annotated and slid, video and voice, multi-select delete,
 * the transmit online and offline with its receivers, and the housekeeping.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoveOutMediaTest {

    /**
     * The application is used as the context for files, services, broadcasts and alarms, and is
     * cast to YottaApplication where a test clears the current move-out to mimic lost process
     * state.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        // A server is fetched for every test; its state() object is read only while holding its
        // lock, in serverMoveOut and assertTransmitted.
        server = Backend.server();
    }

    /** The media screen of the first Kitchen attribute of 4001, on the given tab. */
    private FragmentActivity media(int tab) {
        // Opens the first area of 4001 and clicks add-image on its first attribute row; the
        // activity that click starts is the media screen returned below.
        Activity kitchen = area(inspect(openMoveOuts(), "4001").get(), 0);
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_add_image).performClick();
        FragmentActivity media = (FragmentActivity) next(kitchen).get();
        ((ViewPager) media.findViewById(R.id.moveout_media_view_pager)).setCurrentItem(tab);
        // Idling lets the pager build the chosen page and its neighbours, so page() finds their
        // fragments; without it the audio fragment at index 2 would not exist yet.
        ShadowLooper.idleMainLooper();
        return media;
    }

    /**
     * Returns the view of the first attached fragment of the given type; failing with an
     * AssertionError names the missing page instead of surfacing later as a NullPointerException.
     */
    private View page(FragmentActivity media, Class<?> type) {
        for (Fragment fragment : media.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Reads 4001 back from the store on every call, so each assertion sees what the screens
     * persisted rather than an object held in memory; the first attribute of the first room is the
     * row media() opened.
     */
    private MoveOutRoomTypeAttributes cabinets() {
        return stored("4001").roomTypes.get(0).attributes.get(0);
    }

    /** Answers the capture intent as a camera app does: a photo written to EXTRA_OUTPUT. */
    private void takePhoto(FragmentActivity media) throws IOException {
        // The capture click starts an activity for result; its intent is handed to
        // Backend.answerCapture, which plays the camera's part.
        page(media, ImageGalleryFragment.class).findViewById(R.id.capture_picture).performClick();
        Backend.answerCapture(media, shadowOf(media).getNextStartedActivityForResult().intent);
    }

    /** Checks every cell of the grid, then picks the action mode's only menu item, Delete. */
    private static void deleteAll(GridView grid) {
        // Checking a cell of a grid in multiple-modal choice mode starts the contextual action
        // mode on the first check, which is why the mode can be read afterwards.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.setItemChecked(i, true);
        }
        // AbsListView does not expose its action mode, so the private field is read by reflection.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        // Asserting a single menu item makes index 0 the Delete entry without depending on its id.
        assertEquals(1, mode.getMenu().size());
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        // Idling runs the deletion and any posted adapter refresh before callers assert counts or
        // files.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void photoIsCapturedAnnotatedSavedAndSlid() throws IOException {
        FragmentActivity media = media(0);
        takePhoto(media);
        // The path is read before editing because the editor writes the annotated image back over
        // this same file, which the decode below then checks.
        String path = cabinets().imageAttachments.get(0).attributeImagePath;
        GridView grid = page(media, ImageGalleryFragment.class)
                .findViewById(R.id.move_out_gallery_grid);
        assertEquals(1, grid.getCount());

        // Answering the capture opens the editor; its controller is kept so the lifecycle can be
        // cycled below.
        ActivityController<Activity> editor = next(media);
        Activity edit = editor.get();
        // Advancing the clock 1.1 s lets the editor's delayed start-up work run before any control
        // is clicked.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        edit.findViewById(R.id.change_color).performClick();
        ViewGroup palette = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The palette dialog's content holds the swatches as the second child of its first child;
        // the fourth swatch is expected to set the colour asserted next.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) palette.getChildAt(0)).getChildAt(1);
        swatches.getChildAt(3).performClick();
        assertEquals(Color.BLUE, ((TextView) edit.findViewById(R.id.current_color)).getCurrentTextColor());
        edit.findViewById(R.id.change_stroke).performClick();
        // The stroke dialog is searched for its first SeekBar, and progress 20 sets the pen width
        // used by the stroke below.
        SeekBar pen = MoveOutTest.findFirst(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
        pen.setProgress(20);
        ViewGroup holder = edit.findViewById(R.id.attribute_add_image_holder);
        // The drawing view is the last child added to the image holder.
        View canvas = holder.getChildAt(holder.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // A horizontal stroke along y = 20 from x = 10 through 100 to 200; the pixel at (100, 20)
        // lies on it and is checked after saving.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 20, 0));
        // Leaving the app and coming back keeps the marks.
        editor.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Saving finishes the editor; waitFor polls until that has happened before the file is
        // decoded.
        edit.findViewById(R.id.add_image_attach).performClick();
        Backend.waitFor(edit::isFinishing);
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Equal widths mean the saved bitmap is canvas-sized, so the touch coordinate (100, 20)
        // maps to the same pixel in the file.
        assertEquals(canvas.getWidth(), saved.getWidth());
        assertEquals(Color.BLUE, saved.getPixel(100, 20));
        assertTrue(hasWatermark(saved));

        // Clicking the first cell with a null view opens the slide screen for the single stored
        // photo.
        grid.performItemClick(null, 0, 0);
        Activity slides = next(media).get();
        assertTrue(slides instanceof GalleryImageSlideActivity);
        ViewPager pager = slides.findViewById(R.id.gallery_image_pager);
        assertEquals(1, pager.getAdapter().getCount());
        // One adapter item and one child page show that the pager built exactly the stored photo.
        assertEquals(1, pager.getChildCount());
    }

    /** Whether the image holds a pixel of the watermark's colour. */
    private static boolean hasWatermark(Bitmap saved) {
        // getPixels fills a row-major array with stride equal to the width, so the array covers
        // every pixel once.
        int[] pixels = new int[saved.getWidth() * saved.getHeight()];
        saved.getPixels(pixels, 0, saved.getWidth(), 0, 0, saved.getWidth(), saved.getHeight());
        boolean watermark = false;
        // Every pixel is compared for an exact ARGB match, alpha included, so a blended or
        // antialiased edge pixel does not count; any single match makes the result true.
        for (int pixel : pixels) {
            watermark |= pixel == 0xFF1976D2;
        }
        return watermark;
    }

    /**
     * The xxxhdpi qualifier scales the density so the holder's size differs from the unscaled
     * case, where the watermark must still land inside the saved image.
     */
    @Test
    @Config(qualifiers = "xxxhdpi")
    public void watermarkOfAPhotoEditedOnADenseScreenIsSaved() throws IOException {
        FragmentActivity media = media(0);
        takePhoto(media);
        Activity edit = next(media).get();
        // No marks are drawn; the photo is saved as captured so only the watermark is in question.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        edit.findViewById(R.id.add_image_attach).performClick();
        Backend.waitFor(edit::isFinishing);
        // The image holder is shorter than the screen by more than the watermark's margin here.
        Bitmap saved = BitmapFactory.decodeFile(cabinets().imageAttachments.get(0).attributeImagePath);
        assertTrue(hasWatermark(saved));
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsKept() throws IOException {
        Activity kitchen = area(inspect(openMoveOuts(), "4001").get(), 0);
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_add_image).performClick();
        ActivityController<Activity> screen = next(kitchen);
        page((FragmentActivity) screen.get(), ImageGalleryFragment.class).findViewById(R.id.capture_picture).performClick();
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The screen is recreated after the camera was started but before it answered, as when the
        // system destroys the activity while the camera app is in front.
        screen.recreate();
        // The old capture intent is answered on the new instance, so the stored path can only
        // match if the screen kept its capture target across recreation.
        File photo = Backend.answerCapture(screen.get(), capture);
        assertEquals(photo.getPath(), cabinets().imageAttachments.get(0).attributeImagePath);
    }

    @Test
    public void severalSelectedPhotosAreAllDeleted() throws IOException {
        FragmentActivity media = media(0);
        // Three photos give a multi-selection, where deleting only the first or the last checked
        // cell would leave others behind.
        for (int i = 0; i < 3; i++) {
            takePhoto(media);
        }
        // File objects are built from the stored paths before deleting, since the attachments list
        // is empty afterwards.
        ArrayList<File> files = new ArrayList<>();
        for (ImageAttachments image : cabinets().imageAttachments) {
            files.add(new File(image.attributeImagePath));
        }
        assertEquals(3, files.size());
        GridView grid = page(media, ImageGalleryFragment.class)
                .findViewById(R.id.move_out_gallery_grid);
        deleteAll(grid);
        assertEquals(0, grid.getCount());
        assertTrue(cabinets().imageAttachments.isEmpty());
        for (File file : files) {
            assertFalse(file.exists());
        }
    }

    @Test
    public void videoAndVoiceAreRecordedPlayedAndDeleted() throws IOException {
        FragmentActivity media = media(1);
        View video = page(media, MoveOutVideoFragment.class);
        video.findViewById(R.id.capture_picture).performClick();
        Intent capture = shadowOf(media).getNextStartedActivityForResult().intent;
        // a camera that answers with no video stores none
        shadowOf(media).receiveResult(capture, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertNull(cabinets().videoCommentPath);
        video.findViewById(R.id.capture_picture).performClick();
        capture = shadowOf(media).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // Eight bytes are written as the returned clip; the stored copy must match them byte for
        // byte.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(media).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        ShadowLooper.idleMainLooper();
        File copy = new File(cabinets().videoCommentPath);
        // The stored path points at a copy whose bytes equal the source, so the source file's
        // later fate does not matter.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath()));
        GridView videos = video.findViewById(R.id.move_out_gallery_grid);
        videos.performItemClick(null, 0, 0);
        Intent view = shadowOf(media).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        deleteAll(videos);
        assertNull(cabinets().videoCommentPath);
        assertFalse(copy.exists());

        ((ViewPager) media.findViewById(R.id.moveout_media_view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        View voice = page(media, MoveOutAudioFragment.class);
        voice.findViewById(R.id.capture_picture).performClick();
        Activity recorder = next(media).get();
        // After 0.6 s of recording, play stays disabled until the recording is stopped.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(recorder.findViewById(R.id.play_rec).isEnabled());
        recorder.findViewById(R.id.stop_record).performClick();
        assertTrue(recorder.findViewById(R.id.play_rec).isEnabled());
        shadowOf(recorder).clickMenuItem(R.id.save_record);
        // The recorder's result is passed back to the media screen before the stored voice path is
        // read.
        MoveOutTest.answer(media, recorder);
        String clipPath = cabinets().voiceCommetPath;
        assertTrue(new File(clipPath).exists());
        GridView voices = voice.findViewById(R.id.move_out_gallery_grid);
        voices.performItemClick(null, 0, 0);
        Intent play = shadowOf(media).getNextStartedActivity();
        assertEquals(VoiceRecorderActivity.class.getName(), play.getComponent().getClassName());
        // Playback reopens VoiceRecorderActivity with the stored path in the VOICE_PATH extra.
        assertEquals(clipPath, play.getStringExtra("VOICE_PATH"));
        // ShadowMediaPlayer only prepares data sources it knows, so the clip is registered with a
        // 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipPath), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity player = Robolectric.buildActivity(VoiceRecorderActivity.class, play).setup().get();
        // 2.1 s into a 3 s clip the counter reads 00:01 and play stays disabled while the clip is
        // still playing.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals("00:01", ((TextView) player.findViewById(R.id.record_count)).getText().toString());
        assertFalse(player.findViewById(R.id.play_rec).isEnabled());
        deleteAll(voices);
        assertNull(cabinets().voiceCommetPath);
        assertFalse(new File(clipPath).exists());
    }

    @Test
    public void mediaScreenWithNoCurrentMoveOutFinishes() {
        // Loading the list first means only the current move-out is missing, not the whole store.
        openMoveOuts();
        ((YottaApplication) app).setCurrentMoveOut(null);
        FragmentActivity media = Robolectric.buildActivity(MoveOutMediaActivity.class,
                new Intent(app, MoveOutMediaActivity.class).putExtra("moveOutAreaUnitAttributeId", "301")).setup().get();
        ((ViewPager) media.findViewById(R.id.moveout_media_view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(media.isFinishing());
        assertEquals(app.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void capturesReturningAfterTheMoveOutIsLostFinishTheScreen() throws IOException {
        Activity kitchen = area(inspect(openMoveOuts(), "4001").get(), 0);
        row(kitchen, 0).findViewById(R.id.move_out_area_detail_add_image).performClick();
        ActivityController<Activity> screen = next(kitchen);
        FragmentActivity media = (FragmentActivity) screen.get();
        page(media, ImageGalleryFragment.class).findViewById(R.id.capture_picture).performClick();
        Intent photo = shadowOf(media).getNextStartedActivityForResult().intent;
        // The video page can be reached without switching pages because the pager keeps the page
        // next to the current one built; the audio page at index 2 needs the switch below.
        page(media, MoveOutVideoFragment.class).findViewById(R.id.capture_picture).performClick();
        Intent video = shadowOf(media).getNextStartedActivityForResult().intent;
        ((ViewPager) media.findViewById(R.id.moveout_media_view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        page(media, MoveOutAudioFragment.class).findViewById(R.id.capture_picture).performClick();
        Intent voice = shadowOf(media).getNextStartedActivityForResult().intent;
        // the process is restored while the camera and the recorder are open
        ((YottaApplication) app).setCurrentMoveOut(null);
        ((YottaApplication) app).setCurrentMoveOutArea(null);
        screen.recreate();
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Each of the three pending captures is answered on the recreated screen; the screen must
        // finish instead of storing media against a move-out it no longer has.
        shadowOf(screen.get()).receiveResult(photo, Activity.RESULT_OK, new Intent());
        shadowOf(screen.get()).receiveResult(video, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        shadowOf(screen.get()).receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra("VOICE_PATH", "voice.mp4"));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
    }

    /** 4002 completed with a photo, a voice clip, a video and a work order on its first attribute. */
    private MoveOut completed() throws IOException {
        MoveoutController controller = new MoveoutController(app);
        MoveOut moveOut = controller.getMoveOut("4002");
        // Every room is marked done and every attribute given state 1 with no cost, then the first
        // attribute is overridden to state 3 with a cost of 60 and all three media files plus a
        // work order.
        for (MoveOutRoomType room : moveOut.roomTypes) {
            room.state = true;
            for (MoveOutRoomTypeAttributes attribute : room.attributes) {
                attribute.state = 1;
                attribute.cost = 0;
            }
        }
        MoveOutRoomTypeAttributes damaged = moveOut.roomTypes.get(0).attributes.get(0);
        damaged.state = 3;
        damaged.cost = 60;
        ImageAttachments photo = new ImageAttachments();
        photo.attributeImagePath = file("photo.jpg", null).getPath();
        damaged.imageAttachments = new ArrayList<>();
        damaged.imageAttachments.add(photo);
        damaged.voiceCommetPath = file("voice.mp4", "voice").getPath();
        damaged.videoCommentPath = file("video.mp4", "video").getPath();
        damaged.workOrderData = new MoveOutWorkOrder();
        damaged.workOrderData.description = "Repair the cabinet doors";
        // The COMPLETED state is what places 4002 on the completed tab that transmit() opens.
        moveOut.moveOutstate = MoveOutType.COMPLETED;
        controller.saveMoveOut(moveOut);
        return moveOut;
    }

    private File file(String name, String content) throws IOException {
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A null content writes a 64 x 64 JPEG, whose width assertTransmitted checks after
            // download; otherwise the string's bytes are written as they are.
            if (content == null) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(content.getBytes());
            }
        }
        return file;
    }

    private void transmit(MainActivity main) {
        tab(main, R.id.move_out_completed_mo);
        GridView grid = grid(main);
        // The cell is built through the adapter at the position of 4002, so the click works even
        // if that cell is not laid out on screen.
        grid.getAdapter().getView(position(grid, "4002"), null, grid).findViewById(R.id.transmit_moveout).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the next started service of the type, as the system would. */
    private android.app.Service runService(Class<? extends android.app.Service> type) {
        // Started services are taken from the queue in order and discarded until one of the
        // requested type appears; an empty queue fails the test with the type's name.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertTrue("no " + type.getSimpleName() + " started", intent != null);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // The service is created and started with flags 0 and start id 1 using the queued intent,
        // as the system would deliver it.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private void assertTransmitted() throws IOException {
        // The move-out becomes HISTORY only at the end of the transmit, so waiting for that state
        // orders the checks after it.
        Backend.waitFor(() -> stored("4002").moveOutstate == MoveOutType.HISTORY);
        MoveOut moveOut = stored("4002");
        assertTrue(moveOut.isTransmitted && moveOut.transmittedDate > 0);
        MoveOutRoomTypeAttributes damaged = moveOut.roomTypes.get(0).attributes.get(0);
        // Each uploaded URL is downloaded and compared with what completed() wrote: a
        // 64-pixel-wide image and the strings "voice" and "video".
        assertEquals(64, BitmapFactory.decodeStream(fetch(damaged.imageAttachments.get(0).awsImageUrl)).getWidth());
        assertEquals("voice", new String(readAll(fetch(damaged.awsVoiceUrl))));
        assertEquals("video", new String(readAll(fetch(damaged.awsVideoUrl))));
        // Exactly one stored record with id 4002 and none with a null id show that the transmit
        // updated the record in place rather than saving a second copy.
        assertEquals(1, MoveOutTest.store().getResultsById(MoveOut.class, "moveOutId", "4002").size());
        assertEquals(0, MoveOutTest.store().getResultsById(MoveOut.class, "moveOutId", null).size());
        // The status is compared with its quotes because a JSON string element's text form
        // includes them.
        assertEquals("\"transmitted\"", String.valueOf(serverMoveOut().get("_status")));
        // The same lock that serverMoveOut takes guards the read of the work orders.
        synchronized (server.state()) {
            assertTrue(server.state().get("workOrders").toString().contains("Repair the cabinet doors"));
        }
    }

    private JsonObject serverMoveOut() {
        synchronized (server.state()) {
            // Returns the server's 4002 entry from its moveOuts array; reaching the end without
            // one fails the test.
            for (JsonElement element : server.state().getAsJsonArray("moveOuts")) {
                if (element.getAsJsonObject().get("moveOutId").getAsString().equals("4002")) {
                    return element.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("4002 not on the server");
    }

    private static InputStream fetch(String url) throws IOException {
        return new URL(url).openStream();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the fetched stream once all bytes are read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void completedMoveOutIsTransmittedWithItsMediaAndBecomesHistory() throws IOException {
        MainActivity main = openMoveOuts();
        completed();
        transmit(main);
        // The data part is flagged as sent before the transmit service is run for the media.
        Backend.waitFor(() -> stored("4002").isDataTransmited);
        runService(MoveOutTransmitService.class);
        assertTransmitted();
        tab(main, R.id.move_out_history_mo);
        assertEquals(0, position(grid(main), "4002"));
    }

    @Test
    public void transmitOfAMoveOutNoLongerStoredStopsOnlineAndOffline() {
        openMoveOuts();
        // 4999 is not among the stored move-outs, so the service has nothing to send.
        Intent start = new Intent(app, MoveOutTransmitService.class).putExtra("moveOutId", "4999");
        android.app.Service online = Robolectric.buildService(MoveOutTransmitService.class, start).create().startCommand(0, 1).get();
        Backend.waitFor(() -> shadowOf(online).isStoppedBySelf());
        // A null active network makes the second run take the offline path, which must also stop
        // the service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        android.app.Service offline = Robolectric.buildService(MoveOutTransmitService.class, start).create().startCommand(0, 1).get();
        Backend.waitFor(() -> shadowOf(offline).isStoppedBySelf());
    }

    @Test
    public void offlineTransmitIsSentByTheJobOnceTheNetworkIsBack() throws IOException {
        MainActivity main = openMoveOuts();
        completed();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        transmit(main);
        assertEquals(app.getString(R.string.move_out_transmit_on_network_connection), ShadowToast.getTextOfLatestToast());
        // Offline, nothing reaches the server; the move-out is only flagged ready and a toast
        // tells the user it will be sent once a connection exists.
        assertTrue(stored("4002").isReadyToTransmit);
        assertNull(serverMoveOut().get("_status"));
        // The empty loop drains the services queued by the list, so runService below does not pick
        // up a stale start.
        while (shadowOf(app).getNextStartedService() != null) {
            // the list's own sync job
        }

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast is what lets the pending transmit resume; it leads to the
        // submit job, which in turn starts the transmit service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        runService(MoveOutSubmitJob.class);
        runService(MoveOutTransmitService.class);
        assertTransmitted();
    }

    /** Finds the repeating alarm that broadcasts to the receiver and fires it. */
    private void fireAlarm(Class<?> receiver) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first alarm whose saved intent targets the receiver is fired through its
        // PendingIntent, and idling lets the receiver run.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                alarm.operation.send();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    @Test
    public void transmitAlarmSetAtBootSchedulesTheSubmitJob() throws Exception {
        openMoveOuts();
        // Draining the list's queued services leaves only what the alarm itself starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // the list's own sync job
        }
        fireAlarm(MoveOutTransmitReceiver.class);
        // the job has no work left once it has run
        assertTrue(shadowOf(runService(MoveOutSubmitJob.class)).isStoppedBySelf());
    }

    @Test
    public void housekeepingDeletesHistoryOlderThanSixtyDaysWithItsFiles() throws Exception {
        openMoveOuts();
        MoveoutController controller = new MoveoutController(app);
        File[] photos = {file("old.jpg", null), file("new.jpg", null)};
        String[] ids = {"4001", "4002"};
        for (int i = 0; i < 2; i++) {
            MoveOut moveOut = controller.getMoveOut(ids[i]);
            moveOut.moveOutstate = MoveOutType.HISTORY;
            // For i = 0 the date is 61 days ago, past the sixty-day limit; for i = 1 it is 10 days
            // ago, so only 4001 and its photo should go.
            moveOut.transmittedDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(i == 0 ? 61 : 10);
            ImageAttachments photo = new ImageAttachments();
            photo.attributeImagePath = photos[i].getPath();
            moveOut.roomTypes.get(0).attributes.get(0).imageAttachments = new ArrayList<>();
            moveOut.roomTypes.get(0).attributes.get(0).imageAttachments.add(photo);
            controller.saveMoveOut(moveOut);
        }
        fireAlarm(OnAlarmReceiver.class);
        runService(YottaHouseKeepingService.class);
        // waitFor polls until 4001 is gone from the store, after which its photo must be deleted
        // while 4002 and its photo remain.
        Backend.waitFor(() -> stored("4001") == null);
        assertFalse(photos[0].exists());
        assertTrue(stored("4002") != null && photos[1].exists());
        // the cleanup job's sweep is done once it has run
        assertTrue(shadowOf(Robolectric.buildService(CleanUpService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
    }
}
