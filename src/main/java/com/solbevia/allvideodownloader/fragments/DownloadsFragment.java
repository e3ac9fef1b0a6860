/*
 * Lists the files in the app's download folder on external storage and shows them in a scrolling
 * list with per-file actions. When the view is created it checks the storage permission on API 23
 * and later, asking for it if needed. Once access is available, a background task reads the
 * folder, builds one Download record per top-level file (name, size, relative date, MIME type,
 * formatted duration), sorts them newest first and gives the list to VideoAdapter on the main
 * thread. The adapter binds rows and runs play, rename, share, open-with, details and delete from
 * a popup menu, changing its shared list and the files on disk in place. Static fields expose the
 * latest fragment and a visibility flag to other classes.
 */
package com.solbevia.allvideodownloader.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solbevia.allvideodownloader.DownloadVideoPlayActivity;
import com.solbevia.allvideodownloader.MainActivity;
import com.solbevia.allvideodownloader.Model.Download;
import com.solbevia.allvideodownloader.R;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public final class DownloadsFragment extends Fragment {

    /**
     * Set true in onStart and onCreateView; nothing in this class sets it back to false.
     */
    public static boolean isVisible;
    /**
     * Points at the most recent fragment whose view was created, so code elsewhere can reach it
     * without a reference.
     */
    public static DownloadsFragment instance;
    View rootView;
    private RecyclerView recyclerView;
    VideoAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Built by ScanFilesTask on the worker thread and read in onPostExecute. It stays null until
     * the first scan, and onPostExecute treats null the same as an empty folder. It is also the
     * list object handed to the adapter, so the adapter's renames and removals show here too.
     */
    private ArrayList<Download> downloads;
    /**
     * Cached by getContext so the scan task and adapter keep a context after the first successful
     * lookup.
     */
    private Context context;

    /**
     * Splits a millisecond duration into hours, minutes and seconds and fills the given pattern,
     * clamping negative input to zero. For example, 125000 ms is 125 s, so second is 5 and minute
     * is 2, and "%02d:%02d" gives "02:05". With "%02d:%02d:%02d", 3725000 ms gives 3725 s, which
     * is "01:02:05".
     */
    public static String formatDuration(String format, long duration) {
        if (duration <= 0) {
            duration = 0;
        }
        // Integer division drops the fraction, so 1999 ms counts as 1 second.
        int totalSeconds = (int) (duration / 1000);
        int second = totalSeconds % 60;
        int minute = totalSeconds / 60 % 60;
        int hour = totalSeconds / 3600;

        String result = "";
        if ("%02d:%02d".equals(format)) {
            result = String.format(format, minute, second);

        } else if ("%02d:%02d:%02d".equals(format)) {
            result = String.format(format, hour, minute, second);

        } else {
            // Any other non-empty pattern is filled with hour, minute and second in that order; an
            // empty or null one falls back to the three-field pattern.
            if (TextUtils.isEmpty(format)) {
                format = "%02d:%02d:%02d";
            }
            result = String.format(format, hour, minute, second);
        }

        return result;
    }

    /**
     * Chooses the unit by comparing against 1024, 1024 squared and 1024 cubed, then fills the
     * matching string resource with a double. Without a context it returns an empty string. For
     * example, 5242880 bytes is below 1024 cubed but not below 1024 squared, so the MiB branch
     * receives 5.0.
     */
    public static String formatFileSize(long size, Context context) {
        if (context == null) {
            return "";
        }
        if (size < 1024) {
            return String.format(context.getString(R.string.app_size_b), (double) size);
        } else if (size < Math.pow(1024, 2)) {
            return String.format(context.getString(R.string.app_size_kib), (double) (size / 1024));
        } else if (size < Math.pow(1024, 3)) {
            return String.format(context.getString(R.string.app_size_mib), size / Math.pow(1024, 2));
        }
        return String.format(context.getString(R.string.app_size_gib), size / Math.pow(1024, 3));
    }

    /**
     * Uses DateUtils to produce text relative to the current time at minute resolution, such as a
     * number of minutes ago.
     */
    public static String formatRelativeTime(long time) {
        CharSequence charText = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        return charText.toString();
    }

    /**
     * Marks the fragment visible each time it starts, in addition to the flag set in onCreateView.
     */
    @Override
    public void onStart() {
        isVisible = true;
        super.onStart();
    }

    /**
     * Stores the first context the superclass returns and keeps returning it, even once the
     * fragment is detached, so the background scan and the adapter still get a non-null value.
     */
    @Override
    public Context getContext() {
        if (this.context == null) {
            this.context = super.getContext();
        }
        return this.context;
    }

    /**
     * Inflates the layout and publishes this instance. The scan starts only when storage access is
     * available; otherwise the fragment shows a rationale dialog or asks the system directly, and
     * the scan then starts from onRequestPermissionsResult.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragnt_dowdeo, container, false);
        instance = this;
        isVisible = true;
        recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        emptyText = rootView.findViewById(R.id.tvNoDownloadsShowDownloads);

        // Before API 23, permissions are granted at install, so the scan starts immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new ScanFilesTask().execute();

        } else {

            // The check goes through the activity, while the request below goes through the
            // fragment so the result returns to this fragment's callback.
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new ScanFilesTask().execute();

            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system asks for a rationale after an earlier denial. The OK button then
                // requests again through StoragePermissionClickListener, while Cancel only closes
                // the dialog and leaves the list unscanned.
                AlertDialog.Builder permBuild = new AlertDialog.Builder(getActivity());
                permBuild.setMessage("Write external storage permission is required.");
                permBuild.setTitle("Please grant permission");
                permBuild.setPositiveButton("OK", new StoragePermissionClickListener());
                permBuild.setNeutralButton("Cancel", null);
                permBuild.create().show();
            } else {
                // This request code is the one onRequestPermissionsResult checks before it starts
                // a scan.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
            }
        }
        return rootView;
    }

    /**
     * Starts a scan only when the first result is a grant for request 123. An empty result, which
     * an interrupted request can produce, or a denial shows a prompt in the empty-text view
     * instead, whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 123) {
                new ScanFilesTask().execute();
            }
        } else {

            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("Please grant permission. To access your downloaded videos.");

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adapter over Download records. Each row shows a thumbnail, name and size; tapping the row
     * plays the file, and the more button opens the action menu. All handlers read records through
     * the static items list by the position captured at bind time.
     */
    public static final class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Public and static, so each new adapter replaces the list for every instance, and the
         * list is reachable without an adapter reference.
         */
        public static ArrayList<Download> items;
        Context context;

        public VideoAdapter(Context context, ArrayList<Download> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.ite_dowoad_video, parent, false);
            return new VideoViewHolder(view);
        }

        /**
         * Fills the row's views and attaches fresh click listeners on every bind, so they always
         * capture this bind's position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final VideoAdapter.VideoViewHolder viewHolder = (VideoAdapter.VideoViewHolder) holder;

            if (getItemViewType(position) == 1) {
                return;
            }
            final Download item = items.get(position);

            // Glide loads the local file itself as the thumbnail and shows the placeholder
            // drawable while it loads.
            Glide.with(viewHolder.itemView.getContext()).
                    load(new File(item.getFilePath())).placeholder(R.drawable.download).into(viewHolder.thumbView);
            viewHolder.titleText.setText(item.getFileName());
            // The size text was already formatted by formatFileSize during the scan.
            viewHolder.sizeText.setText(item.getFileSize());
            viewHolder.moreButton.setVisibility(View.VISIBLE);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is read again when tapped rather than at bind time, so a rename
                    // made since binding is picked up.
                    File file = new File(items.get(position).getFilePath());

                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    // The MIME type comes only from the file name's extension. An unknown
                    // extension gives null and the toast, and the player is not started.
                    String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
                    if (mimeType == null) {
                        Toast.makeText(context, "Video/picture badly formatted", Toast.LENGTH_SHORT).show();
                    } else {
                        DownloadVideoPlayActivity.source = 0;
                        // The "pos" extra is this adapter position, an index into items.
                        context.startActivity(new Intent(context, DownloadVideoPlayActivity.class)
                                .putExtra("videoplay", items.get(position).getFilePath()).putExtra("pos", position));
                    }

                }
            });
            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Builds a popup anchored to the more button. The listener is attached before
                    // the menu is inflated, and every menu choice returns true, which marks the
                    // click as handled.
                    PopupMenu popup = new PopupMenu(context, v);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_renameFile:
                                    // The path is captured when the menu item is chosen; the OK
                                    // handler later renames the file at this path.
                                    final String path = items.get(position).getFilePath();
                                    try {
                                        final Dialog dialog = new Dialog(context);
                                        dialog.setContentView(R.layout.rena_file);
                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        // With cancel disabled, the Back key does not close the
                                        // dialog; only the two buttons dismiss it.
                                        dialog.setCancelable(false);
                                        Button cancel = dialog.findViewById(R.id.btn_cancel1);
                                        final EditText input = dialog.findViewById(R.id.inputpdfname);
                                        Button ok = dialog.findViewById(R.id.btn_ok1);
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                if (dialog != null) {
                                                    // The dialog closes before validation, so a blank
                                                    // name also closes it and the user has to reopen the
                                                    // menu.
                                                    dialog.dismiss();
                                                }
                                                String typedName = input.getText().toString();
                                                if (typedName.equals("")) {
                                                    Toast.makeText(context, "Name cannot be blank", Toast.LENGTH_LONG).show();
                                                    return;
                                                } else {
                                                    File file = new File(path);
                                                    // Keeps everything up to and including the last
                                                    // slash and always appends ".mp4". For example,
                                                    // "/dir/a.webm" renamed to "clip" becomes
                                                    // "/dir/clip.mp4".
                                                    File newFile = new File(path.substring(0, path.lastIndexOf("/") + 1) + typedName + ".mp4");
                                                    // An existing target is refused, so the rename never
                                                    // overwrites another file.
                                                    if (newFile.exists()) {
                                                        Toast.makeText(context, "File name already exists", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        if (file.renameTo(newFile)) {
                                                            // Updates the in-memory record so the row shows the
                                                            // new name without a rescan; size, date and duration
                                                            // stay as scanned.
                                                            items.get(position).setFileName(newFile.getName());
                                                            items.get(position).setFilePath(newFile.getPath());
                                                            notifyDataSetChanged();
                                                            Toast.makeText(context, "File renamed Successfull", Toast.LENGTH_LONG).show();

                                                            try {
                                                                // Asks the media scanner to index the new path so
                                                                // gallery apps can find it.
                                                                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(newFile.getAbsolutePath()))));
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            Toast.makeText(context, "File can't be renamed.", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                                // Runs after both the success and the failure
                                                // branch, but a blank name returns before reaching
                                                // it.
                                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                            }
                                        });
                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                        dialog.show();
                                        break;
                                    } catch (Exception e) {
                                        // Any exception while building the dialog is only logged,
                                        // and the menu click still counts as handled.
                                        e.printStackTrace();
                                        break;
                                    }

                                case R.id.add_share:
                                    String path2 = items.get(position).getFilePath();
                                    File file = new File(path2);
                                    Uri shareUri;
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                        shareUri = FileProvider.getUriForFile(context, "com.solbevia.allvideodownloader.provider", file);
                                    } else {
                                        shareUri = Uri.parse("file://" + path2);
                                    }
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    // The type is always video/mp4, whatever the file's actual
                                    // extension.
                                    shareIntent.setType("video/mp4");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

                                    context.startActivity(Intent.createChooser(shareIntent, "Share Video"));
                                    break;


                                case R.id.action_open_with:
                                    String path1 = items.get(position).getFilePath();
                                    Intent vIntent = new Intent(Intent.ACTION_VIEW);
                                    Uri videoURI = null;
                                    String packageName = context.getApplicationContext().getPackageName();

                                    // Unlike share, this uses a content URI on every API level,
                                    // with the authority built from the package name plus
                                    // ".provider".
                                    videoURI = FileProvider.getUriForFile(context, packageName + ".provider", new File(path1));

                                    vIntent.setDataAndType(videoURI, "video/mp4");
                                    // Without this flag, the receiving app could not read the
                                    // content URI.
                                    vIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(vIntent);
                                    break;

                                case R.id.action_open:
                                    // Unlike a row tap, this skips the MIME check.
                                    DownloadVideoPlayActivity.source = 0;
                                    context.startActivity(new Intent(context, DownloadVideoPlayActivity.class)
                                            .putExtra("videoplay", items.get(position).getFilePath()).putExtra("pos", position));
                                    break;

                                case R.id.action_details:

                                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                                    // Inflated without a parent because the dialog attaches the
                                    // view itself; the annotation silences the lint warning about
                                    // that.
                                    @SuppressLint("InflateParams") View promptView = layoutInflater.inflate(R.layout.vido_deils, null);

                                    File file2 = new File(items.get(position).getFilePath());
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                    alertDialogBuilder.setView(promptView);
                                    alertDialogBuilder.setCancelable(true);


                                    TextView titleView = promptView.findViewById(R.id.tv_title);
                                    TextView nameView = promptView.findViewById(R.id.tv_name);
                                    TextView locationView = promptView.findViewById(R.id.tv_location);
                                    TextView sizeView = promptView.findViewById(R.id.tv_size);
                                    TextView dateView = promptView.findViewById(R.id.tv_date);
                                    TextView lengthView = promptView.findViewById(R.id.tv_length);

                                    sizeView.setText(items.get(position).getFileSize());
                                    titleView.setText(items.get(position).getFileName());
                                    nameView.setText(items.get(position).getFileName());
                                    locationView.setText(items.get(position).getFilePath());
                                    SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm");
                                    // The date comes from the file's current modification time,
                                    // formatted absolutely, not from the relative date stored at
                                    // scan time.
                                    dateView.setText(f.format(file2.lastModified()));
                                    // Shows the duration text in the two-field form set by the
                                    // scan.
                                    lengthView.setText(items.get(position).getFileDuration());

                                    String txt_ok = "OK";
                                    // This setCancelable(false) replaces the earlier true, so only
                                    // OK closes the dialog. Its empty listener is enough because
                                    // AlertDialog dismisses itself after a button click.
                                    alertDialogBuilder.setCancelable(false)
                                            .setPositiveButton(txt_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int which) {
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                    // The button is looked up after show() because AlertDialog
                                    // creates its buttons only then.
                                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                    break;

                                case R.id.action_delete:
                                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                    dialogBuilder.setTitle("Are you sure?");
                                    dialogBuilder.setMessage("Selected videos will also be deleted from Gallery.");
                                    dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The file is looked up by the bound position when the
                                            // user confirms, not when the menu opened.
                                            File file = new File(items.get(position).getFilePath());
                                            // The record is removed only after the file is
                                            // actually deleted, so a failed delete leaves the list
                                            // unchanged.
                                            if (!file.delete()) {
                                                Toast.makeText(context, "File can't be deleted.", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            items.remove(position);
                                            // Broadcasts the deleted file's URI so the media
                                            // scanner drops its entry from the gallery.
                                            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
                                            // A full refresh, rather than a single-item removal,
                                            // rebinds every visible row, so the listeners capture
                                            // the shifted positions.
                                            notifyDataSetChanged();
                                            Toast.makeText(context, "Video Delete Successfully", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });
                                    AlertDialog deleteDialog = dialogBuilder.create();
                                    deleteDialog.show();
                                    break;
                            }

                            return true;
                        }
                    });

                    popup.inflate(R.menu.videdddddo_item_popup);
                    popup.show();

                }
            });
        }

        /**
         * Every row uses type 0, so every holder is a VideoViewHolder and the cast in
         * onBindViewHolder holds.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Looks up the row's four views once per inflated row, so rebinding does not search the
         * layout again.
         */
        public final class VideoViewHolder extends RecyclerView.ViewHolder {

            TextView titleText, sizeText;
            ImageView thumbView, moreButton;

            public VideoViewHolder(View view) {
                super(view);
                sizeText =  view.findViewById(R.id.tvFileSizeItem);
                titleText = view.findViewById(R.id.tvStatusTitleItemList);
                thumbView =  view.findViewById(R.id.imgStatusThumbItemList);
                moreButton = view.findViewById(R.id.imgIcmore);
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground scans on a worker thread, and onPostExecute updates views on
     * the main thread. Each execute builds a fresh list, so a rescan replaces downloads.
     */
    final class ScanFilesTask extends AsyncTask {
        protected final Object doInBackground(Object[] params) {
            StringBuilder sb = new StringBuilder();
            // The folder path is the external storage root, then a slash, then the folder name
            // held by MainActivity.
            sb.append(Environment.getExternalStorageDirectory().toString());
            sb.append("/");
            sb.append(MainActivity.downloadFolderName);
            scanDirectory(new File(sb.toString()));
            return null;
        }

        /**
         * Hides the spinner. A null or empty list shows a message and hides the list; otherwise a
         * new adapter and layout manager are set on every scan.
         */
        protected final void onPostExecute(Object o) {
            super.onPostExecute(o);
            DownloadsFragment.this.progressBar.setVisibility(View.GONE);
            if (DownloadsFragment.this.downloads == null || DownloadsFragment.this.downloads.size() == 0) {
                DownloadsFragment.this.emptyText.setText("No videos downloaded yet!");
                DownloadsFragment.this.emptyText.setVisibility(View.VISIBLE);
                DownloadsFragment.this.recyclerView.setVisibility(View.GONE);
                return;
            }
            DownloadsFragment.this.emptyText.setVisibility(View.GONE);
            DownloadsFragment.this.recyclerView.setVisibility(View.VISIBLE);
            DownloadsFragment.this.adapter = new VideoAdapter(DownloadsFragment.this.getContext(), DownloadsFragment.this.downloads);
            DownloadsFragment.this.recyclerView.setLayoutManager(new LinearLayoutManager(DownloadsFragment.this.getContext()));
            DownloadsFragment.this.recyclerView.setAdapter(DownloadsFragment.this.adapter);
        }

        private void scanDirectory(File directory) {
            // Replaced at the start of each scan on the worker thread; adapters created earlier
            // keep the old list object.
            downloads = new ArrayList();
            // listFiles returns null when the folder is missing or unreadable, so downloads stays
            // empty and onPostExecute shows the empty message.
            File[] listFile = directory.listFiles();
            if (listFile != null) {
                System.out.println("Descending order.");
                // Sorts by modification time, newest first, so the list opens with the most recent
                // file.
                Arrays.sort(listFile, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            }
            if (listFile != null) {
                for (File file : listFile) {
                    // Subfolders are skipped and not searched, so only files directly in the
                    // folder are listed.
                    if (!file.isDirectory()) {
                        Download item = new Download();
                        item.setFileName(file.getName());
                        item.setDate(DownloadsFragment.formatRelativeTime(file.lastModified()));
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
                        // Stores the MIME type guessed from the extension; it is null for unknown
                        // extensions.
                        item.setStatusType(mimeType);
                        item.setFilePath(file.getAbsolutePath());
                        // getContext returns the cached context here, so the value is still
                        // available if the fragment detaches mid-scan.
                        item.setFileSize(DownloadsFragment.formatFileSize(file.length(), getContext()));
                        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                        try {
                            // A file the retriever cannot open is logged and still listed, with
                            // its duration left at 0.
                            metadataRetriever.setDataSource(DownloadsFragment.this.getContext(), Uri.fromFile(file));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        long duration = 0;
                        // The duration comes back as milliseconds in a decimal string, or null
                        // when absent; null keeps 0, which formats as "00:00".
                        String durationText = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (durationText != null) {
                            duration = Long.parseLong(durationText);
                        }
                        // release() declares IOException in newer SDKs.
                        try {
                            metadataRetriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Uses the two-field pattern, so 125000 ms is stored as "02:05".
                        item.setFileDuration(DownloadsFragment.formatDuration("%02d:%02d", duration));
                        downloads.add(item);
                    }
                }
            }
        }
    }

    /**
     * Handles the rationale dialog's OK button by asking for the storage permission again.
     */
    final class StoragePermissionClickListener implements DialogInterface.OnClickListener {
        StoragePermissionClickListener() {
        }

        public final void onClick(DialogInterface dialog, int which) {
            // The fragment asks itself, with the same request code 123, so the result reaches it.
            DownloadsFragment.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        }
    }
}
