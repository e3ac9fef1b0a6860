package com.solbevia.allvideodownloader;

/**
 * The home screen that the splash opens: MainActivity_cpr's layout, which holds HomeFragment's
 * tiles. The folder names are read by the screens that save and list files; downloads land in
 * <storage>/<app_name>, so the downloads folder and the folder that saved statuses go to carry the
 * same name, and saved pictures land in its Images subfolder that the Image tab lists.
 */
public class MainActivity extends MainActivity_cpr {
    public static String appFolder = "All Video Downloader";
    public static String folderName = appFolder;
    public static String downloadFolderName = appFolder;
    public static String imageFolder = "Images";
    public static String pictureFolderName = imageFolder;
    public static String subFolderName = imageFolder;
}
