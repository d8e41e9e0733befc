/*
 * Robolectric tests that drive the list and player screens end to end against a local HTTP
 * backend. Before each test, two clips are written into the category folder funny of a temporary
 * folder, and VideoStatusServer is started on port 8080 over that folder; it is stopped again
 * after the test. The helpers build on one another: tap starts the list, waits for the
 * asynchronous load and clicks a row; play and playClip start the player from the intent that tap
 * returns; share clicks a control and returns the intent it offers. Retrofit answers and
 * background work reach the UI through the main looper, so await keeps idling the looper until a
 * condition holds.
 */
package com.sybetro.videostatus;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZVideoPlayerManager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoStatusTest {
    /**
     * The content of clip.mp4; saved files are compared against these bytes to show that a
     * download copied exactly what the server sent.
     */
    private static final byte[] CLIP = {1, 2, 3, 4, 5};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startBackend() throws Exception {
        // FileProvider keeps its roots across tests, but each test has its own external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is made accessible and then read with a null
        // receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The list asks for the category funny, and the server maps that category to this folder.
        // It lists the files sorted, so clip is row 0 and party is row 1.
        File funny = folder.newFolder("funny");
        Files.write(new File(funny, "clip.mp4").toPath(), CLIP);
        Files.write(new File(funny, "party.mp4").toPath(), new byte[]{9});
        // The backend stand-in of stubs/, in the default package.
        server = (HttpServer) Class.forName("VideoStatusServer").getMethod("start", File.class, int.class)
                .invoke(null, folder.getRoot(), 8080);
    }

    @After
    public void stopBackend() {
        // stop(0) closes the server at once, which frees port 8080 so the next test's server can
        // bind to it.
        server.stop(0);
    }

    /** Runs the main looper until done holds, as the app's background work ends. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times, 25 ms apart, which is about 10 s, and idles the main looper on
        // each pass so that posted callbacks run. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the launcher on the category "funny", waits for its list and taps row. */
    private static Intent tap(int row) throws InterruptedException {
        // setup runs create, start and resume. The video list then loads in the background and
        // arrives through the main looper, which is why the adapter is awaited.
        JvVideoListActivity list = Robolectric.buildActivity(JvVideoListActivity.class,
                new Intent().putExtra("cat", "funny")).setup().get();
        ListView view = list.findViewById(R.id.lv_video);
        await(() -> view.getAdapter() != null);
        // Checks the sorted order before tapping, so that a row number reliably names a file.
        assertEquals("party", view.getAdapter().getItem(1));
        shadowOf(view).performItemClick(row);
        // The started activity is only recorded, not launched; play builds the player itself from
        // this intent.
        return shadowOf(list).getNextStartedActivity();
    }

    private static JvVideoPlayActivity play(Intent intent) {
        return Robolectric.buildActivity(JvVideoPlayActivity.class, intent).setup().get();
    }

    private static JvVideoPlayActivity playClip(boolean granted) throws InterruptedException {
        if (granted) {
            // Both storage permissions are granted up front; the tests that pass false leave them
            // denied, and there the save asks for them instead.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        }
        return play(tap(0));
    }

    private static File savedClip() {
        // The location the tests expect clip.mp4 to be saved at, inside the folder Video Status
        // under external storage.
        return new File(Environment.getExternalStorageDirectory(), "Video Status/clip.mp4");
    }

    /** Taps the control and waits for the chooser it starts; returns the intent it offers. */
    private static Intent share(JvVideoPlayActivity player, int control) throws InterruptedException {
        player.findViewById(control).performClick();
        ShadowActivity shadow = shadowOf(player);
        // peek leaves the intent queued, so the loop can poll without using it up;
        // getNextStartedActivity then takes it.
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listShowsTheCategoryAndATapPlaysTheTappedVideo() throws Exception {
        // Row 1 is party.mp4.
        Intent intent = tap(1);
        assertEquals("funny", intent.getStringExtra("cat"));
        play(intent);
        // Expected URL: the server builds song_url from the request's Host header
        // (localhost:8080), then /videos/, the category and the file name.
        assertEquals("http://localhost:8080/videos/funny/party.mp4", JZMediaManager.getCurrentDataSource());
    }

    @Test
    public void anUnreachableBackendGivesAMessage() throws Exception {
        // With the server down the request cannot connect, so the failure toast is expected. No
        // cat extra is given, because only the failure path matters here.
        server.stop(0);
        Robolectric.buildActivity(JvVideoListActivity.class).setup();
        await(() -> "Could not load the videos.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSavedFilePlaysFromItsPathWithoutTheSaveButtonAndSharesItself() throws Exception {
        // Played only so that the storage permissions are granted; this player is not used
        // further.
        playClip(true);
        File mine = new File(savedClip().getParent(), "mine.mp4");
        // Video Status may not exist yet, since nothing has been downloaded at this point.
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), CLIP);
        // isDownload together with path starts the player on a local file instead of on a list
        // entry.
        JvVideoPlayActivity player = play(new Intent().putExtra("isDownload", true).putExtra("path", mine.getPath()));
        assertEquals(mine.getPath(), JZMediaManager.getCurrentDataSource());
        assertEquals(View.GONE, player.findViewById(R.id.img_download).getVisibility());
        // The URI is built from the provider authority and the external root, with the space in
        // the folder name escaped as %20.
        assertEquals("content://com.sybetro.videostatus.provider/external/Video%20Status/mine.mp4",
                share(player, R.id.img_share).getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Sharing must leave the file's bytes unchanged.
        assertArrayEquals(CLIP, Files.readAllBytes(mine.toPath()));
    }

    @Test
    public void pausingReleasesThePlayerAndBackClosesTheScreen() {
        // The file need not exist, because this test checks only the player's lifecycle.
        ActivityController<JvVideoPlayActivity> controller = Robolectric.buildActivity(JvVideoPlayActivity.class,
                new Intent().putExtra("isDownload", true).putExtra("path", "/sdcard/a.mp4")).setup();
        assertNotNull(JZVideoPlayerManager.getCurrentJzvd());
        // Pausing must release the current player, so the manager reports none afterwards.
        controller.pause();
        assertNull(JZVideoPlayerManager.getCurrentJzvd());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void saveDownloadsRegistersAndSaysSo() throws Exception {
        JvVideoPlayActivity player = playClip(true);
        player.findViewById(R.id.img_download).performClick();
        // The toast is the sign that the background download has finished.
        await(() -> "Download Completed...".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(CLIP, Files.readAllBytes(savedClip().toPath()));
        // The first insert is the MediaStore registration of the saved file.
        ShadowContentResolver.InsertStatement insert = shadowOf(player.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(savedClip().getAbsolutePath(), insert.getContentValues().get(MediaStore.Video.VideoColumns.DATA));
        assertEquals("video/mp4", insert.getContentValues().get(MediaStore.Video.Media.MIME_TYPE));
    }

    @Test
    public void aPartialFileIsDownloadedAgainAndAFailedDownloadIsNotRegistered() throws Exception {
        JvVideoPlayActivity player = playClip(true);
        savedClip().getParentFile().mkdirs();
        // A two-byte file under the target name; a finished download must replace it with all five
        // bytes rather than keep it.
        Files.write(savedClip().toPath(), new byte[]{1, 2});
        player.findViewById(R.id.img_download).performClick();
        await(() -> "Download Completed...".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(CLIP, Files.readAllBytes(savedClip().toPath()));
        // A folder in the file's place fails the download.
        savedClip().delete();
        savedClip().mkdir();
        // Clears the earlier success toast, so the final assertNull checks the second attempt
        // only.
        ShadowToast.reset();
        player.findViewById(R.id.img_download).performClick();
        // Waits until the progress dialog closes, which marks the end of the failed attempt.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Still one insert, because only the first, successful download was registered.
        assertEquals(1, shadowOf(player.getContentResolver()).getInsertStatements().size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTheSaveAlertsAndSavesNothing() throws Exception {
        JvVideoPlayActivity player = playClip(false);
        // With no active network, isInternetOn returns false.
        shadowOf(player.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        player.findViewById(R.id.img_download).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No permission request, because the network check comes first and stops the save.
        assertNull(shadowOf(player).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionsAreAskedAndADenialSaysSo() throws Exception {
        JvVideoPlayActivity player = playClip(false);
        player.findViewById(R.id.img_download).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(player).getLastRequestedPermission();
        // The result is sent back with the same request code the player asked with, and one denial
        // is given per requested permission.
        assertEquals(801, request.requestCode);
        player.onRequestPermissionsResult(801, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("You must accept permissions.", ShadowToast.getTextOfLatestToast());
        assertFalse(savedClip().exists());
    }

    @Test
    public void aNameThatWouldLeaveTheFolderIsRefused() throws Exception {
        JvVideoPlayActivity player = playClip(true);
        // Swapped in after the player has started, so the assertions rely on the download reading
        // the entry when the button is clicked.
        JvVideoListActivity.video_array.set(0, new Gson().fromJson(
                "{name:'../escaped',song_url:'http://localhost:8080/videos/funny/clip.mp4'}", JvVideoModel.class));
        player.findViewById(R.id.img_download).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // ../escaped would resolve to escaped.mp4 directly under external storage, outside Video
        // Status.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.mp4").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheSavedFileThroughTheFileProvider() throws Exception {
        // Sharing a list entry leaves the clip saved, because the offered URI points at the saved
        // file.
        Intent send = share(playClip(true), R.id.img_share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals("content://com.sybetro.videostatus.provider/external/Video%20Status/clip.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(savedClip().exists());
    }

    @Test
    public void eachAppButtonSharesToItsOwnApp() throws Exception {
        // Installed so that each button finds its target app.
        String[] apps = {"com.facebook.katana", "com.whatsapp", "com.instagram.android"};
        for (String app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        JvVideoPlayActivity player = playClip(true);
        // getPackage on the inner send intent names the app that the share is restricted to.
        assertEquals(apps[0], share(player, R.id.rl_fb).getPackage());
        assertEquals(apps[1], share(player, R.id.rl_wht).getPackage());
        assertEquals(apps[2], share(player, R.id.rl_ins).getPackage());
    }

    @Test
    public void anAppThatIsNotInstalledIsNamedAndNothingStarts() throws Exception {
        JvVideoPlayActivity player = playClip(true);
        player.findViewById(R.id.rl_wht).performClick();
        await(() -> "WhatsApp have not been installed.".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is started once the app is found to be missing.
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
