/*
 * Shows the app's saved pictures in a three-column grid and lets the user open, share or delete
 * each one. When the view is created, listFiles reads one folder on external storage, named from
 * values held in MainActivity, sorts its entries newest first and keeps image files.
 * GalleryAdapter then binds each File to a Glide thumbnail. The adapter keeps its list in a static
 * field, so each new adapter replaces the list that every instance reads. Taps and popup-menu
 * actions use the bound position to pick the File and pass its path to PictureActivity, to other
 * apps or to a delete dialog.
 */
package com.solbevia.allvideodownloader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solbevia.allvideodownloader.MainActivity;
import com.solbevia.allvideodownloader.PictureActivity;
import com.solbevia.allvideodownloader.R;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class GalleryFragment extends Fragment {

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    TextView tv_no;
    /**
     * Starts empty; onCreateView replaces it with the scanned list, and the same list object is
     * handed to the adapter.
     */
    ArrayList<File> imageList = new ArrayList<>();

    public GalleryFragment() {
    }


    /**
     * Returns the image files directly inside directory, newest first, without entering
     * subfolders. A missing or unreadable folder makes listFiles() return null, so both null
     * checks lead to an empty list rather than an exception.
     */
    private static ArrayList<File> listFiles(File directory) {
        ArrayList<File> imagesList = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            System.out.println("Descending order.");
            // sort in descending order
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        }
        if (files != null) {
            // The order from the sort is kept: with files modified at times 100 and 200, the one
            // at 200 is added first and shows in the top-left cell.
            for (File file : files) {
                // The suffix test is case-sensitive, so names ending in .JPG or .PNG are left out,
                // as are all other file types.
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png") || file.getName().endsWith(".jpeg")) {
                    // contains() walks the list comparing with File.equals, so each check costs
                    // time linear in the number of images kept so far.
                    if (!imagesList.contains(file)) {
                        imagesList.add(file);
                    }
                }
            }
        }
        return imagesList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragnt_wp, container, false);
        tv_no = (TextView) rootView.findViewById(R.id.tv_no);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.pv_recyclerView);

        // Three columns: seven images fill rows of 3, 3 and 1.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);


        // The folder is the external storage root, then MainActivity.folderName, then
        // MainActivity.subFolderName, joined by "/"; the current values of those two static fields
        // decide which folder is read.
        imageList = GalleryFragment.listFiles(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.folderName + "/" + MainActivity.subFolderName));
        // With no images no adapter is attached, so the grid stays blank and only the message is
        // shown.
        if (imageList.isEmpty()) {
            tv_no.setVisibility(View.VISIBLE);
            tv_no.setText("No Image Yet!");
        } else {
            recyclerView.setAdapter(new GalleryAdapter(imageList, getActivity()));
        }

        return rootView;
    }

    public static class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ThumbnailHolder> {
        /**
         * Static: the constructor overwrites it, so every adapter instance and any code reading
         * GalleryAdapter.items see the list of the most recently built adapter.
         */
        public static ArrayList<File> items;
        public Activity activity;

        public class ThumbnailHolder extends RecyclerView.ViewHolder {
            ImageView moreButton;
            ImageView thumbnail;

            public ThumbnailHolder(View view) {
                super(view);
                this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                this.moreButton = (ImageView) view.findViewById(R.id.more);
            }
        }

        public GalleryAdapter(ArrayList<File> item, Activity activity) {
            this.items = item;
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each cell inflates down_item_view, which must contain the thumbnail and more views
            // that the holder looks up.
            return new ThumbnailHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.down_item_view, viewGroup, false));
        }


        /**
         * Binds one cell: Glide loads the file by its absolute path into the thumbnail, and the
         * click listeners capture position as it was at bind time.
         */
        public void onBindViewHolder(ThumbnailHolder thumbnailHolder, final int position) {
            File[] listFile = new File[]{items.get(position)};

            Glide.with(activity).
                    load(listFile[0].getAbsolutePath()).into(thumbnailHolder.thumbnail);

            thumbnailHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // source is a static field on PictureActivity, set just before each launch;
                    // the picture path goes in extra "Pic" and the list index in "pos".
                    PictureActivity.source = 0;

                    activity.startActivity(new Intent(activity, PictureActivity.class).putExtra("Pic", items.get(position).getPath()).putExtra("pos", position));
                }
            });


            thumbnailHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The menu items come from pic_item_pup, inflated below; their ids pick the
                    // case in the switch.
                    PopupMenu popup = new PopupMenu(activity, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_open:
                                    PictureActivity.source = 0;
                                    activity.startActivity(new Intent(activity, PictureActivity.class).putExtra("Pic", items.get(position).getPath()).putExtra("pos", position));
                                    break;
                                case R.id.action_open_with:

                                     String picPath = items.get(position).getPath();

                                    Intent intent;

                                    String packageName = activity.getApplicationContext().getPackageName();
                                    // The authority is the package name plus ".provider", e.g.
                                    // "com.solbevia.allvideodownloader.provider".
                                    // getUriForFile throws IllegalArgumentException unless a
                                    // provider with this authority is declared and covers the
                                    // file's folder.
                                    String authority = packageName + ".provider";
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    Uri photoURI = FileProvider.getUriForFile(activity, authority, new File(picPath));
                                    intent.setDataAndType(photoURI, "image/*");
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(intent);
                                    break;
                                case R.id.add_share:

                                    String picPaths = items.get(position).getPath();
                                    Uri imagesUri;

                                    File file = new File(picPaths);
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                        imagesUri = FileProvider.getUriForFile(activity, "com.solbevia.allvideodownloader.provider", file);
                                    } else {
                                        imagesUri = Uri.parse("file://" + picPaths);
                                    }
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("image/*");
                                    share.putExtra(Intent.EXTRA_STREAM, imagesUri);
                                    // createChooser shows an app picker each time, titled with the
                                    // given text.
                                    activity.startActivity(Intent.createChooser(share, "Share Image "));
                                    break;

                                case R.id.action_delete:

                                    // The path is captured when the menu item is chosen, so
                                    // confirming deletes this file even if the list changes while
                                    // the dialog is open.
                                    final String path = items.get(position).getPath();
                                    AlertDialog.Builder myDialog = new AlertDialog.Builder(activity);
                                    myDialog.setTitle("Are you sure?");
                                    myDialog.setMessage("Selected Picture will also be deleted from Gallery.");
                                    myDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The list entry is removed and the scan is broadcast
                                            // only when delete() succeeds.
                                            File pictureFile = new File(path);
                                            if (!pictureFile.delete()) {
                                                Toast.makeText(activity, "File can't be deleted.", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            items.remove(position);
                                            // The media-scanner broadcast for the deleted file's
                                            // URI lets the system media index drop it, so other
                                            // gallery apps stop listing it.
                                            activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(pictureFile)));
                                            // notifyDataSetChanged rebinds every cell, so cells
                                            // after the removed one get their shifted positions in
                                            // fresh listeners.
                                            GalleryAdapter.this.notifyDataSetChanged();
                                            Toast.makeText(activity, "Picture Delete Successfully", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // Cancel only closes the dialog; the file and the list stay
                                    // unchanged.
                                    myDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    AlertDialog dialog = myDialog.create();
                                    dialog.show();
                                    break;
                                default:
                                    break;
                            }
                            // Returns true for every id, including ones not matched above, marking
                            // the click as handled.
                            return true;
                        }

                    });
                    popup.inflate(R.menu.pic_item_pup);
                    popup.show();

                }


            });
        }
    }
}
