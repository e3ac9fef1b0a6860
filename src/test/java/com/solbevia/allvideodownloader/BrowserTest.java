/*
 * Drives BrowserActivity under Robolectric against a VideoSitesStub that serves video files
 * written into a temporary folder, and checks navigation, the download card's colour, the quality
 * dialog, the requests handed to the DownloadManager and the completion broadcast. Before every
 * test, startSites writes the files and starts the sites, and stopSites stops them afterwards.
 * Each test opens the browser with a link extra through open. Page loads are then simulated
 * through load, which pushes history and calls the WebView's clients by hand, because the shadow
 * WebView runs no pages. Results that arrive asynchronously are awaited with waitFor, which polls
 * a condition while draining the main looper.
 */
package com.solbevia.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import videosites.VideoSitesStub;

/**
 * The browser (jobs 9-14) against the stand-in for the two video sites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyStorageRequest.class)
public class BrowserTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files written by one test
     * never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Replaced in downloadWithoutVideoShowsNoVideo after that test stops it, so stopSites still
     * has an instance to stop.
     */
    private VideoSitesStub sites;
    /**
     * Set by open; every helper that reads views or the WebView needs open to have run first.
     */
    private BrowserActivity browser;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startSites() throws Exception {
        for (String quality : new String[]{"380", "720"}) {
            File file = new File(new File(folder.getRoot(), "x7abc"), quality + ".mp4");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("video " + quality).getBytes());
        }
        sites = new VideoSitesStub(folder.getRoot(), 0);
        sites.routeHttpsHere();
    }

    @After
    public void stopSites() throws Exception {
        sites.stop();
    }

    /**
     * setup runs the activity through create, start and resume. The link travels as the "link"
     * extra, the same extra HomeTest expects the home tiles to send.
     */
    private void open(String link) {
        browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)
                .putExtra("link", link)).setup().get();
    }

    private ShadowWebView web() {
        return shadowOf(browser.webView);
    }

    /**
     * The WebView's part when a page has loaded: it enters the history and the clients hear of it.
     */
    private void load(String url) {
        // On the shadow, loadUrl only records the url. The history entry and the three callbacks
        // are therefore pushed here in the order a real load produces them, and reporting a
        // progress of 100 hides the progress bar, as the first test checks.
        browser.webView.loadUrl(url);
        web().pushEntryToHistory(url);
        web().getWebViewClient().onPageStarted(browser.webView, url, null);
        web().getWebChromeClient().onProgressChanged(browser.webView, 100);
        web().getWebViewClient().onPageFinished(browser.webView, url);
    }

    /**
     * A full press is a down event followed by an up event. The first test expects one goBack per
     * call while history remains, and the activity finishing on the call after that.
     */
    private void pressBack() {
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * With both permissions granted, the download button goes on to the quality dialog; without
     * them it asks for storage instead, as downloadWithoutStoragePermissionAsksForIt shows.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 seconds in all, and idles the main looper
     * after each sleep so that results posted back to the UI thread are delivered. A condition
     * that already holds returns at once without idling. The final assertTrue fails the test if
     * the condition never held. DownloadsTest reuses this method.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private int cardColour() {
        // The resolved ARGB value of the card's default background colour, which the tests compare
        // against colour resources.
        return browser.downloadCard.getCardBackgroundColor().getDefaultColor();
    }

    private void waitForCard(int colour) throws InterruptedException {
        // The colour resource id is resolved once, outside the polled lambda.
        int expected = ContextCompat.getColor(app, colour);
        waitFor(() -> cardColour() == expected);
    }

    private void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so callers reset ShadowToast first to avoid matching
        // a toast left by an earlier step.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadsLinkShowsProgressReloadsAndWalksBackThroughHistory() {
        open("http://www.dailymotion.com");
        assertEquals("http://www.dailymotion.com", web().getLastLoadedUrl());
        assertEquals("http://www.dailymotion.com", browser.searchField.getText().toString());
        // open only calls loadUrl, so the first page is pushed into the shadow's history by hand,
        // giving Back something to return to.
        web().pushEntryToHistory("http://www.dailymotion.com");

        // onPageStarted shows the bar, intermediate progress is mirrored on it, and a progress of
        // 100 hides it again.
        web().getWebViewClient().onPageStarted(browser.webView, "http://www.dailymotion.com/us", null);
        assertEquals(View.VISIBLE, browser.progressBar.getVisibility());
        web().getWebChromeClient().onProgressChanged(browser.webView, 40);
        assertEquals(40, browser.progressBar.getProgress());
        web().getWebChromeClient().onProgressChanged(browser.webView, 100);
        assertEquals(View.GONE, browser.progressBar.getVisibility());

        browser.findViewById(R.id.iv_Reload).performClick();
        assertEquals(1, web().getReloadInvocations());

        // After a second page the history holds two entries. The first Back goes back and puts the
        // earlier url in the search field, and the second finishes the activity.
        load("http://www.dailymotion.com/us");
        assertEquals("http://www.dailymotion.com/us", browser.searchField.getText().toString());
        pressBack();
        assertEquals(1, web().getGoBackInvocations());
        assertEquals("http://www.dailymotion.com", browser.searchField.getText().toString());
        assertFalse(browser.isFinishing());
        pressBack();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void cardShowsWhetherEachLoadedPageHasAVideo() throws Exception {
        open("http://www.dailymotion.com");
        load(sites.url("/dailymotion/video/x7abc"));
        // The card changes only once the page's video check has finished, so the test waits for
        // the accent colour instead of reading it at once.
        waitForCard(R.color.colorAccent);

        load(sites.url("/dailymotion/explore"));
        // Read without waiting, so the card must already show the plain card colour by the time
        // load returns for a page without a video.
        assertEquals(ContextCompat.getColor(app, R.color.card), cardColour());

        load("https://vimeo.com/x7abc");
        waitForCard(R.color.colorAccent);
    }

    /**
     * Presses download, checks the quality dialog, picks the 720 quality and downloads it.
     */
    private DownloadManager.Request download(String title) throws Exception {
        grantStorage();
        browser.findViewById(R.id.download_btn).performClick();
        // The dialog appears only after the page's qualities have been fetched, so it is awaited
        // rather than read straight away.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ListView list = dialog.getListView();
        // startSites wrote two files for x7abc, so the list has two items, with 720 at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("720", list.getAdapter().getItem(1));
        // Selecting the row and then pressing the positive button is what queues the download. The
        // looper is idled so that the click's posted work runs before the requests are counted.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request must be queued by this point. A test that downloads again reads its
        // second request at index 1 itself.
        assertEquals(1, shadowOf(manager).getRequestCount());
        return shadowOf(manager).getRequest(0);
    }

    private static void assertDestination(DownloadManager.Request request, String site) {
        // Expects the file inside the app's download folder at the external storage root, named
        // after the site, then " - ", then digits and ".mp4", for example "vimeo - 123.mp4". The
        // failure message shows both the path and the folder.
        String folder = Environment.getExternalStorageDirectory() + "/" + MainActivity.downloadFolderName + "/";
        String path = shadowOf(request).getDestination().getPath();
        assertTrue(path + " in " + folder, path.startsWith(folder) && path.substring(folder.length()).matches(site + " - \\d+\\.mp4"));
    }

    @Test
    public void downloadsChosenDailymotionQuality() throws Exception {
        open(sites.url("/dailymotion/video/x7abc"));
        DownloadManager.Request request = download("x7abc");
        assertEquals(sites.url("/files/x7abc/720.mp4"), shadowOf(request).getUri().toString());
        assertDestination(request, "dailymotion");
    }

    /**
     * The second video, x7one, has a 1080 stream as .m3u8 and a 380 file as .mp4, and only the
     * .mp4 is offered. The earlier choice was position 1, which does not exist in a one-item list.
     * Pressing OK without touching the list must therefore download 380.
     */
    @Test
    public void qualityDialogOffersOnlyQualitiesWithAFileAndForgetsAnEarlierChoice() throws Exception {
        File stream = new File(new File(folder.getRoot(), "x7one"), "1080.m3u8");
        stream.getParentFile().mkdirs();
        Files.write(stream.toPath(), "stream 1080".getBytes());
        Files.write(new File(stream.getParentFile(), "380.mp4").toPath(), "video 380".getBytes());
        open(sites.url("/dailymotion/video/x7abc"));
        download("x7abc");
        Dialog first = ShadowDialog.getLatestDialog();

        load(sites.url("/dailymotion/video/x7one"));
        browser.findViewById(R.id.download_btn).performClick();
        // The wait has to skip the first dialog, which ShadowDialog keeps reporting as the latest
        // until the new one is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        assertEquals("380", dialog.getListView().getAdapter().getItem(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the earlier x7abc download, so the new request is read at index 1.
        assertEquals(sites.url("/files/x7one/380.mp4"), shadowOf(shadowOf(manager).getRequest(1)).getUri().toString());
    }

    @Test
    public void downloadsChosenVimeoQuality() throws Exception {
        open("https://vimeo.com/x7abc");
        DownloadManager.Request request = download("x7abc");
        assertEquals(sites.url("/files/x7abc/720.mp4"), shadowOf(request).getUri().toString());
        assertDestination(request, "vimeo");
    }

    @Test
    public void downloadWithoutVideoShowsNoVideo() throws Exception {
        grantStorage();
        // The site's home page, an unknown Dailymotion id and an unknown Vimeo id must each end in
        // a No Video toast.
        for (String page : new String[]{"http://www.dailymotion.com", sites.url("/dailymotion/video/unknown"),
                "https://vimeo.com/unknown"}) {
            open(page);
            ShadowToast.reset();
            browser.findViewById(R.id.download_btn).performClick();
            waitForToast("No Video");
        }
        // A page that would have a video, opened while the sites are stopped, must also end in No
        // Video.
        sites.stop();
        open(sites.url("/dailymotion/video/x7abc"));
        ShadowToast.reset();
        browser.findViewById(R.id.download_btn).performClick();
        waitForToast("No Video");
        sites = new VideoSitesStub(folder.getRoot(), 0);
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForIt() {
        open(sites.url("/dailymotion/video/x7abc"));
        browser.findViewById(R.id.download_btn).performClick();
        // Without storage permission, the click asks for it with request code 1 and shows no
        // dialog.
        assertEquals(1, shadowOf(browser).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void completedDownloadIsAnnouncedOnlyWhenSuccessful() throws Exception {
        grantStorage();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids count from 0, and the receiver refuses an id of 0 or below.
        int[] statuses = {DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED, DownloadManager.STATUS_SUCCESSFUL};
        // With the refusal described above, the successful download with id 0 is not announced,
        // the failed one with id 1 is ignored, and only id 2 posts a notification and a toast.
        // That is why exactly one notification exists, looked up by id 2.
        for (int id = 0; id < statuses.length; id++) {
            DownloadReceiver.startDownload(sites.url("/files/x7abc/720.mp4"), "vimeo", app);
            // The status is set on the queued request before the broadcast, so that it is in place
            // when the receiver handles it.
            shadowOf(shadowOf(manager).getRequest(id)).setStatus(statuses[id]);
            // The toast is cleared on every round, so the final toast assertion can only come from
            // the last broadcast.
            ShadowToast.reset();
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification(2);
        // The expected title is the file name of the destination chosen for request 2.
        String name = new File(shadowOf(shadowOf(manager).getRequest(2)).getDestination().getPath()).getName();
        assertEquals(name, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download completed", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
    }
}
