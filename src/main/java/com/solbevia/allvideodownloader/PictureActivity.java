/*
 * Shows a list of pictures as swipeable full-screen pages, with a one-based counter, the file name
 * as title and a back button. The static source selects the list before anything reads it: 0 uses
 * GalleryFragment.GalleryAdapter.items, and 1 uses PictureStatusFragment.PictureAdapter.files. The
 * static pictures field then refers to that same list, and both PictureAdapter and the page
 * listener read it. The intent's "Pic" and "pos" extras give the first picture's path and index,
 * and page changes keep currentPath, the title and the counter in step. For status pictures, a
 * save button copies the visible file into the app's image folder through copyFile.
 */
package com.solbevia.allvideodownloader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solbevia.allvideodownloader.WhatsappStatues.PictureStatusFragment;
import com.solbevia.allvideodownloader.fragments.GalleryFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

public class PictureActivity extends AppCompatActivity {
    ViewPager viewPager;
    ImageView backButton, downButton;
    int position;
    /**
     * Assigned in onCreate as a reference to the chosen fragment's list rather than a copy, so
     * both screens see the same entries.
     */
    public static ArrayList<File> pictures;
    PictureAdapter adapter;
    TextView totalText, currentText, titleText;
    String currentPath;
    // 0 = downloaded pictures, 1 = WhatsApp status pictures
    public static int source;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acti_picture);

        downButton = (ImageView) findViewById(R.id.iv_down);

        // Only status pictures can be saved, so the save button shows only for source 1.
        if (source == 0) {
            pictures = GalleryFragment.GalleryAdapter.items;
            downButton.setVisibility(View.GONE);
        } else if (source == 1) {
            pictures = PictureStatusFragment.PictureAdapter.files;
            downButton.setVisibility(View.VISIBLE);
        }
        Intent intent = getIntent();
        currentPath = intent.getStringExtra("Pic");
        position = intent.getIntExtra("pos", 0);

        adapter = new PictureAdapter(this);
        totalText = (TextView) findViewById(R.id.total);
        currentText = (TextView) findViewById(R.id.current);
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the file from currentPath, which the page listener keeps on the visible
                // page, so the save applies to the picture on screen.
                final File[] file = new File[]{new File(currentPath)};
                new AlertDialog.Builder(PictureActivity.this)
                        .setTitle("Save Picture")
                        .setMessage("Save this Picture File ?")
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String s = file[0].toString();
                                String name = file[0].getName();
                                file[0] = new File(s);

                                // The target is <external
                                // storage>/<appFolder>/<imageFolder>/<name>. An existing file with
                                // that name is left alone, and a toast reports it.
                                File savedCopy = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+
                                        "/"+MainActivity.appFolder+File.separator + MainActivity.imageFolder + File.separator + name);
                                boolean exists = savedCopy.exists();

                                if (exists) {
                                    Toast.makeText(PictureActivity.this, "File Alrady Exits.", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        copyFile(file[0], new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                                +"/"+ MainActivity.appFolder+File.separator+MainActivity.imageFolder+File.separator+name), PictureActivity.this);
                                        Toast.makeText(PictureActivity.this, "Picture Saved Successfully.", Toast.LENGTH_SHORT).show();
                                    } catch (IOException e) {
                                        // copyFile has already removed any failed target. Here the
                                        // failure is only logged, with no toast.
                                        e.printStackTrace();
                                    }
                                }
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // The counter and title below are set by hand because the page listener is added after
        // setCurrentItem and does not see this first selection. For example, pos 2 of 7 pictures
        // shows "3" and "7".
        viewPager.setCurrentItem(position);

        currentText.setText(String.valueOf(position + 1));
        totalText.setText(String.valueOf(pictures.size()));
        // Like the counter, the title needs an entry at position, so an empty list or an
        // out-of-range "pos" fails here.
        titleText.setText(pictures.get(position).getName());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int pixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // Pages are zero-based and the counter is one-based, so page 0 shows "1".
                currentText.setText(String.valueOf(i + 1));
                titleText.setText(pictures.get(i).getName());
                currentPath = pictures.get(i).getPath();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Each page is an inflated view returned as its own key object. isViewFromObject compares by
     * identity, and destroyItem removes that same view. Both cast the key to LinearLayout, so the
     * page layout's root must be a LinearLayout.
     */
    class PictureAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        public PictureAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the size of the shared list each time the pager asks.
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.pagr_im, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.imageView);
            // Glide loads the image from the file path into the page's ImageView off the main
            // thread and ties the request to context's lifecycle.
            Glide.with(context).load(pictures.get(position).getPath())
                    .into(image);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    // Copies the file and asks the media scanner to index the copy.
    public static void copyFile(File sourceFile, File destFile, Activity activity) throws IOException {
        // Missing parent folders are created so the output stream can open the target. The empty
        // file made next is deleted by the catch if the copy fails.
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        ReadableByteChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            try {
                destination = new FileOutputStream(destFile).getChannel();
                // transferFrom copies up to sourceFile.length() bytes from offset 0. The scan
                // broadcast below is sent only if this returns without throwing.
                destination.transferFrom(source, 0, sourceFile.length());
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(destFile));
                activity.sendBroadcast(intent);
            } finally {
                // Both channels are closed in finally whether or not the transfer threw, and
                // closing each one also closes its stream.
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
        } catch (Exception e) {
            // A failed copy leaves no empty or partial file to pass for a saved one, and the
            // caller hears of it.
            destFile.delete();
            // This rethrow fits the throws IOException clause, because only IOException or
            // unchecked exceptions can reach this catch.
            throw e;
        }
    }


}
