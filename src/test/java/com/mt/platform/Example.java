/*
 * Walks through the library as a game uses it, against the local PlatformServer, and prints what
 * comes back instead of asserting. It makes a signed post and two plain gets, then follows an OBB
 * download until the restart. The output shows each dialog message, MessageDownload, the last
 * toast, the stored file list, the restart intent and the files left in the game folder.
 */
package com.mt.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.mt.platform.data.DataResponse;
import com.mt.platform.data.SharedPrefManager;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The library as a game calls it; GameTestCase does the game's start and runs the servers' stand-in
@RunWith(RobolectricTestRunner.class)
public class Example extends GameTestCase {
    private static final String GAME = "com.example.game";

    @Test
    public void run() throws Exception {
        zip("games/" + GAME + "/v1/game-data.zip", "levels.txt", "sounds.txt");
        write("news.txt", "Season two starts today\n");
        Connection connection = new Connection();

        // The timestamp is sent in whole seconds, the same unit PlatformServer uses in its own
        // answers.
        JSONObject request = new JSONObject().put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("player", "alice");
        DataResponse response = connection.sendHTTPPost(connection.LINK + "/player/login", request);
        System.out.println("sendHTTPPost: result=" + response.result + " msg=" + response.msg + " content=" + response.content);
        System.out.println("sendHTTPGet: " + connection.sendHTTPGet(server.getUrl() + "/news.txt"));
        System.out.println("sendHTTPGetGOOGLEDNS: " + connection.sendHTTPGetGOOGLEDNS(connection.LINK + "/news.txt"));

        new Downloader().downloadObb(GAME, "1");
        final String[] shown = {""};
        idleUntil(() -> {
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Until a dialog exists the last message is kept, so each change is printed only once.
            String message = dialog == null ? shown[0] : shadowOf(dialog).getMessage().toString();
            if (!message.equals(shown[0])) {
                shown[0] = message;
                System.out.println("dialog: " + message);
            }
            // Stops once the restart has finished the activity.
            return activity.isFinishing();
        });
        System.out.println("MessageDownload: " + PlatformSingleton.MessageDownload);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("mt_files: " + new SharedPrefManager(activity).read().getJSONArray("mt_files"));
        System.out.println("restart: " + shadowOf(activity).getNextStartedActivity());
        System.out.println("files: " + Arrays.toString(new File(obbFolder, GAME).list()));
    }
}
