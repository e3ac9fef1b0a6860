/*
 * Starts MainActivity under Robolectric before each test and clicks the home tiles. The tests
 * check which screen or intent each tile starts, the storage permission request made when storage
 * is not granted, the rate dialog's two answers with its web fallback, and the single
 * download-complete receiver the application registers. click also builds and sets up the activity
 * it started, so a tile whose target screen fails to start also fails the test.
 */
package com.solbevia.allvideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.solbevia.allvideodownloader.WhatsappStatues.WhatsappActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/**
 * The home screen's tiles (jobs 2-8), clicked on HomeFragment inside MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity home;

    @Before
    public void openHome() {
        home = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Clicks a tile and returns what it started, after opening that screen.
     */
    private Intent click(int tile) {
        home.findViewById(tile).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // An intent without a component, such as the permission request intent, is returned
        // without anything being started.
        if (started != null && started.getComponent() != null) {
            Robolectric.buildActivity(activityClass(started.getComponent()), started).setup();
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            // Loads the class named by the component. An unknown name becomes an assertion
            // failure, which keeps checked exceptions out of the tests.
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void dailymotionTileOpensBrowserOnDailymotion() {
        Intent started = click(R.id.Rvdaily);
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.dailymotion.com", started.getStringExtra("link"));
    }

    @Test
    public void vimeoTileOpensBrowserOnVimeo() {
        Intent started = click(R.id.RvVimeo);
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://vimeo.com", started.getStringExtra("link"));
    }

    @Test
    public void statusTileOpensStatusScreenWithStoragePermission() {
        grantStorage();
        assertEquals(WhatsappActivity.class.getName(), click(R.id.RvWp).getComponent().getClassName());
    }

    @Test
    public void statusAndDownloadsTilesAskForStorageWithoutPermission() {
        for (int tile : new int[]{R.id.RvWp, R.id.Rvdown}) {
            // A fresh activity for each tile ensures the permission request being read belongs to
            // that click. Both tiles must ask with code 1, for write and then read.
            home = Robolectric.setupActivity(MainActivity.class);
            // The request itself shows up as a started intent with the system's permission action,
            // and nothing else is started after it.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", click(tile).getAction());
            assertNull(shadowOf(home).getNextStartedActivity());
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        }
    }

    @Test
    public void downloadsTileOpensDownloadsScreenWithStoragePermission() {
        grantStorage();
        assertEquals(DownloadActivity.class.getName(), click(R.id.Rvdown).getComponent().getClassName());
    }

    @Test
    public void settingsTileOpensSettings() {
        assertEquals(SettingActivity.class.getName(), click(R.id.Rvsetting).getComponent().getClassName());
    }

    private AlertDialog openRateDialog() {
        home.findViewById(R.id.Rvrate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void rateTileYesOpensStorePageAndNoCloses() {
        AlertDialog dialog = openRateDialog();
        // No dismisses the dialog without starting anything. Yes then starts a market view for the
        // app's package.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        openRateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.solbevia.allvideodownloader"), store.getData());
    }

    @Test
    public void rateTileFallsBackToWebPageWithoutStore() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With activity checking on, starting an intent that nothing resolves fails. Only the web
        // page intent is made resolvable, so the market link fails and the web address is started
        // instead.
        app.checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.solbevia.allvideodownloader"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web,
                new android.content.pm.ResolveInfo());
        openRateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void applicationRegistersDownloadReceiverOnce() {
        DownloadApplication app = (DownloadApplication) RuntimeEnvironment.getApplication();
        Intent complete = new Intent("android.intent.action.DOWNLOAD_COMPLETE");
        List<android.content.BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(complete);
        // Exactly one receiver answers DOWNLOAD_COMPLETE, and it is the application's own. After a
        // broadcast, its context field is set, which shows that it ran.
        assertEquals(1, receivers.size());
        assertSame(app.getReceiver(), receivers.get(0));

        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getReceiver().context);
    }
}
