/*
 * Holds one file's name, path, size, duration, date and status type as strings. Callers fill it
 * through the setters and read the name, path, size and duration back through the getters.
 */
package com.solbevia.allvideodownloader.Model;

/**
 * One file of the downloads folder, as the Videos tab lists it and the player plays it.
 */
public class Download {
    private String fileName;
    private String filePath;
    /**
     * Size is held as a string, like duration, so comparing or sorting by it compares text unless
     * it is parsed first.
     */
    private String fileSize;
    private String fileDuration;
    private String date;
    private String statusType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The path is stored as given, with no check that the file exists.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(String fileDuration) {
        this.fileDuration = fileDuration;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }
}
