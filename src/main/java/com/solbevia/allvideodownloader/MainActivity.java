package com.solbevia.allvideodownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows a fixed layout only; no views are bound here.
 * <p>
 * The home screen that the splash opens: the layout holds HomeFragment's tiles. The folder names
 * are read by the screens that save and list files; downloads land in <storage>/<app_name>, so the
 * downloads folder and the folder that saved statuses go to carry the same name, and saved
 * pictures land in its Images subfolder that the Image tab lists.
 */
public class MainActivity extends AppCompatActivity {
    public static String appFolder = "All Video Downloader";
    public static String folderName = appFolder;
    public static String downloadFolderName = appFolder;
    public static String imageFolder = "Images";
    public static String pictureFolderName = imageFolder;
    public static String subFolderName = imageFolder;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acti_main_cpr);
    }
}
