/*
 * Keeps one process-wide registry that maps OES texture IDs to CROESPreviewer instances, and
 * offers one factory per preview type. Previewers add themselves in their constructor and remove
 * themselves in release, so the factories never touch the map. All map access is synchronized on
 * the singleton, and removeAllPreviewer releases each registered previewer before clearing the
 * map.
 */
package com.norravo.tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CROESPreviewerMgr {

    private final static String TAG = "CROESPreviewerMgr";
    private static CROESPreviewerMgr mInstance = null;

    private CROESPreviewerMgr() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized CROESPreviewerMgr getInstance() {
        if (mInstance == null) {
            mInstance = new CROESPreviewerMgr();
        }
        return mInstance;
    }

    /**
     * Each factory call blocks until the new previewer's Surface exists, because the constructor
     * waits for the GL thread.
     */
    public CROESPreviewer createVideoPreviewer(long handler) {
        return new CROESPreviewer(handler, CROESPreviewer.PREVIEW_TYPE.DECODER_VIDEO);
    }

    public CROESPreviewer createMediaPreviewer(long handler) {
        return new CROESPreviewer(handler, CROESPreviewer.PREVIEW_TYPE.DECODER_MEDIA);
    }

    public CROESPreviewer createScreenSharePreviewer(long handler) {
        return new CROESPreviewer(handler, CROESPreviewer.PREVIEW_TYPE.DECODER_SCREENSHARE);
    }

    public CROESPreviewer createCamera1Previewer(long handler) {
        return new CROESPreviewer(handler, CROESPreviewer.PREVIEW_TYPE.CATCH_CAMERA1);
    }

    public CROESPreviewer createCamera2Previewer(long handler) {
        return new CROESPreviewer(handler, CROESPreviewer.PREVIEW_TYPE.CATCH_CAMERA2);
    }

    private HashMap<Integer, CROESPreviewer> mOESPreviewers = new HashMap<Integer, CROESPreviewer>();

    public synchronized CROESPreviewer getPreviewer(Integer key) {
        return mOESPreviewers.get(key);
    }

    /**
     * An existing key is overwritten, so adding an ID again leaves the size unchanged; the
     * returned size is only logged by the caller.
     */
    protected synchronized int addPreviewer(int textureID, CROESPreviewer previewer) {
        mOESPreviewers.put(textureID, previewer);
        return mOESPreviewers.size();
    }

    protected synchronized int removePreviewer(Integer key) {
        if (mOESPreviewers.containsKey(key)) {
            mOESPreviewers.remove(key);
        }
        return mOESPreviewers.size();
    }

    protected synchronized void releasePreviewer(CROESPreviewer previewer) {
        if (previewer == null) return;
        previewer.release();
    }

    /**
     * Each release calls removePreviewer, which re-enters this monitor on the same thread; Java
     * allows that.
     */
    public synchronized void removeAllPreviewer() {
        // release() removes the previewer from the map, so iterate over a copy
        Collection<CROESPreviewer> values = new ArrayList<CROESPreviewer>(mOESPreviewers.values());
        for (CROESPreviewer previewer : values) {
            if (previewer == null) continue;
            previewer.release();
        }
        CRLog.i(TAG + " removeAllPreviewer:" + mOESPreviewers.size());
        // Drops any entries still present after the loop, such as null values it skipped.
        mOESPreviewers.clear();
    }
}
