/*
 * Holds one frame's width, height, row stride and pixel bytes.
 */
package com.norravo.screencapture;

class ScreenFrame {
    int width;
    int height;
    int rowStride;
    byte[] data;
}
