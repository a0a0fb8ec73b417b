/*
 * Lets the user draw freehand marks over a photo whose path comes in the intent, optionally rotate
 * it, and stamp the intent's text lines plus the current time on it before writing it back to the
 * same path. On resume, a delayed main-thread task decodes the file scaled to the holder layout
 * and shows it. It then layers a FreeDrawView over it, whose offscreen bitmap starts as a scaled
 * copy of the image view's drawing cache and receives each finished stroke through the shared
 * mCanvas and mPaint. Saving runs on a background HandlerThread through ServiceHandler, and each
 * save path posts closeEdit back to the main thread, which dismisses the progress dialog, quits
 * the thread and finishes.
 */
package com.sellador.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.sellador.android.R;
import com.sellador.android.ui.ColorPickerDialog;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageEditActivity extends AppCompactBaseActivity implements View.OnClickListener,
		ColorPickerDialog.OnColorChangedListener {

	private ImageView capturedImage;
	private RelativeLayout relativelayout;

	private ImageButton changeColor, changeStroke, clearMarks, rotateImage;
	private TextView currentColorView;

	/**
	 * State shared by the activity and FreeDrawView: mBitmap holds the image plus committed
	 * strokes, mCanvas draws into it and mPath is the stroke in progress; the view's constructor
	 * and onSizeChanged replace mBitmap and mCanvas.
	 */
	private FreeDrawView mView;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;

	/**
	 * Recreated by each setupFreeHands call from paintColor and strokeWidth, so a cleared or
	 * rotated canvas keeps the chosen colour and width.
	 */
	private Paint mPaint;
	/**
	 * Upper end of the width seek bar, so widths range from 0 to 50.
	 */
	private static final int MAX_STROKE = 50;
	private int paintColor;

	private ProgressBar progress;

	private AlertDialog pd;

	/**
	 * Rotation in degrees, stepping 0, 90, 180, 270 and back to 0; setPic applies it only when
	 * watermark data is present.
	 */
	private int canvasAngle = 0;
	private int strokeWidth = 5;

	/*
	 * File Attchament data
	 */

	private String imagePath;

	/** watermark data to overlay on the saved image */
	private String[] waterMarkData;

	/*
	 * Handlers for Background operation
	 */
	private Handler mainHandler;
	/**
	 * Background looper that runs the save work; closeEdit quits it.
	 */
	private HandlerThread thread;
	private ServiceHandler mServiceHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread must be started before getLooper is called, otherwise there is no looper for
		// ServiceHandler to attach to.
		thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceHandler = new ServiceHandler(thread.getLooper());
		// Lets the background handler post closeEdit back to the UI thread.
		mainHandler = new Handler(getMainLooper());

		// path of the image to edit, passed with the intent
		this.imagePath = getIntent().getStringExtra("attributeImagePath");

		// helper to draw the watermark on the image overlay
		this.waterMarkData = getIntent().getStringArrayExtra("IMAGE_WARTER_MARK_DETAILS");

		this.paintColor = ContextCompat.getColor(this, R.color.Red);

		setupUi();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void setupUi() {

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// setting references for layout components
		capturedImage = findViewById(R.id.attribute_captured_image);
		relativelayout = findViewById(R.id.attribute_add_image_holder);
		clearMarks = findViewById(R.id.clear_marks);
		changeColor = findViewById(R.id.change_color);
		changeStroke = findViewById(R.id.change_stroke);
		currentColorView = findViewById(R.id.current_color);
		currentColorView.setTextColor(this.paintColor);
		rotateImage = findViewById(R.id.rotate_image);
		progress = findViewById(R.id.marker_image_progress);

		// Only the save button is wired here; the drawing buttons get listeners in setPic once an
		// image has loaded.
		findViewById(R.id.add_image_attach).setOnClickListener(this);

		setActionBarColor(getApp().getCurrentWorkOrder());

	}

	/**
	 * Sizes the draw view from the holder's current width and height, so the holder must already
	 * be laid out; each call builds a new view, bitmap and mPaint, dropping earlier marks.
	 */
	private void setupFreeHands() {
		// obtaining original dims of relative layout
		int displayWidth = relativelayout.getWidth();
		int displayHeight = relativelayout.getHeight();
		mView = new FreeDrawView(this, displayWidth, displayHeight);
		// Keeps a rendered copy of the view so saveMarkedImage can read the image with its
		// strokes.
		mView.setDrawingCacheEnabled(true);
		mView.setBackgroundResource(R.color.transparent);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(this.paintColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(this.strokeWidth);

		relativelayout.addView(mView);
	}

	/**
	 * Draws the committed bitmap with the live path on top and turns touch gestures into smoothed
	 * strokes.
	 */
	public class FreeDrawView extends View {

		private float mX, mY;
		/**
		 * Moves shorter than 4 px on both axes are ignored, which keeps the path from filling with
		 * tiny segments.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		public FreeDrawView(Context c, int displayWidth, int displayHeight) {
			super(c);

			/** rescaling for display width to avoid loading the full size */

			mBitmap = Bitmap.createScaledBitmap(capturedImage.getDrawingCache(), displayWidth, displayHeight, true);

			mCanvas = new Canvas(mBitmap);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			// SRC mode copies the bitmap's pixels, alpha included, instead of blending them with
			// what is below.
			mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			/** rescaling for display width to avoid loading the full size */
			mBitmap = Bitmap.createScaledBitmap(capturedImage.getDrawingCache(), w, h, true);
			mCanvas = new Canvas(mBitmap);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}

		/**
		 * Curves to the midpoint of the last and new points, using the last point as the control,
		 * which smooths the line; for example, from (10,10) to (20,14), dx is 10 ≥ 4, so the curve
		 * ends at (15,12) and the last point becomes (20,14).
		 */
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {
			// Ends at the last accepted point rather than the lift position, because moves under
			// the tolerance were never recorded.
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
			// Returning true for every action keeps the later MOVE and UP events of the gesture
			// coming to this view.
			return true;
		}
	}

	public void onResume() {
		// Loading is scheduled before super.onResume; the actual decode happens a second later.
		loadSelectedPic();
		super.onResume();
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				closeWithoutSave();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void closeWithoutSave() {
		// Even without saving marks, watermark data still makes the file be re-saved through
		// message 2; only without it does the activity finish directly.
		performImageSaving(false);
	}

	@Override
	public void onBackPressed() {
		closeWithoutSave();
		super.onBackPressed();
	}

	/**
	 * Does nothing if the file is missing; a decode failure shows a toast and finishes the
	 * activity.
	 */
	private void setPic(String imagePath) {
		File imageFile = new File(imagePath);
		if (imageFile.exists()) {
			int displayWidth = relativelayout.getWidth();
			int displayHeight = relativelayout.getHeight();

			Matrix matrix = new Matrix();
			// After one rotation, the angle is 90; createBitmap with this matrix then swaps the
			// decoded width and height.
			matrix.postRotate(this.canvasAngle);

			Bitmap myBitmap = Utils.decodeScaledDownBitmap(imageFile.getAbsolutePath(), displayWidth, displayHeight);
			if (myBitmap != null) {
				if (this.waterMarkData != null) {
					Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
					capturedImage.setImageBitmap(rotatedBitmap);
				}
				else {
					capturedImage.setImageBitmap(myBitmap);
				}
				// Must be enabled before setupFreeHands, because the FreeDrawView constructor
				// reads this cache.
				capturedImage.setDrawingCacheEnabled(true);
				setupFreeHands();
				changeColor.setOnClickListener(this);
				changeStroke.setOnClickListener(this);
				clearMarks.setOnClickListener(this);
				// The rotate button is shown only when watermark data exists, matching the only
				// case where setPic applies the angle.
				if (this.waterMarkData != null) {
					rotateImage.setVisibility(View.VISIBLE);
					rotateImage.setOnClickListener(this);
				}
			}
			else {
				shortToast(getString(R.string.unknown_app_state));
				finish();
			}
		}
	}

	private void loadSelectedPic() {

		// Runs on the main looper after one second. The progress bar is hidden even when no path
		// was passed. Once a draw view exists, a later resume keeps it and its marks.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// The path is read from the intent again on every resume.
				imagePath = getIntent().getStringExtra("attributeImagePath");
				if (imagePath != null && mView == null) {
					YLog.i("Inside looper", "Setting Path " + imagePath);
					setPic(imagePath);
				}
				progress.setVisibility(View.GONE);
			}
		}, 1000);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.add_image_attach:
				performImageSaving(true);
				break;
			case R.id.change_color:
				changeColor();
				break;
			case R.id.change_stroke:
				showSetPaintBrushWidth();
				break;
			case R.id.clear_marks:
				// Removing the holder's views drops the draw view; the new one is built from the
				// image view, so the image and its rotation stay and the marks are gone.
				relativelayout.removeAllViews();
				setupFreeHands();
				break;
			case R.id.rotate_image:
				showRotateImageDialog();
				break;
		}
	}

	private void showRotateImageDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(ImageEditActivity.this);
		alert.setTitle(R.string.rotate_image);
		alert.setMessage(R.string.image_with_marks);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				rotateCanvas();
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();
	}

	private void rotateCanvas() {
		// For example, 270 + 90 reaches 360 and wraps to 0; the image is then reloaded, and the
		// draw view is rebuilt without its marks.
		this.canvasAngle += 90;
		if (this.canvasAngle >= 360) {
			this.canvasAngle = 0;
		}
		relativelayout.removeAllViews();
		setPic(imagePath);
	}

	/**
	 * true sends message 1, which saves the drawn view with its text; false with watermark data
	 * sends message 2; otherwise the activity finishes without writing. The dialog is kept in pd
	 * so closeEdit can cancel it.
	 */
	private void performImageSaving(boolean saveFreeHands) {
		if (saveFreeHands) {
			this.pd = getProgressDialog(getString(R.string.save));
			this.pd.show();
			Message msg = mServiceHandler.obtainMessage();
			msg.what = 1;
			mServiceHandler.sendMessage(msg);
		}
		// saving image stored from freehand as well as watermark data
		else if (this.waterMarkData != null) {
			this.pd = getProgressDialog(getString(R.string.save));
			this.pd.show();
			Message msg = mServiceHandler.obtainMessage();
			msg.what = 2;
			mServiceHandler.sendMessage(msg);
		}
		else {
			finish();
		}
	}

	private void showSetPaintBrushWidth() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.pen_width);
		SeekBar seekBar = new SeekBar(this);
		seekBar.setMax(MAX_STROKE);
		seekBar.setProgress(strokeWidth);
		builder.setView(seekBar);
		final android.app.AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Width applies live while sliding and is kept in strokeWidth for later
				// setupFreeHands calls; 0 gives a hairline stroke.
				strokeWidth = progress;
				mPaint.setStrokeWidth(progress);
			}
		});

		dialog.show();

	}

	private void changeColor() {
		// The picker starts at the current stroke colour and reports back through colorChanged.
		new ColorPickerDialog(this, this, mPaint.getColor()).show();
	}

	public void saveMarkedImage(String imagePathToStore) {
		try {
			// The cache is copied before caching is turned off, because disabling it may release
			// the cached bitmap.
			Bitmap captureBitmap = Bitmap.createBitmap(mView.getDrawingCache());
			mView.setDrawingCacheEnabled(false);

			// A null or empty path writes nothing; any exception is printed and swallowed, and the
			// caller still closes the activity.
			if (imagePathToStore != null && imagePathToStore.length() > 0) {
				File markedFile = new File(imagePathToStore);
				if (markedFile.exists()) {
					markedFile.delete();
				}

				FileOutputStream fileout = new FileOutputStream(markedFile);
				BufferedOutputStream bufferOutStream = new BufferedOutputStream(fileout);
				// PNG is lossless, so the quality value has no effect.
				captureBitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferOutStream);
				bufferOutStream.flush();
				bufferOutStream.close();
				fileout.flush();
				fileout.close();
				captureBitmap.recycle();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addWaterMarks() {
		if (this.waterMarkData != null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int displayWidth = metrics.widthPixels;
			// Uses the drawing bitmap's height, which equals the holder height, and falls back to
			// the screen height before a bitmap exists.
			int displayHeight = mBitmap != null ? mBitmap.getHeight() : metrics.heightPixels;
			// drawing the overlaid marks
			Paint waterMarkPaint = new Paint();
			waterMarkPaint.setColor(0xFF1976D2);
			waterMarkPaint.setTextSize(40f);
			waterMarkPaint.setAntiAlias(true);
			waterMarkPaint.setTextAlign(Paint.Align.LEFT);
			// Text starts 250 px plus the navigation bar height above the bottom of mBitmap, which
			// is sized to the holder. For example, 1500 - (126 + 250) = 1124.
			int top = displayHeight - (getBottomBarHeight() + 250);
			if (mCanvas != null) {
				for (String waterMark : this.waterMarkData) {
					mCanvas.drawText(waterMark, 20, top, waterMarkPaint);
					// Each line advances by the font height; for example, an ascent of -37 and a
					// descent of 10 move top down by 47 px.
					float height = -waterMarkPaint.ascent() + waterMarkPaint.descent();
					top += height;
				}

				// The timestamp goes on the line after the last watermark string.
				mCanvas.drawText(Utils.getCurrentTimeAMFM(), 20, top, waterMarkPaint);
			}
		}
	}

	private int getBottomBarHeight() {
		Resources resources = getResources();
		// Looks up the platform's navigation bar height dimension by name; returns 0 when it is
		// not defined.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		else {
			return 0;
		}
	}

	/**
	 * Re-saves the file already on disk through Utils with the watermark data; the draw view's
	 * strokes are not included, and a missing file writes nothing.
	 */
	private void saveFreeMarkedImage(String imagePathToStore) {
		File markedFile = new File(imagePathToStore);
		if (markedFile.exists()) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int displayWidth = metrics.widthPixels;
			int displayHeight = metrics.heightPixels;
			// Decoded scaled down to the screen size rather than the holder size.
			Bitmap myBitmap = Utils.decodeScaledDownBitmap(markedFile.getAbsolutePath(), displayWidth, displayHeight);
			Utils.saveMarkedImage(imagePathToStore, myBitmap, false, this.waterMarkData);
			myBitmap.recycle();
		}

	}

	@Override
	public void colorChanged(int color) {
		setPaintColor(color);
	}

	/**
	 * Keeps paintColor in step with the paint so a rebuilt draw view reuses the chosen colour, and
	 * recolours the colour label.
	 */
	private void setPaintColor(int color) {
		this.mPaint.setColor(color);
		this.paintColor = color;
		this.currentColorView.setTextColor(color);
	}

	/**
	 * Runs on the main thread; the dialog is cancelled only while the activity is not finishing,
	 * then the background thread is quit before finishing.
	 */
	private Runnable closeEdit = new Runnable() {

		@Override
		public void run() {
			if (pd != null && !isFinishing()) {
				pd.cancel();
			}
			thread.quit();
			finish();
		}
	};

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_image_edit;
	}

	@Override
	protected int getToolbarResource() {
		return R.id.activity_editimage_toolbar;
	}

	/**
	 * Runs on the background thread: message 1 draws the text onto the shared bitmap, then
	 * captures and writes the view; message 2 re-saves the stored file; message 3 loads the
	 * intent's image like loadSelectedPic, without the draw-view check.
	 */
	private final class ServiceHandler extends Handler {
		ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					addWaterMarks();
					saveMarkedImage(imagePath);
					mainHandler.post(closeEdit);
					break;
				case 2:
					saveFreeMarkedImage(imagePath);
					mainHandler.post(closeEdit);
					break;
				case 3:
					imagePath = getIntent().getStringExtra("attributeImagePath");
					if (imagePath != null) {
						YLog.i("MarkAttribute", "Setting Path " + imagePath);
						setPic(imagePath);

					}
					progress.setVisibility(View.GONE);

					break;
			}

		}
	}
}
