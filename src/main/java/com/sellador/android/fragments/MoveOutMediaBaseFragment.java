/*
 * Base for the move-out media fragments. It gives them shortcuts to the action bar, the
 * application and toasts, and helpers that copy a picked file into a new file from
 * MediaUtils.createFile. Both copy helpers return the new absolute path, or null when there is
 * nothing to copy or the copy fails. deleteMedia removes the selected media from a grid adapter's
 * list and from disk.
 */
package com.sellador.android.fragments;

import android.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sellador.android.YottaApplication;
import com.sellador.android.adapters.WorkOrderMediaDetailsGridAdapter;
import com.sellador.android.model.workorder.Media;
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
import java.util.HashMap;
import java.util.Map;

public abstract class MoveOutMediaBaseFragment extends Fragment implements FragmentLifeCycle {
	
	private static final String TAG = MoveOutMediaBaseFragment.class.getSimpleName();
	
	/**
	 * Valid only while attached, since getActivity is dereferenced; the same holds for
	 * getApplication and the toasts.
	 */
	protected ActionBar getActionBar() {
		return getActivity().getActionBar();
	}
	
	protected YottaApplication getApplication() {
		return (YottaApplication) getActivity().getApplication();
	}
	
	protected void shortToast(int stringId) {
		Toast.makeText(getActivity(), getString(stringId), Toast.LENGTH_SHORT).show();
	}
	
	protected void longToast(int stringId) {
		Toast.makeText(getActivity(), getString(stringId), Toast.LENGTH_LONG).show();
	}
	
	protected void shortToast(String string) {
		Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
	}
	
	protected void longToast(String string) {
		Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Copies in 1 KB chunks until read returns 0 or less. Any exception is printed and turns into
	 * false; true comes only after both streams are closed.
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
	 * A null stream returns null before any destination file is created.
	 */
	protected String copyBrowsedFile(InputStream inputStream, int type) {
		if (inputStream != null) {
			final File dest = MediaUtils.createFile(getActivity(), type);
			if (copyInputStreamToFile(inputStream, dest)) {
				return dest.getAbsolutePath();
			}
			return null;
		}
		return null;
	}
	
	/**
	 * A null or empty path, or a source that doesn't exist, returns null. transferTo copies the
	 * whole source size in one call, and I/O errors are logged and also give null.
	 */
	protected String copyBrowsedFile(String path, int type) {
		YLog.i(TAG, "SOURCE PATH :: " + path);
		if (!TextUtils.isEmpty(path)) {
			final File dest = MediaUtils.createFile(getActivity(), type);
			File source = new File(path);
			YLog.i(TAG, "PATh " + path + ".. Dest  " + dest.getAbsolutePath());
			if (source.exists()) {
				try {
					final FileInputStream fis = new FileInputStream(source);
					final FileOutputStream fos = new FileOutputStream(dest);
					final FileChannel inChannel = fis.getChannel();
					final FileChannel outChannel = fos.getChannel();
					inChannel.transferTo(0, inChannel.size(), outChannel);
					fis.close();
					fos.close();
					return dest.getAbsolutePath();
				} catch (FileNotFoundException e) {
					YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
				}
			}
		}
		return null;
	}
	
	/**
	 * The map's keys are not used for matching. Each selected media is matched against the list by
	 * localPath ignoring case, and every match is removed from the list and its file deleted.
	 * Exceptions are logged, and the selection is cleared in every case. Only the adapter's list
	 * and selection change here; no notify call is made.
	 */
	protected void deleteMedia(HashMap<Integer, Media> mediasToDelete, WorkOrderMediaDetailsGridAdapter adapter) {
		try {
			Media media;
			for (Map.Entry<Integer, Media> entry : mediasToDelete.entrySet()) {
				media = entry.getValue();
				String mediaPath = null;
				if (media != null) {
					mediaPath = media.localPath;
				}
				for (int index = 0; index <= adapter.getList().size() - 1; index++) {
					Media listedMedia = adapter.getList().get(index);
					String path = listedMedia.localPath;
					if (mediaPath != null && path != null && path.equalsIgnoreCase(mediaPath)) {
						adapter.getList().remove(index);
						File file = new File(path);
						if (file.exists()) {
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			YLog.e(TAG, "deleteMedia() :: " + e.toString());
		}
		adapter.clearSelection();
	}
	

}
