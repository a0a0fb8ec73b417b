/*
 * Base class for move-in media fragments, with toast helpers and two ways to copy picked media
 * into a new file from MediaUtils.createFile for the given media type. Both copies return the new
 * file's absolute path, or null when there was no source or the copy failed. The stream variant
 * copies in 1 KB chunks; the path variant does a single FileChannel transfer.
 */
package com.sellador.android.fragments.movein;

import android.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sellador.android.YottaApplication;
import com.sellador.android.fragments.FragmentLifeCycle;
import com.sellador.android.utils.MediaUtils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public abstract class MoveInMediaBaseFragment extends Fragment implements FragmentLifeCycle {

	private static final String TAG = MoveInMediaBaseFragment.class.getSimpleName();

	/**
	 * This is the framework ActionBar from android.app, reached through getActivity, so it throws
	 * when the fragment is not attached.
	 */
	protected ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	protected YottaApplication getApplication() {
		return (YottaApplication) getActivity().getApplication();
	}

	protected void shortToast(int res) {
		Toast.makeText(getActivity(), getString(res), Toast.LENGTH_SHORT).show();
	}

	protected void longToast(int res) {
		Toast.makeText(getActivity(), getString(res), Toast.LENGTH_LONG).show();
	}

	protected void shortToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	protected void longToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}


	/**
	 * Reads until read returns zero or less, then closes both streams, including the caller's
	 * input stream; any exception makes it return false.
	 */
	private boolean copyInputStreamToFile(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A null stream returns null without creating a destination file.
	 */
	protected String copyBrowsedFile(InputStream stream, int mediaType) {
		String destinationPath = null;
		if (stream != null) {
			File destinationFile = MediaUtils.createFile(getActivity(), mediaType);
			if (copyInputStreamToFile(stream, destinationFile)) {
				destinationPath = destinationFile.getAbsolutePath();

			}
		}
		return destinationPath;
	}


	/**
	 * A null or empty path returns null before any file is created; a path that does not exist
	 * also returns null, but only after the destination file was created.
	 */
	protected String copyBrowsedFile(String source, int mediaType) {
		YLog.i(TAG, "SOURCE PATH :: " + source);
		String destinationPath = null;
		if (!TextUtils.isEmpty(source)) {
			File destinationFile = MediaUtils.createFile(getActivity(), mediaType);
			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;
			File file = new File(source);

			YLog.i(TAG, "PATh " + source + ".. Dest  " + destinationFile.getAbsolutePath());
			if (file.exists()) {
				try {
					inputStream = new FileInputStream(file);
					outputStream = new FileOutputStream(destinationFile);

					FileChannel inChannel = inputStream.getChannel();
					FileChannel outChannel = outputStream.getChannel();
					// One transfer call copies from position 0 for the full size of the source
					// file.
					inChannel.transferTo(0, inChannel.size(), outChannel);
					inputStream.close();
					outputStream.close();
					destinationPath = destinationFile.getAbsolutePath();
				} catch (FileNotFoundException e) {
					YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
					return null;
				}
			}
		}
		return destinationPath;
	}

}
