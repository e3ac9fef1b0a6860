/*
 * Runs DownloadActivity under Robolectric over video and picture files that each test writes into
 * the app's folders in external storage. It checks the Videos tab at index 0 and the Image tab at
 * index 1: listing order, sizes and lengths, empty and permission states, opening, sharing,
 * renaming, details and deleting. Before each test, storage is granted and FileProvider's static
 * cache is cleared. openDownloads starts the activity and waits until the Videos tab's scan hides
 * its progress bar. The row, menu and dialog helpers then act on the fragments' views and idle the
 * main looper, so that posted work lands before assertions. Intents the screen starts are read
 * back one at a time through started.
 */
package com.solbevia.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solbevia.allvideodownloader.fragments.DownloadsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * The downloads screen (jobs 23-26): its Videos and Image tabs, over files that the tests write.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyStorageRequest.class)
public class DownloadsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openDownloads, or directly by the permission test; every tab and row helper reads its
     * fragments.
     */
    private DownloadActivity downloads;

    @Before
    public void grantStorageAndForgetOldStorage() throws Exception {
        // Both permissions are granted by default. The permission test revokes write itself
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the storage root of the first test that used it; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Writes the given number of zero bytes, creating missing parent folders, and sets the
     * modification time that the tests' expected newest-first order follows. The video size of
     * 2048 bytes is what the screen shows as "2 KB".
     */
    private static File write(File file, int bytes, long modified) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        file.setLastModified(modified);
        return file;
    }

    private static File video(String name, long modified) throws Exception {
        // Places a 2048-byte file directly in the download folder at the external storage root,
        // the folder the Videos tab lists.
        return write(new File(Environment.getExternalStorageDirectory(), MainActivity.downloadFolderName + "/" + name), 2048, modified);
    }

    private static File picture(String name, long modified) throws Exception {
        // Places a 100-byte file in the app folder's subfolder, the folder the Image tab lists.
        return write(new File(Environment.getExternalStorageDirectory(),
                MainActivity.folderName + "/" + MainActivity.subFolderName + "/" + name), 100, modified);
    }

    private View tab(int index) {
        // Fragments are taken in the order the fragment manager returns them; throughout the
        // tests, index 0 is the Videos tab and index 1 the Image tab.
        return downloads.getSupportFragmentManager().getFragments().get(index).getView();
    }

    private RecyclerView rows() {
        return tab(0).findViewById(R.id.recyclerView);
    }

    private RecyclerView images() {
        return tab(1).findViewById(R.id.pv_recyclerView);
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // only rows already on screen can be used here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void openDownloads() throws Exception {
        downloads = Robolectric.setupActivity(DownloadActivity.class);
        waitForScan();
    }

    private void waitForScan() throws Exception {
        // The Videos tab hides its progress bar when its scan ends. The extra idle then lets any
        // work posted in the meantime run before rows are read.
        BrowserTest.waitFor(() -> tab(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks an item of a video row's menu, as a tap on it does.
     */
    private void videoMenu(int position, int item) {
        // The more icon opens a popup whose items sit in a ListView inside the latest popup
        // window. Every item with the wanted id is clicked, with its position passed as both the
        // position and the id.
        row(rows(), position).findViewById(R.id.imgIcmore).performClick();
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        // A depth-first search that visits children in order and returns the first ListView found,
        // the view itself included; it returns null when the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void imageMenu(int position, int item) {
        // Image rows use a PopupMenu, so the item is chosen by calling the popup's click listener
        // directly with the menu item found by its id.
        row(images(), position).findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Each call consumes the next started intent, so a test reads intents in the order the
        // screen started them.
        return shadowOf(downloads).getNextStartedActivity();
    }

    private Uri contentUri(File file) {
        // Builds, through the same provider authority, the content URI that share and open-with
        // intents are expected to carry.
        return FileProvider.getUriForFile(app, "com.solbevia.allvideodownloader.provider", file);
    }

    private static void pressDialogButton(int which) {
        // Acts on the latest AlertDialog, so it must be called right after the dialog it is meant
        // to answer has shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videosTabListsDownloadsNewestFirstWithSizeAndLength() throws Exception {
        long now = System.currentTimeMillis();
        File old = video("old clip.mp4", now - 60000);
        // An empty subfolder sits beside the videos, yet the list must still hold only the two
        // files.
        new File(old.getParentFile(), MainActivity.subFolderName).mkdirs();
        // A real download request yields the file name the receiver chooses. The test writes that
        // file itself, with the current time, so it sorts first.
        DownloadReceiver.startDownload("http://127.0.0.1/clip.mp4", "vimeo", app);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File downloaded = write(new File(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath()), 2048, now);
        // The metadata shadow answers a duration of 95000 ms for that file. That is 95 seconds,
        // shown as 01:35.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(downloaded)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "95000");

        openDownloads();
        assertEquals(2, rows().getAdapter().getItemCount());
        assertEquals(downloaded.getName(), text(row(rows(), 0), R.id.tvStatusTitleItemList));
        assertEquals("2 KB", text(row(rows(), 0), R.id.tvFileSizeItem));
        // The duration is read from the adapter's static items list rather than from a view.
        assertEquals("01:35", DownloadsFragment.VideoAdapter.items.get(0).getFileDuration());
        assertEquals("old clip.mp4", text(row(rows(), 1), R.id.tvStatusTitleItemList));
    }

    @Test
    public void emptyTabsSayThereIsNothingYet() throws Exception {
        openDownloads();
        assertEquals("No videos downloaded yet!", text(tab(0), R.id.tvNoDownloadsShowDownloads));
        assertEquals(View.VISIBLE, tab(0).findViewById(R.id.tvNoDownloadsShowDownloads).getVisibility());
        assertEquals("No Image Yet!", text(tab(1), R.id.tv_no));
    }

    /**
     * Answers the storage request that the open Downloads screen made, as the user does.
     */
    private void answerStorageRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(downloads).getLastRequestedPermission();
        // The screen must first have asked for write storage. The result is fed back with the
        // request's own code, as the system would do, and the looper is idled so that the listing
        // posted in response can start.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        downloads.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutStorageVideosTabListsOnGrantAndExplainsOnDenial() throws Exception {
        video("clip.mp4", System.currentTimeMillis());
        // Write is denied before the screen starts, so the screen asks. It is granted on the
        // shadow before the answer arrives, so that a later permission check agrees with the
        // granted result.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads = Robolectric.setupActivity(DownloadActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        waitForScan();
        assertEquals("clip.mp4", text(row(rows(), 0), R.id.tvStatusTitleItemList));

        // After an earlier denial the tab explains first, and its OK asks again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag set, the screen shows its explanation dialog first. The dialog's
        // positive button makes the request that is then denied, leaving the explanation text in
        // the tab.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        downloads = Robolectric.setupActivity(DownloadActivity.class);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, tab(0).findViewById(R.id.tvNoDownloadsShowDownloads).getVisibility());
        assertEquals("Please grant permission. To access your downloaded videos.", text(tab(0), R.id.tvNoDownloadsShowDownloads));
    }

    @Test
    public void tappingRowOpensPlayerWhichSharesIt() throws Exception {
        File clip = video("clip.mp4", 1000);
        // Modified at 0, this file sorts after clip.mp4, so row 1 is the unknown extension that
        // triggers the badly formatted toast.
        video("clip.zzz", 0);
        openDownloads();
        row(rows(), 1).performClick();
        assertEquals("Video/picture badly formatted", ShadowToast.getTextOfLatestToast());

        row(rows(), 0).performClick();
        Intent play = started();
        assertEquals(DownloadVideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), play.getStringExtra("videoplay"));
        assertEquals(0, DownloadVideoPlayActivity.source);

        DownloadVideoPlayActivity player = Robolectric.buildActivity(DownloadVideoPlayActivity.class, play).setup().get();
        assertEquals("clip.mp4", text(player.getWindow().getDecorView(), R.id.tv_title));
        // The share button starts a chooser whose wrapped intent is a SEND carrying the clip's
        // content URI instead of a file path.
        player.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(contentUri(clip), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void rename(String name) {
        // The name is typed without an extension. renameRenamesFileAndRow shows the old extension
        // being kept: "holiday" becomes holiday.mp4.
        videoMenu(0, R.id.action_renameFile);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputpdfname)).setText(name);
        dialog.findViewById(R.id.btn_ok1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameRefusesBlankAndTakenNames() throws Exception {
        File clip = video("clip.mp4", 1000);
        video("taken.mp4", 0);
        openDownloads();
        rename("");
        assertEquals("Name cannot be blank", ShadowToast.getTextOfLatestToast());
        // Once .mp4 is added, "taken" clashes with taken.mp4, so the rename is refused and
        // clip.mp4 stays in place.
        rename("taken");
        assertEquals("File name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(clip.exists());
    }

    @Test
    public void renameRenamesFileAndRow() throws Exception {
        File clip = video("clip.mp4", 1000);
        openDownloads();
        rename("holiday");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(clip.exists());
        assertTrue(new File(clip.getParentFile(), "holiday.mp4").exists());
        assertEquals("holiday.mp4", text(row(rows(), 0), R.id.tvStatusTitleItemList));
        assertEquals("File renamed Successfull", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoMenuSharesOpensWithAndOpens() throws Exception {
        File clip = video("clip.mp4", 1000);
        // A status video is played first, as a user may do before opening the downloads.
        StatusTest status = new StatusTest();
        // The status folder is removed in the finally block, so even a failing step leaves no
        // folder behind for the downloads scan or for later tests.
        status.makeStatusFolder();
        try {
            status.write("status.mp4");
            status.openFromTap(1, 0, DownloadVideoPlayActivity.class);
        } finally {
            status.removeStatusFolder();
        }
        openDownloads();
        videoMenu(0, R.id.add_share);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(contentUri(clip), share.getParcelableExtra(Intent.EXTRA_STREAM));

        videoMenu(0, R.id.action_open_with);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(contentUri(clip), view.getData());
        // Only the read-grant bit is checked, so other flags may be set as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        videoMenu(0, R.id.action_open);
        Intent play = started();
        assertEquals(clip.getAbsolutePath(), play.getStringExtra("videoplay"));
        DownloadVideoPlayActivity player = Robolectric.buildActivity(DownloadVideoPlayActivity.class, play).setup().get();
        assertEquals("clip.mp4", text(player.getWindow().getDecorView(), R.id.tv_title));
        // Opened from the downloads, the player must show its share button even though a status
        // video was played just before.
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_share).getVisibility());
    }

    @Test
    public void videoMenuShowsDetails() throws Exception {
        File clip = video("clip.mp4", 1000);
        openDownloads();
        videoMenu(0, R.id.action_details);
        // getRootView climbs from the name field to the dialog's whole view, so that the other
        // fields can be found in it.
        View details = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_name).getRootView();
        assertEquals("clip.mp4", text(details, R.id.tv_name));
        assertEquals(clip.getAbsolutePath(), text(details, R.id.tv_location));
        assertEquals("2 KB", text(details, R.id.tv_size));
        // The expected date is the file's modification time of 1000 ms, formatted with the same
        // pattern in the default time zone. The length shows 00:00 because no duration metadata is
        // registered for this file.
        assertEquals(new java.text.SimpleDateFormat("dd MMM yyyy HH:mm").format(1000L), text(details, R.id.tv_date));
        assertEquals("00:00", text(details, R.id.tv_length));
    }

    @Test
    public void videoMenuDeletesAfterConfirming() throws Exception {
        File clip = video("clip.mp4", 1000);
        video("other.mp4", 0);
        openDownloads();
        // Row 0 is clip.mp4, modified at 1000 and so ahead of other.mp4 at 0. After confirming,
        // only other.mp4 remains.
        videoMenu(0, R.id.action_delete);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(clip.exists());
        assertEquals(1, rows().getAdapter().getItemCount());
        assertEquals("Video Delete Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageTabListsPicturesNewestFirstAndOpensViewer() throws Exception {
        picture("old.jpg", 0);
        File newest = picture("new.png", 1000);
        openDownloads();
        assertEquals(2, images().getAdapter().getItemCount());
        // The pictures are laid out as a grid of three columns.
        assertEquals(3, ((GridLayoutManager) images().getLayoutManager()).getSpanCount());

        // Row 0 is new.png, modified at 1000, ahead of old.jpg at 0.
        row(images(), 0).findViewById(R.id.thumbnail).performClick();
        Intent view = started();
        assertEquals(newest.getAbsolutePath(), view.getStringExtra("Pic"));
        assertEquals(0, PictureActivity.source);
        PictureActivity viewer = Robolectric.buildActivity(PictureActivity.class, view).setup().get();
        assertEquals("new.png", text(viewer.getWindow().getDecorView(), R.id.tv_title));
        // Opened from the downloads, the viewer hides its download button.
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_down).getVisibility());
    }

    @Test
    public void imageMenuOpensOpensWithSharesAndDeletes() throws Exception {
        File picture = picture("a.jpg", 1000);
        picture("b.jpg", 0);
        openDownloads();
        // a.jpg is newer and stays at row 0 for every action. Each opening action starts one
        // intent, read in turn, before the delete is confirmed.
        imageMenu(0, R.id.action_open);
        assertEquals(picture.getAbsolutePath(), started().getStringExtra("Pic"));

        imageMenu(0, R.id.action_open_with);
        Intent view = started();
        assertEquals(contentUri(picture), view.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        imageMenu(0, R.id.add_share);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(contentUri(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));

        imageMenu(0, R.id.action_delete);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(picture.exists());
        assertEquals(1, images().getAdapter().getItemCount());
        assertEquals("Picture Delete Successfully", ShadowToast.getTextOfLatestToast());
    }
}
