/*
 * Runs the embedding app's setup: MeetingHelper.init, then initVideoCatch, then meetLibsLoad.
 * Then, as the native core would, it lists cameras, writes and reads back an INI setting, and
 * fetches a page from a local HTTP server. Finally it prints each call recorded by NativeCore
 * except javaLog. It asserts nothing; the printed lines are the result.
 */
package com.norravo.example;

import android.app.Application;
import android.hardware.Camera;

import com.norravo.Jni;
import com.norravo.tool.CameraBase;
import com.norravo.tool.IniFileHelper;
import com.norravo.tool.MeetingHelper;
import com.norravo.tool.VideoCatch;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The embedding app's part, then a few calls that the native core makes; prints what reached the
 * native core's stand-in. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The embedding app
        Application app = RuntimeEnvironment.getApplication();
        // The setup steps run in this order and before any native-core call below.
        MeetingHelper.getInstance().init(app, "EXAMPLE-KEY");
        CameraBase.initVideoCatch(app, true, false);
        MeetingHelper.getInstance().meetLibsLoad(true);

        // The native core: list the cameras
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera with id 0, so enumeration reports a single camera.
        ShadowCamera.addCameraInfo(0, back);
        System.out.println("cameras: " + VideoCatch.EnumerateDeviceNames());

        // write and read back a setting
        String ini = File.createTempFile("example", ".ini").getPath();
        IniFileHelper.SetInifileString("meeting", "server", "127.0.0.1", ini);
        System.out.println("setting meeting/server: " + IniFileHelper.GetInifileString("meeting", "server", ini));

        // fetch a page
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "Hello from the meeting server".getBytes();
            // Sending the body length fixes the Content-Length, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Class<?> http = Class.forName("com.norravo.tool.HttpRequest");
        // HttpRequest is reached by name through Jni, as the native core reaches it, starting from
        // its static factory.
        Object request = Jni.call(http, "createHttpRequest", "http://127.0.0.1:" + server.getAddress().getPort() + "/", 1L);
        Jni.call(request, "StartReq", "GET", 0, new ArrayList<String>());
        Jni.call(request, "SendContentFinished");
        // readData is issued only after the httpHeaderAvaliable callback has been recorded, and
        // close only after readDataComplete. Jni.await gives up after five seconds, and its result
        // is not checked, so the printout follows either way.
        Jni.await(() -> !NativeCore.calls("httpHeaderAvaliable").isEmpty());
        Jni.call(request, "readData", 1024);
        Jni.await(() -> !NativeCore.calls("readDataComplete").isEmpty());
        Jni.call(request, "close");
        server.stop(0);

        System.out.println("reached the native core's stand-in:");
        for (NativeCore.Call call : NativeCore.calls()) {
            // javaLog entries are skipped so that only the other callbacks are printed.
            if (!call.name.equals("javaLog")) {
                System.out.println("  " + call);
            }
        }
    }
}
