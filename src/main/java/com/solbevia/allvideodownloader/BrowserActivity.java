/*
 * Runs an in-app browser that opens the link passed in the launching intent and, after each page
 * finishes loading, checks whether the page is a Vimeo or Dailymotion video whose download URLs
 * can be scraped. loadPageVideos routes the current URL to fetchVimeoVideos or
 * fetchDailymotionVideos. Each fetcher downloads a player or embed page with Jsoup on an AsyncTask
 * and fills the shared qualityLabels, downloadUrls and videoTitle fields. Then, on the UI thread,
 * it either recolours the download card or, when the user pressed download, offers a quality
 * dialog. The chosen URL goes to DownloadReceiver.startDownload tagged "vimeo" or "dailymotion".
 * The lists, title and progressDialog are instance fields that each fetch replaces.
 */
package com.solbevia.allvideodownloader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solbevia.allvideodownloader.Model.VideoEntityJson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Selector;
import org.json.JSONObject;

/**
 * Serves as the click listener for both the reload button and the download button.
 */
public class BrowserActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Starting link only; later navigation is always read back from webView.getUrl().
     */
    String url;
    WebView webView;
    EditText searchField;
    ImageView reloadButton;
    ProgressBar progressBar;
    CardView downloadCard;
    ImageView downloadButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acti_browser);

        // The starting URL is the "link" extra; it is shown in the address field and loaded once
        // the WebView settings below are applied.
        url = getIntent().getStringExtra("link");

        webView = findViewById(R.id.webView);

        searchField = findViewById(R.id.editTextSearch);
        searchField.setText(url);


        reloadButton = findViewById(R.id.iv_Reload);
        reloadButton.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);

        downloadCard = findViewById(R.id.cv_Download);
        downloadButton = findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);

        // Tints the page-load bar yellow; BrowserChromeClient feeds its progress.
        progressBar.getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);

        // The card starts in the neutral colour until a page check finds videos.
        updateDownloadButton(false);

        // Settings are applied before loadUrl so that the first page already loads with them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The view client drives the progress bar, the address field and the silent video check
        // after each load.
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());
        webView.loadUrl(url);
    }

    /**
     * Download starts only when both read and write storage permissions are granted; otherwise
     * both are requested with request code 1 and nothing is fetched on this press.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.download_btn:
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean check = permissionCheck == PackageManager.PERMISSION_GRANTED
                        && permissionCheck1 == PackageManager.PERMISSION_GRANTED;
                if (check) {
                    // Uses the page now displayed rather than the starting url field, so links
                    // followed after onCreate are respected.
                    loadPageVideos(webView.getUrl(), true);
                    break;
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Both rationale results are discarded, so the permission request below is
                        // made either way.
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    break;
                }
            case R.id.iv_Reload:

                webView.reload();
                break;
        }
    }


    /**
     * Back walks the WebView history while there is any; at the start of history the activity's
     * normal Back handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // The card is reset first; onPageFinished of the previous page then runs a fresh
            // silent check and sets the address field again.
            updateDownloadButton(false);
            webView.goBack();
            searchField.setText(webView.getUrl());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * showResult is true when the user pressed download (show a progress dialog, then the quality
     * list or a "No Video" toast) and false for the silent check after each page load, which only
     * recolours the download card.
     */
    public final void loadPageVideos(String url, boolean showResult) {

        if (url.contains("dailymotion")) {
            if (url.contains("video")) {
                fetchDailymotionVideos(webView.getUrl(), showResult);
                return;
            }
        }
        if (url.contains("https://vimeo.com/")) {
            fetchVimeoVideos(webView.getUrl(), showResult);
            return;
        } else {
            updateDownloadButton(false);
            if (showResult) {
                Toast.makeText(this, "No Video", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Colour is the only state changed; the button stays clickable in both cases.
     */
    public final void updateDownloadButton(boolean enabled) {
        if (enabled) {
            animateClick(downloadButton);
            downloadCard.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));
        } else {
            downloadCard.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.card)));
        }
    }

    /**
     * The 100 ms duration set here overrides whatever duration the animation resource declares.
     */
    private static void animateClick(View btn) {
        Animation anim = AnimationUtils.loadAnimation(btn.getContext(), R.anim.shae_btsdn_aim);
        anim.setDuration(100);
        btn.startAnimation(anim);
    }

    /**
     * offeredQualities holds the labels shown in the list and items holds the URLs at the same positions;
     * serverType is passed on with the chosen URL.
     */
    public final void showQualityDialog(final ArrayList<String> offeredQualities, final ArrayList<String> items, String title, final String serverType) {

        // Strips the Dailymotion page-title prefix; other titles pass through unchanged.
        title = title.replace("Dailymotion Video Player - ", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Position i in this array labels the URL at position i in items, so both lists must be
        // the same length and order.
        CharSequence[] qualityItems = offeredQualities.toArray(new String[offeredQualities.size()]);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice is stored in an activity field so the separate Download listener can
                // read it.
                selectedIndex = which;
            }
        };
        // single-choice list with no item checked initially; Download without a choice takes the
        // first quality, not the one picked in an earlier dialog
        selectedIndex = 0;
        builder.setSingleChoiceItems(qualityItems, -1, listener);

        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                // Looks up the URL at the chosen index and hands it with the server tag to
                // DownloadReceiver, using the application context.
                DownloadReceiver.startDownload(items.get(selectedIndex), serverType, getApplicationContext());

            }
        });

        // Dismisses without starting anything; the lists stay in the fields until the next fetch
        // replaces them.
        builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Parallel lists of quality labels and their download URLs, rebuilt by every fetch and read by
     * showQualityDialog.
     */
    ArrayList<String> qualityLabels;
    ArrayList<String> downloadUrls;
    /**
     * Index of the quality picked in the open dialog.
     */
    int selectedIndex;

    private void fetchVimeoVideos(String pageUrl, final boolean show) {
        final String playerUrl;

        if (pageUrl.substring(18) != null && !pageUrl.substring(18).isEmpty() && !pageUrl.equalsIgnoreCase("https://vimeo.com/watch")) {
            playerUrl = "https://player.vimeo.com/video/" + pageUrl.substring(18);
            if (show) {
                // The wait dialog appears only for a user press; silent checks run without one.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.dosssswn_wait));
                progressDialog.show();
            }
            // Fresh lists are assigned before the task starts so labels from an earlier page are
            // not offered again.
            qualityLabels = new ArrayList<>();
            downloadUrls = new ArrayList<>();
            downloadUrls.clear();


            new AsyncTask() {
                // Empty fallback returned when parsing fails.
                ArrayList videos = new ArrayList();

                @Override
                protected final Object doInBackground(Object[] params) {
                    return parseVimeoVideos();
                }

                private ArrayList<VideoEntityJson> parseVimeoVideos() {
                    try {
                        videos.clear();
                        Document document = Jsoup.connect(playerUrl.toString()).get();
                        String documentString = document.body().toString();
                        // Three patterns are matched on the body HTML: the greedy "progressive"
                        // one captures everything up to the last `},"lang"`, and the others
                        // capture the first "title" string and the "base" value.
                        Matcher videoListMatcher = Pattern.compile("\"progressive\":(.*)\\}\\,\\\"lang\\\"").matcher(documentString);
                        Matcher titleMatcher = Pattern.compile("\\\"title\\\"\\:\\\"(.*?)\\\"\\,").matcher(documentString);
                        Matcher baseUrlMatcher = Pattern.compile("\\\"base\\\"\\:\\\"(.*?)\\}").matcher(documentString);

                        // Execution continues even when a pattern missed; group(1) on a failed
                        // matcher then throws, and the outer catch returns the empty list.
                        if (!videoListMatcher.find() || !titleMatcher.find() || !baseUrlMatcher.find()) {
                            videoEntities = videos;
                        }

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Lenient Gson reads the captured array text into VideoEntityJson objects
                        // through VideoListTypeToken.
                        gsonBuilder.setLenient();
                        Gson gson = gsonBuilder.create();
                        String videoList = videoListMatcher.group(1).trim();
                        Type listType = new VideoListTypeToken().getType();
                        Object parsed;
                        if (videoList == null) {
                            parsed = null;
                        } else {
                            parsed = gson.fromJson(videoList, listType);
                        }
                        videoEntities = (ArrayList) parsed;

                        try {
                            String matchedTitle = titleMatcher.group(1);
                            videoTitle = "" + matchedTitle;
                            // Each parsed entry adds its quality label and URL at the same index,
                            // keeping the two lists in step.
                            for (int i = 0; i < videoEntities.size(); i++) {
                                VideoEntityJson videoEntityJson = videoEntities.get(i);
                                qualityLabels.add(videoEntityJson.getQuality());
                                downloadUrls.add(videoEntityJson.getUrl());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e2) {
                        // On failure the wait dialog is closed here, and onPostExecute then shows
                        // the toast because the returned list is empty.
                        if (show && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        videoEntities = videos;
                        e2.printStackTrace();
                    }
                    return videoEntities;
                }

                @Override
                protected final void onPostExecute(Object result) {
                    // Only the list's emptiness is read here; the labels and URLs come from the
                    // fields.
                    final ArrayList<String> fetchedVideos = (ArrayList) result;
                    // On a user press the result opens the quality dialog or shows a toast; on a
                    // silent check it only recolours the card.
                    if (show) {
                        if (!fetchedVideos.isEmpty()) {

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            showQualityDialog(qualityLabels, downloadUrls, videoTitle, "vimeo");


                        } else {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Toast.makeText(BrowserActivity.this, "No Video", Toast.LENGTH_SHORT).show();

                        }
                        return;
                    }
                    if (!fetchedVideos.isEmpty()) {

                        updateDownloadButton(true);


                        return;
                    } else {

                        updateDownloadButton(false);


                        return;
                    }
                }
            }.execute(new Void[0]);
        }
    }

    private void fetchDailymotionVideos(String pageUrl, boolean showResult) {

        String embedPageUrl = pageUrl.replace("/video/", "/embed/video/");

        String embedUrl = extractLinks(embedPageUrl).get(0);

        fetchDailymotionQualities(embedUrl, showResult);

    }

    @TargetApi(21)
    private void fetchDailymotionQualities(final String embedUrl, final boolean show) {

        // As with Vimeo, the wait dialog appears only for a user press.
        if (show) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.dosssswn_wait));
            progressDialog.show();
        }

        final AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                return parseQualities();
            }

            private ArrayList<String> parseQualities() {
                try {
                    // The lists are replaced on the worker thread, before the page is fetched.
                    qualityLabels = new ArrayList<>();
                    downloadUrls = new ArrayList<>();
                    downloadUrls.clear();

                    Document document;
                    try {
                        // The embed page is requested with desktop-browser headers and user agent.
                        document = Jsoup.connect(embedUrl)
                                .header("content-type", "application/json;charset=UTF-8")
                                .header("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                                .header("accept-encoding", "gzip, deflate, br")
                                .header("accept-language", "ko-KR,ko;q=0.9,en-US;q=0.8,en;q=0.7")
                                .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36")
                                .get();
                    } catch (IOException fetchError) {
                        fetchError.printStackTrace();
                        // With a null document, the select below throws; the inner catch closes
                        // the dialog and shows the toast.
                        document = null;
                    }
                    try {

                        // The title comes from the page's title element, or is empty if there is
                        // none.
                        Element titleElement = document.select("title").first();
                        videoTitle = titleElement != null ? titleElement.text().trim() : "";
                        // Each script block is scanned, and only those mentioning "qualities" are
                        // parsed.
                        Iterator scriptIterator = Selector.select("script", document).iterator();
                        while (scriptIterator.hasNext()) {
                            Element script = (Element) scriptIterator.next();
                            String scriptData = script.data();

                            if (scriptData.contains("qualities")) {

                                // Non-greedy match, and the loop overwrites qualitiesJson
                                // each time, so the last "qualities" block in the script wins.
                                Matcher qualitiesMatcher = Pattern.compile("qualities\":\\{(.+?)\\},\"").matcher(scriptData);
                                String qualitiesJson = "";
                                while (qualitiesMatcher.find()) {
                                    qualitiesJson = qualitiesMatcher.group();
                                }

                                // Rebuilds parseable JSON. A match such as
                                // `qualities":{"auto":[{"url":"a"}],"380":[{"type":"x"},{"url":"b"}]},"`
                                // ends in `}]},"`, which becomes `}]}}`. Prefixing `{"` then gives
                                // `{"qualities":{...}}`, from which key "380" yields URL "b".
                                String closedJson = qualitiesJson.replace("}]},\"", "}]}}");
                                StringBuilder jsonBuilder = new StringBuilder();
                                jsonBuilder.append("{\"");
                                jsonBuilder.append(closedJson);
                                JSONObject qualitiesObject = new JSONObject(jsonBuilder.toString());
                                Iterator keys = qualitiesObject.getJSONObject("qualities").keys();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    // "auto" is not offered as a quality; every other key with a
                                    // URL becomes a label.
                                    if (!key.equals("auto")) {
                                        try {
                                            // The URL is read from the second entry (index 1) of
                                            // each quality's array; a quality without one is not
                                            // offered, so both lists stay in step.
                                            String qualityUrl = qualitiesObject.getJSONObject("qualities").getJSONArray(key).getJSONObject(1).getString("url");
                                            qualityLabels.add(key);
                                            downloadUrls.add(qualityUrl);
                                        } catch (Exception e) {
                                            // A quality without a URL is left out.
                                        }
                                    }
                                }


                            }

                        }
                    } catch (Exception parseError) {
                        // progressDialog can still be null when no user-pressed fetch has run yet.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        parseError.printStackTrace();

                        showNoVideoToast();


                    }
                } catch (Exception taskError) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }


                    showNoVideoToast();

                    taskError.printStackTrace();
                    return null;
                }
                // Returns the URL list, which is empty when no quality had a URL; onPostExecute
                // decides by its emptiness.
                return downloadUrls;
            }

            // runs on a worker thread, so the toast is posted to the UI thread; a quiet check only
            // recolours the card
            private void showNoVideoToast() {
                // Silent checks never show a toast.
                if (!show) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BrowserActivity.this, "No Video", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public final void onPostExecute(Object result) {
                // Runs on the UI thread once the background parse returns.
                ArrayList<String> urls = (ArrayList) result;
                super.onPostExecute(urls);
                if (show) {
                    if (!urls.isEmpty()) {


                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }


                        showQualityDialog(qualityLabels, downloadUrls, videoTitle, "dailymotion");
                        return;

                    }
                    // The toast appears only while the dialog is still showing; if the background
                    // catch already closed it and showed its own toast, no second toast appears.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();

                        Toast.makeText(BrowserActivity.this, "No Video", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (!urls.isEmpty()) {


                    updateDownloadButton(true);


                } else {


                    updateDownloadButton(false);

                }
            }
        };
        asyncTask.execute(new Void[0]);
    }

    private static ArrayList<String> extractLinks(String pageText) {
        ArrayList<String> foundLinks = new ArrayList<>();
        Matcher m = Pattern.compile("\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]*[-A-Za-z0-9+&@#/%=~_()|]").matcher(pageText);
        while (m.find()) {
            String urlStr = m.group();
            if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                urlStr = urlStr.substring(1, urlStr.length() - 1);
            }
            foundLinks.add(urlStr);
        }
        return foundLinks;
    }

    /**
     * Shared by both fetchers and replaced on each user press; the background catches and
     * onPostExecute close it.
     */
    ProgressDialog progressDialog;
    /**
     * Set on the worker thread and read later on the UI thread for the dialog title.
     */
    String videoTitle;
    /**
     * Entries parsed from the last Vimeo fetch, or the empty fallback list.
     */
    ArrayList<VideoEntityJson> videoEntities;

    final class BrowserWebViewClient extends WebViewClient {
        BrowserWebViewClient() {
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Delegates to the default, so links open inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            progressBar.setVisibility(View.VISIBLE);

        }

        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            searchField.setText(view.getUrl());

            // Every finished load triggers a silent check, which for Vimeo and Dailymotion pages
            // means a network fetch.
            loadPageVideos(view.getUrl(), false);


            super.onPageFinished(view, url);
        }

        public void onLoadResource(WebView view, String url) {

            // Dailymotion video pages light the card as soon as resources load, before the scrape
            // confirms; the check after the page finishes then sets the colour from the actual
            // result.
            if (view.getUrl().contains("dailymotion")) {

                if (view.getUrl().contains("video")) {
                    updateDownloadButton(true);


                }
            }
            super.onLoadResource(view, url);
        }


    }

    final class BrowserChromeClient extends WebChromeClient {
        BrowserChromeClient() {
        }

        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
            progressBar.setProgress(progress);
            // Hides the bar at 100 %, which can happen before onPageFinished.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @TargetApi(21)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Returns true without ever calling filePathCallback, so no file is returned to the
            // page.
            return true;
        }

    }

    /**
     * Subclass so that the generic element type ArrayList<VideoEntityJson> is kept at runtime and
     * can be read from getType().
     */
    final class VideoListTypeToken extends TypeToken<ArrayList<VideoEntityJson>> {
    }
}
