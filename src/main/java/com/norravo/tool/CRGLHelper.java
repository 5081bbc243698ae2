package com.norravo.tool;

import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * GL helpers shared by CRGLESContext and CROESPreviewer. Call them on a thread whose context is
 * current.
 */
public class CRGLHelper {

    /**
     * Logs the pending EGL error of the operation, if there is one.
     */
    public static void checkEglError(String op) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            CRLog.w("%s: EGL error: 0x%x(%s)", op, error, GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * Creates a texture bound as GL_TEXTURE_EXTERNAL_OES, the target a SurfaceTexture fills.
     */
    public static int createOESTextureID() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public static void deleteTextureID(int textureID) {
        GLES20.glDeleteTextures(1, new int[]{textureID}, 0);
    }
}
