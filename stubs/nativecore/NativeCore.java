/*
 * Stand-in for the SDK's native core, the C++ library that calls this project's Java classes
 * through JNI and receives their native callbacks. That library can't be had here, so under
 * Robolectric each shadow below takes the place of one class's native methods: it records the
 * call (its name and arguments, buffers copied as they were) and answers nothing else.
 */
package nativecore;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeCore {

    /** One callback as it reached the native core. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                text.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? new String((byte[]) arg) : arg);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> CALLS = new ArrayList<>();

    private NativeCore() {
    }

    static void record(String name, Object... args) {
        synchronized (CALLS) {
            CALLS.add(new Call(name, args));
        }
    }

    /** The calls recorded so far, oldest first. */
    public static List<Call> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    /** The recorded calls of one native method, oldest first. */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    private static ByteBuffer copy(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer source = buffer.duplicate();
        source.position(0);
        ByteBuffer copy = ByteBuffer.allocate(source.limit());
        copy.put(source);
        copy.rewind();
        return copy;
    }

    @Implements(className = "com.norravo.tool.CRLog")
    public static class CRLogNative {
        @Implementation
        protected static void javaLog(int level, String msg) {
            record("javaLog", level, msg);
        }
    }

    @Implements(className = "com.norravo.screencapture.ScreenCapture")
    public static class ScreenCaptureNative {
        @Implementation
        protected void requestScreenSharePermissionRslt(boolean hasPermission) {
            record("requestScreenSharePermissionRslt", hasPermission);
        }

        @Implementation
        protected void onCaptureScreen(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride, float scale) {
            record("onCaptureScreen", copy(buffer), width, height, rowStride, pixelStride, scale);
        }
    }

    @Implements(className = "com.norravo.tool.CROESPreviewer")
    public static class CROESPreviewerNative {
        @Implementation
        protected void onVideoFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo) {
            record("onVideoFrameAvailable", handler, width, height, copy(textureInfo));
        }

        @Implementation
        protected void onMediaFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo) {
            record("onMediaFrameAvailable", handler, width, height, copy(textureInfo));
        }

        @Implementation
        protected void onScreenShareFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo) {
            record("onScreenShareFrameAvailable", handler, width, height, copy(textureInfo));
        }

        @Implementation
        protected void onCamera1FrameAvailable(long handler, int width, int height, ByteBuffer textureInfo) {
            record("onCamera1FrameAvailable", handler, width, height, copy(textureInfo));
        }

        @Implementation
        protected void onCamera2FrameAvailable(long handler, int width, int height, ByteBuffer textureInfo) {
            record("onCamera2FrameAvailable", handler, width, height, copy(textureInfo));
        }
    }

    @Implements(className = "com.norravo.tool.HttpRequest")
    public static class HttpRequestNative {
        @Implementation
        protected void sendRequestComplete(long objPtr) {
            record("sendRequestComplete", objPtr);
        }

        @Implementation
        protected void sendContentComplete(long objPtr, int datLen) {
            record("sendContentComplete", objPtr, datLen);
        }

        @Implementation
        protected void readDataComplete(long objPtr, byte[] readDat, int datLen) {
            record("readDataComplete", objPtr, Arrays.copyOf(readDat, Math.max(datLen, 0)), datLen);
        }

        @Implementation
        protected void httpHeaderAvaliable(long objPtr, int contentLength) {
            record("httpHeaderAvaliable", objPtr, contentLength);
        }

        @Implementation
        protected void httpRequestFailed(long objPtr, int errCode) {
            record("httpRequestFailed", objPtr, errCode);
        }
    }

    @Implements(className = "com.norravo.tool.MeetingHelper")
    public static class MeetingHelperNative {
        @Implementation
        protected void usbDeviceChanged() {
            record("usbDeviceChanged");
        }

        @Implementation
        protected void hdInfoChanged() {
            record("hdInfoChanged");
        }

        @Implementation
        protected void screenStateChanged(boolean screenOn) {
            record("screenStateChanged", screenOn);
        }

        @Implementation
        protected void networkChanged() {
            record("networkChanged");
        }

        @Implementation
        protected void bluetoothHeadsetChanged(boolean bHeadsetConnect) {
            record("bluetoothHeadsetChanged", bHeadsetConnect);
        }

        @Implementation
        protected void headsetChanged(boolean bPlugged, boolean hasMicr) {
            record("headsetChanged", bPlugged, hasMicr);
        }

        @Implementation
        protected void phoneCallStateChanged(int state, String incomingNumber) {
            record("phoneCallStateChanged", state, incomingNumber);
        }

        @Implementation
        protected void handleMsg() {
            record("handleMsg");
        }
    }
}
