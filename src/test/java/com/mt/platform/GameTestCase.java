/*
 * Gives each test the game's side: a Robolectric activity handed to PlatformSingleton with its
 * settings and a signing certificate, an OBB folder on external storage, and a PlatformServer
 * serving files from a fresh temporary root. startGame runs before each test and stopServer shuts
 * the server after it. write and zip place server files under root, and idleUntil steps the main
 * looper while background work runs.
 */
package com.mt.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import stub.PlatformServer;

// The game's part: its activity handed in, its settings, and the servers' stand-in
public abstract class GameTestCase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Activity activity;
    protected File root;
    protected File obbFolder;
    protected PlatformServer server;

    @Before
    public void startGame() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformSingleton.init(activity);
        PlatformSingleton.APIKey = "game-api-key";
        PlatformSingleton.language = "en";
        PlatformSingleton.version = "1.0";
        // the certificate the app is signed with, as the device's package manager gives it
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature("308201a53082010ea003020102")};
        // DownloaderTest reads the game's files back from Android/obb/<package> on external
        // storage.
        obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb");
        obbFolder.mkdirs();
        root = temp.newFolder("root");
        server = new PlatformServer(root);
        // The two properties point the library's links at the local server: the host list and the
        // games folder.
        System.setProperty("com.mt.platform.dns_link", server.getUrl() + "/platformList.txt");
        System.setProperty("com.mt.platform.download_link", server.getUrl() + "/games/");
        // The dead port comes first, so every test goes through a host that fails before it
        // reaches the live one; CRLF separates the hosts.
        write("platformList.txt", "http://127.0.0.1:" + deadPort() + "\r\n" + server.getUrl() + "\r\n");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected File write(String path, String text) throws Exception {
        File file = new File(root, path);
        // Creates any missing parent folders, so a test can name any nested path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // A zip under root: entries ending in "/" are folders, the others hold a line of text
    protected void zip(String path, String... entries) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    // A file's text is "content of " plus its name, which DownloaderTest checks
                    // for levels/one.txt.
                    out.write(("content of " + entry).getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
    }

    protected static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes on return, so nothing listens on this port and connections to it
            // are expected to be refused.
            return socket.getLocalPort();
        }
    }

    // Runs the paused main looper's tasks one at a time until done holds
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            // Fails after 30 seconds, so a download that never finishes cannot hang the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            // The pause gives the library's background threads time to post their next UI task.
            Thread.sleep(20);
        }
    }
}
