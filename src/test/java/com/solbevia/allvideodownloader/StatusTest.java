/*
 * Each test writes small files into a fixed absolute status folder on the host disk, opens the
 * status screen, which lists that folder when it starts, and then works its grids, dialogs and the
 * screens they open. Files must be written before openStatus, since the lists are filled at
 * start-up. The fields carry state between setup, helpers and teardown: written and made say what
 * to delete afterwards, status is the open status screen and opened the controller of the viewer
 * or player. Several checks read static lists held by app classes to learn the order in which the
 * screens show files.
 */
package com.solbevia.allvideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solbevia.allvideodownloader.WhatsappStatues.WhatsappActivity;
import com.solbevia.allvideodownloader.fragments.DownloadsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The status screen, the picture viewer and the video player (jobs 15-22), over the status folder
 * that the app reads, made here with files that the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /**
     * A fixed absolute path on the machine running the tests, unlike storage(), which resolves
     * under Robolectric's external storage directory; setup and teardown must therefore leave the
     * disk as they found it.
     */
    static final File STATUSES = new File("/storage/emulated/0/WhatsApp/Media/.Statuses");
    /**
     * Only these files are removed afterwards, so a folder that existed before keeps its other
     * contents.
     */
    private final List<File> written = new ArrayList<>();
    /**
     * The highest folder on the status path that setup created, or null when the status folder
     * already existed; teardown deletes this whole branch.
     */
    private File made;
    private WhatsappActivity status;
    /**
     * Kept by openFromTap so the player test can drive a configuration change and the pause, stop
     * and destroy steps on the same activity.
     */
    private ActivityController<? extends Activity> opened;

    @Before
    public void makeStatusFolder() {
        // Walk up from the status folder while its parent is absent: if only /storage/emulated/0
        // exists, the loop stops at that folder's child on the path, which mkdirs will create.
        made = STATUSES;
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        // The stop point exists only when the status folder itself does; then nothing was created
        // and nothing is removed later.
        made = made.exists() ? null : made;
        STATUSES.mkdirs();
    }

    @After
    public void removeStatusFolder() {
        // Deleted one by one before the branch, so files written into a folder that predated the
        // test are still removed.
        for (File file : written) {
            file.delete();
        }
        if (made != null) {
            // Removes the created branch with everything still in it.
            delete(made);
        }
    }

    /**
     * Depth first: children go before their folder, since File.delete cannot remove a non-empty
     * directory; listFiles gives null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Each file holds "status " plus its own name, so contents differ per file and a byte
     * comparison proves the right one was copied; written keeps argument order, which the save
     * tests use through written.get(0).
     */
    void write(String... names) throws Exception {
        for (String name : names) {
            File file = new File(STATUSES, name);
            Files.write(file.toPath(), ("status " + name).getBytes());
            written.add(file);
        }
    }

    private void openStatus() {
        // Runs create, start and resume; the idle then runs tasks posted to the main looper so the
        // tabs' lists are filled before any lookup.
        status = Robolectric.setupActivity(WhatsappActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tab's view: 0 is Pictures, 1 is Videos.
     */
    private View tab(int index) {
        // Relies on the fragment manager listing the tabs in the order they were added.
        Fragment fragment = status.getSupportFragmentManager().getFragments().get(index);
        return fragment.getView();
    }

    private RecyclerView grid(int index) {
        return tab(index).findViewById(R.id.pv_recyclerView);
    }

    private View item(int tab, int position) {
        RecyclerView grid = grid(tab);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // items placed in the grid can be reached.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File storage(String... path) {
        return new File(Environment.getExternalStorageDirectory(), String.join("/", path));
    }

    @Test
    public void picturesTabShowsImagesInThreeColumns() throws Exception {
        // Five files, three with image extensions: the mp4 and the txt are left out, so the
        // pictures grid counts 3.
        write("a.jpg", "b.png", "c.jpeg", "d.mp4", "e.txt");
        openStatus();
        assertEquals(3, grid(0).getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid(0).getLayoutManager()).getSpanCount());
        // Picture items hide the play badge.
        assertEquals(View.GONE, item(0, 0).findViewById(R.id.bt_play).getVisibility());
    }

    @Test
    public void videosTabShowsVideosInTwoColumns() throws Exception {
        // The gif joins the mp4 in the videos tab, which is why the count is 2 and only the jpg is
        // left out.
        write("a.jpg", "d.mp4", "f.gif");
        openStatus();
        assertEquals(2, grid(1).getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid(1).getLayoutManager()).getSpanCount());
    }

    @Test
    public void emptyFolderShowsNoImageAndNoVideo() throws Exception {
        // A text file alone leaves both tabs empty, so each shows its own empty message.
        write("e.txt");
        openStatus();
        assertEquals("No Image Yet!", ((TextView) tab(0).findViewById(R.id.tv_no)).getText().toString());
        assertEquals("No Video Yet!", ((TextView) tab(1).findViewById(R.id.tv_no)).getText().toString());
        assertEquals(View.VISIBLE, tab(1).findViewById(R.id.tv_no).getVisibility());
    }

    /**
     * Saves while the status file is away: the failed copy leaves no file and shows no toast.
     */
    private void saveWhileAway(File status, File copy, View save) {
        File away = new File(status.getPath() + ".away");
        // Renaming the source away makes the copy fail after the dialog is confirmed; it is
        // renamed back at the end so later saves find it.
        assertTrue(status.renameTo(away));
        save.performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(copy.exists());
        // shownToastCount counts every toast of the test so far, so this must run before any
        // successful save.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(away.renameTo(status));
    }

    /**
     * Saves item 0 of a tab, first while it is away, then twice, and checks the copy and both
     * toasts.
     */
    private void saveTwice(int tab, File copy, String savedToast) throws Exception {
        openStatus();
        saveWhileAway(written.get(0), copy, item(tab, 0).findViewById(R.id.save));
        item(tab, 0).findViewById(R.id.save).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(savedToast, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(written.get(0).toPath()), Files.readAllBytes(copy.toPath()));
        // The recorded time lets the last check show that the second save did not rewrite the
        // copy.
        long copied = copy.lastModified();

        item(tab, 0).findViewById(R.id.save).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("File Alrady Exits.", ShadowToast.getTextOfLatestToast());
        assertEquals(copied, copy.lastModified());
    }

    @Test
    public void savePictureCopiesItOnce() throws Exception {
        write("a.jpg");
        // Pictures saved from the status screen go into the picture subfolder of folderName.
        saveTwice(0, storage(MainActivity.folderName, MainActivity.pictureFolderName, "a.jpg"), "Picture Saved Successfully.");
    }

    @Test
    public void saveVideoCopiesItOnce() throws Exception {
        write("d.mp4");
        // Videos go straight into folderName, with no subfolder.
        saveTwice(1, storage(MainActivity.folderName, "d.mp4"), "Video Saved Successfully");

        // Granted before the downloads screen opens, whose first tab then lists the saved video.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View videos = Robolectric.setupActivity(DownloadActivity.class).getSupportFragmentManager().getFragments().get(0).getView();
        // Waits for the first tab's progress bar to be hidden before reading the static item list;
        // the copied video comes first.
        BrowserTest.waitFor(() -> videos.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("d.mp4", DownloadsFragment.VideoAdapter.items.get(0).getFileName());
    }

    @Test
    public void tappingOpensViewerOrPlayer() throws Exception {
        write("a.jpg", "b.png", "d.mp4");
        openStatus();
        // Item 1 of the pictures grid is b.png, so the intent carries its full path under Pic and
        // position 1 under pos; the static source is set on the viewer class before the viewer is
        // even created.
        item(0, 1).findViewById(R.id.thumbnail).performClick();
        Intent picture = shadowOf(status).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(new File(STATUSES, "b.png").getPath(), picture.getStringExtra("Pic"));
        assertEquals(1, picture.getIntExtra("pos", -1));
        assertEquals(1, PictureActivity.source);

        // The only video, d.mp4, is item 0 of the videos tab and travels under videoplay.
        item(1, 0).findViewById(R.id.thumbnail).performClick();
        Intent video = shadowOf(status).getNextStartedActivity();
        assertEquals(DownloadVideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(new File(STATUSES, "d.mp4").getPath(), video.getStringExtra("videoplay"));
        assertEquals(1, DownloadVideoPlayActivity.source);
    }

    <T extends Activity> T openFromTap(int tab, int position, Class<T> screen) {
        openStatus();
        item(tab, position).findViewById(R.id.thumbnail).performClick();
        // The tap only records the intent; building the activity from it runs the screen for real,
        // and the controller is kept for later lifecycle steps.
        opened = Robolectric.buildActivity(screen, shadowOf(status).getNextStartedActivity()).setup();
        return screen.cast(opened.get());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void viewerShowsSwipesSavesAndCloses() throws Exception {
        write("a.jpg", "b.png", "c.jpeg");
        PictureActivity viewer = openFromTap(0, 0, PictureActivity.class);
        // Names are read from the viewer's static list, so the checks follow whatever order the
        // viewer holds.
        String first = PictureActivity.pictures.get(0).getName();
        assertEquals(first, text(viewer, R.id.tv_title));
        assertEquals("1", text(viewer, R.id.current));
        assertEquals("3", text(viewer, R.id.total));

        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
        String third = PictureActivity.pictures.get(2).getName();
        assertEquals(third, text(viewer, R.id.tv_title));
        assertEquals("3", text(viewer, R.id.current));

        // The viewer saves into imageFolder under appFolder, another place than the status
        // screen's picture folder.
        saveWhileAway(new File(STATUSES, third), storage(MainActivity.appFolder, MainActivity.imageFolder, third),
                viewer.findViewById(R.id.iv_down));
        viewer.findViewById(R.id.iv_down).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(storage(MainActivity.appFolder, MainActivity.imageFolder, third).exists());
        // Only the page on screen is copied, not the first picture.
        assertFalse(storage(MainActivity.appFolder, MainActivity.imageFolder, first).exists());

        DownloadActivity downloads = Robolectric.setupActivity(DownloadActivity.class);
        RecyclerView images = downloads.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.pv_recyclerView);
        // The downloads screen's second tab lists the one copied image.
        assertEquals(1, images.getAdapter().getItemCount());

        viewer.findViewById(R.id.iv_back).performClick();
        assertTrue(viewer.isFinishing());
    }

    private static boolean showing(ImageView view, int drawable) {
        // Compares the resource id the drawable was created from, which tells the two icons of a
        // button apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void playerPlaysPausesMovesSeeksMutesTurnsAndCloses() throws Exception {
        // Three files, and the gif counts as a video, so the player's list holds three entries.
        write("d.mp4", "f.gif", "g.mp4");
        DownloadVideoPlayActivity player = openFromTap(1, 0, DownloadVideoPlayActivity.class);
        VideoView video = player.findViewById(R.id.videoPlayer);
        ShadowVideoView shadow = shadowOf(video);
        List<String> names = new ArrayList<>();
        // The order the player steps through is read from the static list of the videos tab's
        // adapter.
        for (File file : com.solbevia.allvideodownloader.WhatsappStatues.VideoStatusFragment.VideoAdapter.files) {
            names.add(file.getName());
        }
        assertEquals(names.get(0), text(player, R.id.tv_title));
        assertEquals(new File(STATUSES, names.get(0)).getPath(), shadow.getVideoPath());

        // Registers a 95000 ms duration for the path so prepare succeeds; the prepared listener is
        // then called by hand. 95000 ms is 1 min 35 s, which shows as 01:35 and becomes the seek
        // bar's max.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadow.getVideoPath()), new ShadowMediaPlayer.MediaInfo(95000, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(shadow.getVideoPath());
        media.prepare();
        shadow.getOnPreparedListener().onPrepared(media);
        assertEquals("01:35", text(player, R.id.tv_total_time));
        SeekBar seekBar = player.findViewById(R.id.sb_seek_bar);
        assertEquals(95000, seekBar.getMax());
        assertTrue(video.isPlaying());

        ImageView playPause = player.findViewById(R.id.iv_start_pause);
        playPause.performClick();
        assertFalse(video.isPlaying());
        assertTrue(showing(playPause, R.drawable.vp_pdfdflay_btn));
        // Two paused seconds pass; the seek is then sent through the listener as a user change to
        // 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        assertEquals(5000, video.getCurrentPosition());
        playPause.performClick();
        assertTrue(video.isPlaying());
        assertTrue(showing(playPause, R.drawable.vp_padfdfuse_bt));
        // Idling after resuming lets the player's posted update run: 5000 ms reads 00:05 and moves
        // the bar to 5000.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:05", text(player, R.id.tv_curr_time));
        assertEquals(5000, seekBar.getProgress());

        // Previous from item 0 wraps to the last, 2; next from 2 wraps to 0; completion of 0 moves
        // on to 1 and loads its path.
        player.findViewById(R.id.iv_action_pre).performClick();
        assertEquals(names.get(2), text(player, R.id.tv_title));
        player.findViewById(R.id.iv_action_next).performClick();
        assertEquals(names.get(0), text(player, R.id.tv_title));
        shadow.getOnCompletionListener().onCompletion(media);
        assertEquals(names.get(1), text(player, R.id.tv_title));
        assertEquals(new File(STATUSES, names.get(1)).getPath(), shadow.getVideoPath());

        // The sound button toggles the music stream's mute and swaps its icon on each press.
        AudioManager audio = (AudioManager) player.getSystemService(AudioManager.class);
        ImageView sound = player.findViewById(R.id.iv_sound);
        sound.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(showing(sound, R.drawable.volu_ic_of));
        sound.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(showing(sound, R.drawable.vole_ic));

        player.findViewById(R.id.iv_full_size).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // Landscape qualifiers are applied and the change passed through the controller; getting
        // the same instance back shows the activity was not recreated and kept its title and
        // video.
        RuntimeEnvironment.setQualifiers("+land");
        opened.configurationChange();
        assertSame(player, opened.get());
        assertEquals(names.get(1), text(player, R.id.tv_title));
        assertEquals(new File(STATUSES, names.get(1)).getPath(), shadow.getVideoPath());
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_small_size).getVisibility());
        player.findViewById(R.id.iv_small_size).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_full_size).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.iv_small_size).getVisibility());

        // Leaves the stream muted before closing; after destroy it must be unmuted again, so the
        // player restores the sound on its way out.
        sound.performClick();
        player.findViewById(R.id.iv_return11).performClick();
        assertTrue(player.isFinishing());
        opened.pause().stop().destroy();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playerSavesStatusVideoOnce() throws Exception {
        write("d.mp4");
        DownloadVideoPlayActivity player = openFromTap(1, 0, DownloadVideoPlayActivity.class);
        // Status videos hide the share button.
        assertEquals(View.GONE, player.findViewById(R.id.iv_share).getVisibility());
        // The player saves into appFolder itself, unlike the status screen's folderName.
        File copy = storage(MainActivity.appFolder, "d.mp4");
        saveWhileAway(written.get(0), copy, player.findViewById(R.id.iv_down));
        player.findViewById(R.id.iv_down).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Video Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(written.get(0).toPath()), Files.readAllBytes(copy.toPath()));

        player.findViewById(R.id.iv_down).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The second save finds the copy and reports it instead of copying again.
        assertEquals("File Alrady Exits.", ShadowToast.getTextOfLatestToast());
    }
}
