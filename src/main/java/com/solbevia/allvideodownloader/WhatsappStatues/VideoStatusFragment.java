/*
 * Lists the .mp4 and .gif files of a fixed status folder on external storage in a two-column grid,
 * each with a Glide thumbnail, a tap to play and a save button. onCreateView fills the list
 * through listVideos and gives it to VideoAdapter. A tap plays the file in
 * DownloadVideoPlayActivity with its path and position. Saving asks first, then copies the file
 * straight into the app folder through copyFile and requests a media scan of the copy.
 */
package com.solbevia.allvideodownloader.WhatsappStatues;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solbevia.allvideodownloader.DownloadVideoPlayActivity;
import com.solbevia.allvideodownloader.MainActivity;
import com.solbevia.allvideodownloader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

public final class VideoStatusFragment extends Fragment {

    /**
     * Holds the latest listing; the adapter receives this same list object.
     */
    ArrayList<File> files = new ArrayList<>();

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    TextView emptyText;

    // Override the onCreateView method
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragnt_wp, container, false);
        emptyText = (TextView) rootView.findViewById(R.id.tv_no);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.pv_recyclerView);

        // Two columns per row, where the picture grid uses three.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // Scanned only when the view is created, so a status added while the tab is alive appears
        // only after the view is rebuilt.
        files = listVideos(new File("/storage/emulated/0/WhatsApp/Media/.Statuses"));
        if (files.isEmpty()) {
            // With no videos the adapter is never set, and only the empty text shows.
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("No Video Yet!");
        } else {
            recyclerView.setAdapter(new VideoAdapter(files, getActivity()));
        }
        return rootView;
    }


    public static final class VideoAdapter extends RecyclerView.Adapter {
        /**
         * Static, so every VideoAdapter reads the list passed to the most recently constructed
         * one.
         */
        public static ArrayList<File> files;
        Activity activity;

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // A one-element array lets the listener classes below replace the file while the
            // captured variable stays final.
            final File[] selected = {files.get(i)};
            VideoViewHolder videoholder = (VideoViewHolder) holder;

            Glide.with(activity)
                    .load(Uri.fromFile(new File(selected[0].getAbsolutePath())))
                    .into(videoholder.thumbnail);

            videoholder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The static value is set before startActivity, so it is already in place when
                    // DownloadVideoPlayActivity starts.
                    DownloadVideoPlayActivity.source = 1;
                    File file1 = files.get(i);
                    // The path travels as the videoplay extra and the bound position i as pos.
                    activity.startActivity(new Intent(activity, DownloadVideoPlayActivity.class).putExtra("videoplay", file1.getPath()).putExtra("pos", i));
                    return;
                }
            });
            videoholder.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    new android.support.v7.app.AlertDialog.Builder(activity).setTitle("Save Video").setMessage("Save this Video File ?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {

                            String path = selected[0].toString();
                            String name = selected[0].getName();
                            // selected[0] is rebuilt from its own path and still names the same
                            // file.
                            selected[0] = new File(path);
                            StringBuilder targetLocation = new StringBuilder();
                            // Unlike pictures there is no subfolder, so v.mp4 lands at
                            // root/App/v.mp4 when folderName is App.
                            targetLocation.append(Environment.getExternalStorageDirectory());
                            targetLocation.append(File.separator);
                            targetLocation.append(MainActivity.folderName);
                            targetLocation.append(File.separator);
                            targetLocation.append(name);

                            // An existing copy with that name is left alone, and only a toast
                            // tells the user.
                            if (new File(targetLocation.toString()).exists()) {
                                Toast toast = Toast.makeText(activity, "File Alrady Exits.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            } else {
                                try {
                                    // copyFile passes every copy failure on to this catch, so the
                                    // success toast shows only after a full copy.
                                    copyFile(selected[0], new File(targetLocation.toString()),activity);
                                    Toast savedToast = Toast.makeText(activity, "Video Saved Successfully",  Toast.LENGTH_SHORT);
                                    savedToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    savedToast.show();
                                } catch (IOException e) {
                                    // On failure only the stack trace is printed and no toast
                                    // appears.
                                    e.printStackTrace();
                                }
                            }
                            // Reached after either branch, so the dialog closes whether the file
                            // existed, was copied or failed.
                            dialog.cancel();
                        }
                    })
                            .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();
                }
            });
        }



        public VideoAdapter(ArrayList<File> files, Activity activity) {
            this.files = files;
            this.activity = activity;

        }

        @Override
        public final int getItemCount() {
            return files.size();
        }

        /**
         * Copies file into file2 and then broadcasts a media scan request for file2; any failure
         * removes file2 and reaches the caller.
         */
        public static void copyFile(File file, File file2, Activity activity) throws IOException {
            // Creates missing parent folders, so the first save also creates the app folder.
            if (!file2.getParentFile().exists()) {
                file2.getParentFile().mkdirs();
            }
            if (!file2.exists()) {
                file2.createNewFile();
            }
            ReadableByteChannel fileChannel = null;
            FileChannel fileChannel2 = null;
            try {
                fileChannel = new FileInputStream(file).getChannel();
                try {
                    fileChannel2 = new FileOutputStream(file2).getChannel();
                    // Requests file.length() bytes from position 0, so the whole source is asked
                    // for in one transfer.
                    fileChannel2.transferFrom(fileChannel, 0, file.length());
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    intent.setData(Uri.fromFile(file2));
                    // Broadcast only after the transfer, so the scan targets the completed copy.
                    activity.sendBroadcast(intent);
                } finally {
                    // The channels are closed whether or not the copy succeeds.
                    if (fileChannel != null) {
                        fileChannel.close();
                    }
                    if (fileChannel2 != null) {
                        fileChannel2.close();
                    }
                }
            } catch (Exception e2) {
                // A failed copy leaves no empty or partial file to pass for a saved one, and the
                // caller hears of it.
                file2.delete();
                // The Exception rethrow fits the IOException clause because the try block throws
                // only IOException or unchecked exceptions.
                throw e2;
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_idddtem_view, parent, false);
            return new VideoViewHolder(view);
        }

        public final class VideoViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            /**
             * There is no play-button field, so the play icon keeps whatever visibility the
             * inflated layout gives it.
             */
            ImageView saveButton;

            public VideoViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                saveButton = (ImageView) view.findViewById(R.id.save);

            }
        }
    }


    /**
     * Returns the .mp4 and .gif files of directory in listFiles order, or an empty list when
     * listFiles returns null.
     */
    private static ArrayList<File> listVideos(File directory) {
        ArrayList<File> videosList = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File singleFile : files) {
                // Case-sensitive match, so V.MP4 is skipped, while a .gif counts as a video here.
                if (singleFile.getName().endsWith(".mp4") || singleFile.getName().endsWith(".gif")) {
                    // This contains check walks the whole list on every entry.
                    if (!videosList.contains(singleFile)) {
                        videosList.add(singleFile);
                    }
                }
            }
        }
        return videosList;
    }
}
