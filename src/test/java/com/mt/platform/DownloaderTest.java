/*
 * Tests Downloader end to end against the local PlatformServer. Each download runs downloadObb and
 * lets the main looper run until the activity finishes. It then checks the restart intent, the
 * closed dialog and the file list stored through SharedPrefManager. The cases cover a single file,
 * a file already present, a zip with folders, a zip entry that climbs out of the game folder, and
 * the two delete helpers.
 */
package com.mt.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.mt.platform.data.SharedPrefManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest extends GameTestCase {
    private static final String GAME = "com.game.sample";

    private File gameFolder() {
        // The game's folder under the OBB root, where the tests expect downloads to land.
        return new File(obbFolder, GAME);
    }

    // Runs downloadObb as the game does and waits for the restart
    private JSONArray download(String version) throws Exception {
        new Downloader().downloadObb(GAME, version);
        idleUntil(() -> activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be closed by the time of the restart.
        assertFalse(dialog.isShowing());
        // Each object in mt_files holds a file's size under its name, and its modified time under
        // the name plus "_dt".
        return new SharedPrefManager(activity).read().getJSONArray("mt_files");
    }

    @Test
    public void downloadObbFetchesTheFileOfTheVersionAndRemovesOthers() throws Exception {
        // "game data " is 10 characters, so 500 copies make the 5000-byte file whose listed size
        // is checked below.
        File obb = write("games/" + GAME + "/v1/main.1." + GAME + ".obb", "game data ".repeat(500));
        write("games/" + GAME + "/v2/main.2." + GAME + ".obb", "newer");
        gameFolder().mkdirs();
        // A leftover file that the download is expected to delete.
        Files.write(new File(gameFolder(), "old.obb").toPath(), new byte[] {1, 2});

        JSONArray files = download("1");

        File landed = new File(gameFolder(), obb.getName());
        assertArrayEquals(Files.readAllBytes(obb.toPath()), Files.readAllBytes(landed.toPath()));
        // Only the new file remains: old.obb is gone, and v2 was never fetched.
        assertEquals(1, gameFolder().list().length);
        assertEquals(5000, files.getJSONObject(0).getLong(obb.getName()));
        assertEquals(landed.lastModified(), files.getJSONObject(0).getLong(obb.getName() + "_dt"));
        assertEquals("Restarting . . .", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadObbKeepsAFileAlreadyThereAtItsListedSize() throws Exception {
        write("games/" + GAME + "/v1/main.1." + GAME + ".obb", "from server");
        gameFolder().mkdirs();
        File present = new File(gameFolder(), "main.1." + GAME + ".obb");
        // Both texts are 11 bytes, which matches the listed size, so the file is expected to stay
        // untouched.
        Files.write(present.toPath(), "kept there!".getBytes(StandardCharsets.UTF_8));

        download("1");

        assertEquals("kept there!", new String(Files.readAllBytes(present.toPath()), StandardCharsets.UTF_8));
        assertEquals("Restarting . . .", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadObbUnpacksAZipWithFoldersAndDeletesIt() throws Exception {
        // "maps/two.txt" comes with no entry of its own for its folder
        zip("games/" + GAME + "/v2/data.zip", "levels/", "levels/one.txt", "maps/two.txt", "sound.txt");

        JSONArray files = download("2");

        assertEquals("content of levels/one.txt",
                new String(Files.readAllBytes(new File(gameFolder(), "levels/one.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(gameFolder(), "maps/two.txt").isFile());
        assertTrue(new File(gameFolder(), "sound.txt").isFile());
        assertFalse(new File(gameFolder(), "data.zip").exists());
        // Three files, because PlatformServer lists no folder entries, so "levels/" is not
        // counted.
        assertEquals(3, files.length());
        assertEquals(new File(gameFolder(), "levels/one.txt").lastModified(),
                files.getJSONObject(0).getLong("levels/one.txt_dt"));
        assertEquals("Restarting . . .", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadObbWritesNothingOutsideTheFolderAndRedownloadsWhatIsMissing() throws Exception {
        // Written as named, "../escaped.txt" would land in the OBB root beside the game folder.
        zip("games/" + GAME + "/v2/data.zip", "../escaped.txt", "sound.txt");

        download("2");

        assertFalse(new File(obbFolder, "escaped.txt").exists());
        assertEquals("File Corrupted. Re-Downloading . . .", ShadowToast.getTextOfLatestToast());
        // After the File Corrupted toast the test expects the game folder to be left empty.
        assertEquals(0, gameFolder().list().length);
    }

    @Test
    public void deleteAllFilesExceptAndDeleteDirEmptyOrRemoveTheFolder() throws Exception {
        File folder = temp.newFolder("files");
        new File(folder, "sub").mkdir();
        Files.write(new File(folder, "sub/inner.txt").toPath(), new byte[1]);
        Files.write(new File(folder, "other.txt").toPath(), new byte[1]);
        Files.write(new File(folder, "Keep.obb").toPath(), new byte[1]);
        Downloader downloader = new Downloader();

        // The kept name is given in lower case, so the match is expected to ignore case; the
        // subfolder and its file are deleted too.
        assertTrue(downloader.deleteAllFilesExcept(folder, false, "keep.obb"));
        assertArrayEquals(new String[] {"Keep.obb"}, folder.list());
        assertTrue(downloader.deleteDir(folder, false));
        assertEquals(0, folder.list().length);
        // false empties the folder but keeps it; true also removes the folder itself.
        assertTrue(downloader.deleteDir(folder, true));
        assertFalse(folder.exists());
    }
}
