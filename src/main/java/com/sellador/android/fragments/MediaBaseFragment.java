/*
 * Base class for media fragments. It gives access to the hosting activity's action bar and
 * application object and provides toast helpers. It can copy a picked file or stream into a new
 * media file from MediaUtils.createFile and return that file's path, or null on failure. It can
 * also delete selected work-order media from an adapter's list and from disk.
 */
package com.sellador.android.fragments;

import android.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sellador.android.YottaApplication;
import com.sellador.android.adapters.WorkOrderMediaDetailsGridAdapter;
import com.sellador.android.model.Profile;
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

public abstract class MediaBaseFragment extends Fragment implements FragmentLifeCycle {
    private static final String TAG = MediaBaseFragment.class.getSimpleName();
    /**
     * Protected for subclasses; nothing here assigns it.
     */
    protected Profile profile;

    /**
     * Returns the platform action bar of the hosting activity, not the AndroidX one.
     */
    protected ActionBar getActionBar() {
        return getActivity().getActionBar();
    }
    protected YottaApplication getApplication() {
        return (YottaApplication) getActivity().getApplication();
    }

    protected void shortToast(int msg) {
        Toast.makeText(getActivity(), getString(msg), Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int msg) {
        Toast.makeText(getActivity(), getString(msg), Toast.LENGTH_LONG).show();
    }

    protected void shortToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies in 1024-byte chunks until read returns end of stream, closing both streams after a
     * full copy. Any exception prints its trace and yields false.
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
     * @param in   inputstream containing copied data
     * @param type media type of the file to create
     */
    protected String copyBrowsedFile(InputStream in, int type) {
        // A null stream or a failed copy returns null, so callers must treat null as failure; on
        // success the new file's absolute path is returned.
        if (in != null) {
            File mediaPath = MediaUtils.createFile(getActivity(), type);
            if (copyInputStreamToFile(in, mediaPath)) {
                return mediaPath.getAbsolutePath();
            }
        }
        return null;
    }

    protected String copyBrowsedFile(String path, int type) {
        YLog.i(TAG, "SOURCE PATH :: "+path);
        // A null or empty path, a missing source file or an IO error all return null.
        if (!TextUtils.isEmpty(path)) {
            FileChannel src = null;
            FileChannel dst = null;
            File mediaPath = MediaUtils.createFile(getActivity(), type);
            File source = new File(path);
            YLog.i(TAG, "PATh "+path+".. Dest  "+mediaPath.getAbsolutePath());
            if (source.exists()) {
                try {
                    FileInputStream in = new FileInputStream(source);
                    FileOutputStream outStream = new FileOutputStream(mediaPath);
                    src = in.getChannel();
                    dst = outStream.getChannel();
                    // One transferTo call is asked for the whole source, from position 0 to its
                    // size.
                    src.transferTo(0, src.size(), dst);
                    in.close();
                    outStream.close();
                    return mediaPath.getAbsolutePath();
                } catch (FileNotFoundException e) {
                    YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    YLog.e(TAG, "copyBrowedImage():: "+e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Each selected Media's localPath is compared, ignoring case, with every entry of the
     * adapter's own list; matches are removed and their files deleted. Null selections and null
     * paths never match.
     */
    protected void deleteMedia(HashMap<Integer, Media> deleteList, WorkOrderMediaDetailsGridAdapter adapter) {
        String path;
        try {
            for (Map.Entry<Integer, Media> selection : deleteList.entrySet()) {
                final Media mMedia = selection.getValue();
                if (mMedia != null)
                    path = selection.getValue().localPath;
                else
                    path = null;
                for (int i = 0; i <= adapter.getList().size() - 1; i++) {
                    String listedPath = adapter.getList().get(i).localPath;
                    if (path != null && listedPath != null)
                        if (listedPath.equalsIgnoreCase(path)) {
                            adapter.getList().remove(i);
                            File file = new File(listedPath);
                            if (file.exists())
                                file.delete();
                        }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged so that the selection is still cleared afterwards.
            YLog.e(TAG, "deleteMedia() :: " + e.toString());
        }
        adapter.clearSelection();
    }

}
