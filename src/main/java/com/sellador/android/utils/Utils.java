/*
 * Static helpers for converting .NET ticks, epoch millis and date strings, downscaling and
 * stamping bitmaps, copying streams, reading the change-log asset and scheduling one-shot jobs
 * with FirebaseJobDispatcher. Every tick conversion goes through getMillisFromTicks, and every
 * tick formatter through getDateFromTicksinFormat, which fixes the zone to UTC. Image saving,
 * asset reading and work-order dumping log their IOExceptions via YLog instead of throwing, while
 * copyFile and copyExternalFile pass them on to the caller.
 */
package com.sellador.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.Gson;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.service.MoveOutSubmitJob;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * .NET ticks (100 ns units since 0001-01-01) at the Unix epoch.
     */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    /**
     * 10,000 ticks of 100 ns make one millisecond.
     */
    private static final long TICKS_PER_MILLISECOND = 10000;

    private static final String CHANGE_LOG_ASSET = "changelog.json";

    private Utils() {}

    /**
     * The whole Authorization header value for the stored token.
     */
    public static String getTokenString(Context context) {
        // Reads the TOKEN key saved through PrefManager and puts the lower-case scheme word before
        // it.
        return "bearer " + PrefManager.getString(context, "TOKEN", "");
    }

    public static String getCurrentTime() {
        // Uses the device's default time zone, and the text carries no offset.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    public static String getCurrentTimeAMFM() {
        return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH).format(new Date());
    }

    public static long getMillisFromTicks(long ticks) {
        // Integer division truncates toward zero; e.g. 621355968000010000 ticks is 10,000 ticks
        // past TICKS_AT_EPOCH, giving 1 ms. Ticks before the epoch give negative millis.
        return (ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND;
    }

    public static String getDateFromTicksinFormat(long ticks, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Ticks carry no zone; they are read and shown as UTC so the date does not shift.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(getMillisFromTicks(ticks)));
    }

    public static String getDateFromTicks(long ticks) {
        return getDateFromTicksinFormat(ticks, "MM/dd/yyyy");
    }

    public static String getCompleteDateFromTicks(long ticks) {
        return getDateFromTicksinFormat(ticks, "MM/dd/yyyy hh:mm a");
    }

    public static String getDateFromMilis(long millis) {
        // Unlike the tick formatters, this uses the default zone, so the same instant can show a
        // different day here.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(new Date(millis));
    }

    public static String getCompleteDateFromString(String value) {
        return getFormatedDate(value, "MM/dd/yyyy hh:mm a", "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Re-formats value from inPattern to outPattern; a value that does not parse is returned as
     * it is.
     */
    public static String getFormatedDate(String value, String outPattern, String inPattern) {
        // A null value gives an empty string rather than an exception.
        if (value == null) {
            return "";
        }
        try {
            // parse reads from the start of value and ignores any text after a matching prefix.
            Date date = new SimpleDateFormat(inPattern, Locale.ENGLISH).parse(value);
            return new SimpleDateFormat(outPattern, Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            return value;
        }
    }

    public static String getCurrencyString(double value) {
        // Always US dollar formatting with a dollar sign and two decimals, whatever the device
        // locale.
        return NumberFormat.getCurrencyInstance(Locale.US).format(value);
    }

    public static Bitmap decodeScaledDownBitmap(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles the sample size while one more halving still meets both requested sizes, so the
        // result is never smaller than requested; e.g. 4000x3000 with 1000x700 asked: 2 gives
        // 2000x1500 and 4 gives 1000x750, but 8 would give 500x375, so 4 is kept.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes bitmap to path as JPEG; a new capture (not isInEdit) with lines gets them drawn
     * near its bottom left first.
     */
    public static void saveMarkedImage(String path, Bitmap bitmap, boolean isInEdit, String[] lines) {
        Bitmap marked = bitmap;
        if (!isInEdit && lines != null) {
            // Draws on a mutable ARGB_8888 copy, because a Canvas needs a mutable bitmap; the
            // caller's bitmap stays unchanged.
            marked = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(marked);
            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setTextSize(40f);
            paint.setAntiAlias(true);
            // The first baseline is 200 pixels above the bottom edge at x 20, and each further
            // line moves down by one line height, ascent plus descent.
            float y = marked.getHeight() - 200;
            for (String line : lines) {
                canvas.drawText(line, 20, y, paint);
                y += -paint.ascent() + paint.descent();
            }
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 100 overwrites whatever is at path.
            marked.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            YLog.e(TAG, "saveMarkedImage " + e.getMessage());
        }
        // Recycles only the copy made here, never the caller's bitmap.
        if (marked != bitmap) {
            marked.recycle();
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
        }
    }

    public static void copyExternalFile(FileDescriptor fd, File dst) throws IOException {
        try (InputStream in = new FileInputStream(fd)) {
            copy(in, dst);
        }
    }

    /**
     * Copies in 8 KB chunks until read reports no more bytes; it closes dst, while both callers
     * close the source with their own try-with-resources.
     */
    private static void copy(InputStream in, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * The change log asset, shaped as model.ApplicationUpdate; null when it cannot be read.
     */
    public static String loadJSONFromAsset(Context context) {
        try (InputStream in = context.getAssets().open(CHANGE_LOG_ASSET)) {
            // Sizes the buffer by available() and reads once; the count actually read bounds the
            // string, and a -1 read gives an empty string.
            byte[] buffer = new byte[in.available()];
            int read = in.read(buffer);
            return new String(buffer, 0, Math.max(read, 0), StandardCharsets.UTF_8);
        } catch (IOException e) {
            YLog.e(TAG, "loadJSONFromAsset " + e.getMessage());
            return null;
        }
    }

    /**
     * Schedules MoveOutSubmitJob to transmit the ready move-outs once any network is there.
     */
    public static void scheduleBackgroundSubmit(Context context, String tag) {
        scheduleJob(context, MoveOutSubmitJob.class, tag);
    }

    /**
     * Schedules the job service to run once, as soon as any network is there.
     */
    public static void scheduleJob(Context context, Class<? extends JobService> service, String tag) {
        // Each call builds a new dispatcher over the Google Play driver.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // The window of 0 to 0 seconds asks to run as soon as the network constraint holds;
        // replaceCurrent makes a second call with the same tag replace the pending job instead of
        // adding one, and the job does not survive a reboot.
        Job job = dispatcher.newJobBuilder()
                .setService(service)
                .setTag(tag)
                .setRecurring(false)
                .setTrigger(Trigger.executionWindow(0, 0))
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setReplaceCurrent(true)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();
        // mustSchedule throws if the dispatcher cannot schedule the job, rather than returning an
        // error code.
        dispatcher.mustSchedule(job);
    }

    /**
     * Writes the work order as JSON to fileName in external storage, for support.
     */
    public static void dumpWorkorder(WorkOrder workOrder, String fileName) {
        // Writes to the root of shared external storage, not the app's own directory.
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new Gson().toJson(workOrder).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            YLog.e(TAG, "dumpWorkorder " + e.getMessage());
        }
    }
}
