/*
 * Shows a captured or existing photo, lets the user draw freehand marks over it, and writes the
 * marked result back over the same file. onCreateView reads the path, attribute id, watermark
 * lines and edit flag from the arguments, and onResume posts a delayed message. Its handler
 * decodes the photo to the holder's size and lays a FreeDrawView over it. The inner view shares
 * the fragment's paint, path, bitmap and canvas fields, so stroke width, color and emboss changes
 * apply to the strokes that follow. Attaching saves the view's drawing cache as a JPEG,
 * watermarked for new photos, then records the path on the matching attribute of the current
 * move-out and persists it.
 */
package com.sellador.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.ui.ColorPickerDialog;
import com.sellador.android.utils.YLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * <h1>AddAttributeImageFragment<h1/> 
 * 
 * 
 *         This class is responsible for displaying the content of marking the
 *         image when the user takes a picture
 * 
 * 
 * */

public class AddAttributeImageFragment extends BaseFragment implements View.OnClickListener,
        ColorPickerDialog.OnColorChangedListener {

    private static final String TAG = AddAttributeImageFragment.class.getSimpleName();

    private ImageView capturedImage;
    private RelativeLayout relativelayout;
    private Bitmap capturedImageBitmap;
    private ImageButton clearMarks, changeColor;
    private ToggleButton paintEmboss;

    private String imagePath;
    private String attributeId;
    /**
     * Read by markWaterMark at indexes 0 to 3: a first line, the unit number, and a label with its
     * value joined by " : ".
     */
    private String[] waterMarkData;
 
    private SeekBar stroke;
    private ProgressBar progress;
    private boolean embossState = false;
    /**
     * True when the user comes here from the edit image option
     * */
    private boolean isInEdit = false;
    /**
     * strokeWidth starts at 5 and follows the seek bar; paintColor is set in onCreateView and
     * changed by the color picker. setupFreeHands reads both when it builds a paint.
     */
    private int strokeWidth = 5, paintColor;

    /**
     * Free hand variables
     * */
    private FreeDrawView mView;
    /**
     * Shared with FreeDrawView: mBitmap holds the photo plus committed strokes, mCanvas draws into
     * it, mPath is the stroke in progress, mPaint draws strokes and mBitmapPaint draws the bitmap.
     */
    private Paint mPaint;
    private Bitmap mBitmap;
    private Path mPath;
    private Canvas mCanvas;
    private Paint mBitmapPaint;
    private RadioGroup colors;

    /**
     * Variable to emboss the mask filter on the paint
     * */
    private EmbossMaskFilter mEmboss;
    /**
     * The what code of the message that triggers the delayed image load.
     */
    private static final int MSG_DO_IT = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * setPic touches the views on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            if (msg.what == MSG_DO_IT) {
                // The path is read again from the arguments, so the load uses whatever the bundle
                // holds when the message runs.
                Bundle bundle = getArguments();
                imagePath =  bundle.getString("attributeImagePath");
                if (imagePath != null) {
                    Log.i("MarkAttribute", "Setting Path " + AddAttributeImageFragment.this.imagePath);
                    setPic(imagePath);
                }
                // The action bar hidden in onCreateView comes back and the progress bar goes away
                // even when no path was given.
                getActionBar().show();
                progress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The argument bundle starts empty. The keys that onCreateView and the handler read have to be
     * put into getArguments() before the view is created.
     */
    public static AddAttributeImageFragment newInstance(MoveOutRoomTypeAttributes category) {

        AddAttributeImageFragment fragment = new AddAttributeImageFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attribute_image_marker_layout, container, false);
        setupUi(view);
        setHasOptionsMenu(true);
        getActionBar().hide();
        Bundle bundle = getArguments();
        imagePath =  bundle.getString("attributeImagePath");
        attributeId = bundle.getString("moveOutAreaUnitAttributeId");
        waterMarkData = bundle.getStringArray("IMAGE_WARTER_MARK_DETAILS");
        // Edit mode disables retake, keeps the file on cancel and skips the watermark on save.
        isInEdit = bundle.getBoolean("com.sellador.android.editimage", false);
        // Red is the marking color until the picker changes it.
        paintColor = getResources().getColor(R.color.Red);
        return view;
    }

    /**
     * function to set up the ui for the layout
     * 
     * @param view
     *            root view
     * 
     * */
    private void setupUi(View view) {

        capturedImage = (ImageView) view.findViewById(R.id.attribute_captured_image);
        relativelayout = (RelativeLayout) view.findViewById(R.id.attribute_add_image_holder);
        clearMarks = (ImageButton) view.findViewById(R.id.clear_marks);
        clearMarks.setOnClickListener(this);
        changeColor = (ImageButton) view.findViewById(R.id.change_color);
        changeColor.setOnClickListener(this);
        paintEmboss = (ToggleButton) view.findViewById(R.id.paint_emboss);
        paintEmboss.setOnClickListener(this);
        stroke = (SeekBar) view.findViewById(R.id.paint_stroke_width);
        stroke.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 gives width 0, which Paint draws as a one-pixel hairline.
                strokeWidth = progress;
                // Before the image loads there is no paint yet; setupFreeHands picks up
                // strokeWidth when it creates one.
                if (mPaint != null) {
                    mPaint.setStrokeWidth(strokeWidth);
                }

            }
        });
        progress = (ProgressBar) view.findViewById(R.id.marker_image_progress);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.add_image_attribute_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Retake is offered only for a new capture, not when an existing image is being edited.
        menu.findItem(R.id.add_image_retake).setEnabled(!isInEdit);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * function to setup free hand feature like pencil
     * */

    private void setupFreeHands() {

        // The holder's current size sets the drawing view's size, so this must run after layout.
        // The delay in onResume provides that time.
        int attributeImageWidth = relativelayout.getWidth();
        int attributeImageHeight = relativelayout.getHeight();

        // The constructor copies the photo's drawing cache into the shared mBitmap and mCanvas,
        // which replaces any strokes committed earlier.
        mView = new FreeDrawView(getActivity(), attributeImageWidth, attributeImageHeight);

        mView.setDrawingCacheEnabled(true);
        mView.setBackgroundResource(R.color.transparent);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // The paint is rebuilt from the current fields, so a color, width or emboss chosen before
        // loading or before clearing carries over.
        mPaint.setColor(paintColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        // Light direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5, in the order the
        // EmbossMaskFilter constructor takes them.
        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);

        if (embossState) {
            mPaint.setMaskFilter(mEmboss);
        }
        // Added as the holder's last child, so it draws over the children added before it.
        relativelayout.addView(mView);

    }

    @Override
    public void onResume() {
        Message msg = mHandler.obtainMessage(MSG_DO_IT);
        // The one second delay gives the layout time to finish. Once the drawing view exists a
        // resume keeps it, with its marks.
        if (mView == null) {
            mHandler.sendMessageDelayed(msg, 1000);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // A load still waiting is posted again by onResume.
        mHandler.removeMessages(MSG_DO_IT);
        super.onPause();
    }

    /**
     * function to decode the image file into the image view and set up
     * free hand drawing on it
     * 
     * @param path
     *            path of the image file
     * 
     * */
    private void setPic(String path) {
        File mediaFile = new File(path);
        // A missing file leaves mView null. The next onResume then schedules the load again, and
        // attach fails in saveMarkedImage.
        if (mediaFile.exists()) {
            int attributeImageWidth = relativelayout.getWidth();
            int attributeImageHeight = relativelayout.getHeight();
            // Decoded at a power-of-two reduction that still covers the holder's size.
            Bitmap bm = decodeScaledDownBitmap(mediaFile.getAbsolutePath(), attributeImageWidth, attributeImageHeight);
            YLog.d("PATH", mediaFile.getAbsolutePath());
            capturedImage.setImageBitmap(bm);
            // FreeDrawView copies this drawing cache as its starting bitmap.
            capturedImage.setDrawingCacheEnabled(true);
            mBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight());
            capturedImageBitmap = Bitmap.createScaledBitmap(bm, attributeImageWidth, attributeImageHeight, true);

            setupFreeHands();
        }
    }

    /**
     * function to compute the scale factor for the image to be set inside the
     * imageview
     * 
     * @param options
     *            BitmapFactory.Options
     * @param reqWidth
     *            int width of view
     * @param reqHeight
     *            int height of view
     * 
     * */

    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size in both directions keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * function to scale down the bitmap image
     * 
     * @param att_image_path
     *            String path of the image
     * @param reqWidth
     *            int width of view
     * @param reqHeight
     *            int height of view
     * 
     * */

    public Bitmap decodeScaledDownBitmap(String att_image_path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns no
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(att_image_path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels, reduced by the sample size.
        return BitmapFactory.decodeFile(att_image_path, options);
    }

    /**
     * function to do the watermarking on the image
     * */
    public Bitmap getWaterMarkBitMap(String att_image_path){

    	// Decodes the file at full size, unlike setPic, and stamps it with the fragment's
    	// watermark lines.
    	Bitmap bitmap=BitmapFactory.decodeFile(att_image_path);

    	return markWaterMark(bitmap, waterMarkData);
    }
    
    /**
     * function to do the watermarking on the image
     * 
     * @param waterMarkDetails
     *            text drawn near the bottom left of the image
     * */
    public Bitmap markWaterMark(Bitmap bitmap, String[] waterMarkDetails){


        // waterMarkDetails needs at least four entries, since index 3 is read.
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        // The source is copied onto a new bitmap of the same size and config, and the text is
        // drawn onto that copy.
        Bitmap markedBitmap = Bitmap.createBitmap(w, h, bitmap.getConfig());
        Canvas canvas = new Canvas(markedBitmap);

        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setTextSize(getActivity().getResources().getInteger(R.integer.watermarkTextSize));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        // Text starts 200 px above the bottom edge, and each later line moves down by the font
        // height, -ascent plus descent. Example: with ascent -30 and descent 8, the baselines fall
        // at h-200, h-162, h-124 and h-86.
        int textYcoord = h - 200;
        int textXcoord = getActivity().getResources().getInteger(R.integer.watermark_x);
        canvas.drawText(waterMarkDetails[0], textXcoord, textYcoord, paint);
        textYcoord += -paint.ascent() + paint.descent();
        canvas.drawText("Unit # "+waterMarkDetails[1], textXcoord,textYcoord, paint);
        textYcoord += -paint.ascent() + paint.descent();
        canvas.drawText(waterMarkDetails[2]+" : "+waterMarkDetails[3], textXcoord,textYcoord, paint);
        textYcoord += -paint.ascent() + paint.descent();
        // The last line is the time of stamping, in the device locale's default date-time format.
        String currentTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        canvas.drawText(currentTime, textXcoord,textYcoord, paint);

        return markedBitmap;
    }

    /**
     * Freehand canvas laid over the photo. Finished strokes are drawn into the shared mBitmap, and
     * the stroke in progress is held in mPath until the finger lifts.
     */
    public class FreeDrawView extends View {
        private float mX, mY;

        private static final float TOUCH_TOLERANCE = 4;

        public FreeDrawView(Context context, int width, int height) {
            super(context);
            // The photo as rendered in the image view, scaled to this view's size, becomes the
            // base that strokes are committed onto.
            mBitmap = Bitmap.createScaledBitmap(capturedImage.getDrawingCache(), width, height, true);
            mCanvas = new Canvas(mBitmap);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);

            mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Rebuilding from the photo cache on a size change drops any strokes already committed
            // to mBitmap.
            mBitmap = Bitmap.createScaledBitmap(capturedImage.getDrawingCache(), w, h, true);
            mCanvas = new Canvas(mBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT);
            // SRC mode copies the bitmap's pixels, alpha included, without blending them with what
            // lies below.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            // The stroke still being drawn is painted over the committed ones.
            canvas.drawPath(mPath, mPaint);
        }

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Moves shorter than 4 px on both axes are ignored. Example: from (10,10), a touch at
            // (13,12) is dropped, while (16,10) is accepted because dx is 6.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curving to the midpoint with the previous point as control smooths the line. In
                // the accepted case above, the control is (10,10) and the end is (13,10).
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        private void touch_up() {
            // Extends the path to the last accepted point, which may trail the finger by up to the
            // tolerance.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true for every event keeps the move and up events of a gesture coming to
            // this view after the down.
            return true;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_marks:
                // Removes every child of the holder, then builds a fresh drawing view from the
                // unmarked photo cache. Before the image has loaded there is nothing to clear.
                if (mView == null) {
                    break;
                }
                relativelayout.removeAllViews();
                setupFreeHands();
                break;
            case R.id.change_color:
                changeColor();
                break;
            case R.id.paint_emboss:
                // The state is kept in a field so that setupFreeHands applies it to any paint
                // built later.
                embossState = ((ToggleButton) v).isChecked();
                toggleEmboss(embossState);
                break;
        }
    }

    private void toggleEmboss(boolean state) {
        // Before the image has loaded, setupFreeHands applies embossState to the paint it builds.
        if (mPaint == null) {
            return;
        }
        if (state) {
            // The filter is set only when it differs from the one already on the paint.
            if (mPaint.getMaskFilter() != mEmboss) {
                mPaint.setMaskFilter(mEmboss);
            }
        } else {
            mPaint.setMaskFilter(null);
        }
    }

    private void changeColor() {
        // The picker opens with the current color and reports the choice through colorChanged.
        new ColorPickerDialog(getActivity(), this, paintColor).show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_image_retake:
                addImageRetake();
                break;

            case R.id.add_image_cancel:
                addImageCancel();
                break;
            case R.id.add_image_attach:
                addImageAttach();
                break;
        }
        // The superclass is called after each item has been handled, whatever the item.
        return super.onOptionsItemSelected(item);
    }

    private void addImageRetake() {
        YottaApplication app = (YottaApplication) getActivity().getApplication();
        // Goes back without deleting the captured file, unlike cancel.
        getFragmentManager().popBackStack();

    }

    private void addImageCancel() {
        removeCurrentImage();
        getFragmentManager().popBackStack();

    }

    private void removeCurrentImage() {
        // In edit mode the file is an existing attachment, so cancel leaves it in place.
        if (!isInEdit) {
            if (imagePath != null && imagePath.length() > 0) {
                File capturedFile = new File(imagePath);
                if (capturedFile.exists()) {
                    capturedFile.delete();
                }
            }
        }
    }

    private void addImageAttach() {
        // Order matters: the marked image overwrites the file first, and only then is the same
        // path recorded and the move-out saved. A failed save records nothing and stays here.
        if (!saveMarkedImage()) {
            shortToast(R.string.unknown_error_retry);
            return;
        }
        insertAttribueImaePath();
        getFragmentManager().popBackStack();
    }

    private void insertAttribueImaePath() {
        YottaApplication app = (YottaApplication) getActivity().getApplication();
        // Every attribute whose id matches gets a new entry; the loop does not stop at the first
        // match.
        for (MoveOutRoomTypeAttributes attrib : app.getCurrentMOUnitArea().attributes) {
            // Objects.equals also matches when both ids are null.
            if (Objects.equals(attrib.attributeId, attributeId)) {
                if (attrib.imageAttachments == null) {
                    attrib.imageAttachments = new ArrayList<ImageAttachments>();
                }
                ImageAttachments imageAttachments = new ImageAttachments();
                Log.i(TAG, "path " + imagePath);
                imageAttachments.attributeImagePath = imagePath;
                // Each new entry starts with isUploaded false.
                imageAttachments.isUploaded = false;
                attrib.imageAttachments.add(imageAttachments);
            }
        }
        // The move-out is saved even when no attribute matched.
        saveMo(app);

    }

    private void saveMo(YottaApplication app) {
        // Only an OPEN move-out becomes PENDING; other states are left as they are before saving.
        if (app.getCurrentMoveOut().moveOutstate == MoveOutType.OPEN) {
            app.getCurrentMoveOut().moveOutstate = MoveOutType.PENDING;
        }
        app.saveCurrentMoveout();

    }

    /**
     * function to save the marked image and delete the existing image 
     * 
     * @return true once the marked image is written
     * */
    private boolean saveMarkedImage() {
        try {
            // A null or empty path writes nothing and returns false.
            if (imagePath != null && imagePath.length() > 0) {
                File capturedFile = new File(imagePath);
                // The drawing cache holds the photo plus committed strokes at the view's size, so
                // the file takes the view's dimensions, not the original photo's. If the image
                // never loaded, mView is null, and the exception lands in the catch and returns
                // false.
                Bitmap bitmap = Bitmap.createBitmap(mView.getDrawingCache());


                // Only new captures with watermark data get stamped; edits are saved as drawn.
                if (!isInEdit && waterMarkData !=null) {
                    bitmap = markWaterMark(bitmap, waterMarkData);    
                }   
                

                if (capturedFile.exists()) {
                    capturedFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(capturedFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                // Written as JPEG at quality 100 over the path the photo came from.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                fos.flush();
                fos.close();
                return true;
            }

        } catch (Exception e) {
            // Any failure is logged and reported as false. The + "" keeps a null message from
            // reaching Log.e.
            Log.e(TAG, e.getMessage() + "");
            e.printStackTrace();
        }
        return false;
    }

    private void setPaintColor(int color) {
        if (mPaint != null) {
            mPaint.setColor(color);
        }
        // Stored so that the next paint built and the next picker opened both start with this
        // color.
        this.paintColor = color;
    }

    @Override
    public void colorChanged(int color) {
        setPaintColor(color);

    }

}
