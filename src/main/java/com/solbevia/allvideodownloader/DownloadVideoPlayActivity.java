/*
 * Plays one video in a VideoView with custom controls, stepping through a list owned by another
 * screen. The static source field picks that list: 0 reads Download entries from
 * DownloadsFragment.VideoAdapter.items, and 1 reads File entries from
 * VideoStatusFragment.VideoAdapter.files. The intent's "pos" extra indexes that list, so a caller
 * sets source and both extras before starting the activity. Previous, next and playback completion
 * move position with wrap-around and go through playDownload or playFile, which update videoPath,
 * the title and the player. onPrepared sizes the seek bar and starts progressUpdater; the save
 * button copies a status video with copyFile, and the share button sends the current videoPath.
 */
package com.solbevia.allvideodownloader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.solbevia.allvideodownloader.Model.Download;
import com.solbevia.allvideodownloader.WhatsappStatues.VideoStatusFragment;
import com.solbevia.allvideodownloader.fragments.DownloadsFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class DownloadVideoPlayActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    VideoView videoView;
    ImageView backButton, downButton, previousButton, playPauseButton, nextButton, fullSizeButton, smallSizeButton, soundButton, shareButton;
    SeekBar seekBar;
    TextView titleText, currentTimeText, totalTimeText;
    File currentFile;
    Download currentDownload;
    String videoPath;
    /**
     * Index into whichever list source selects. onCreate reads it from the "pos" extra (default
     * 0), and the navigation code keeps it within 0 to size-1.
     */
    int position;
    /**
     * playing records whether the user last chose play or pause, and it picks the branch the
     * play/pause button takes. soundOn tracks the mute toggle and tells onDestroy whether to lift
     * the mute.
     */
    private boolean playing = true, soundOn = true;
    /**
     * Video length in milliseconds, filled in by onPrepared and shown as the total time.
     */
    int duration = 0;
    // 0 = downloaded videos, 1 = WhatsApp status videos
    public static int source;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actity_downad_video_play);
        Intent intent = getIntent();
        // Path of the first video to play. playDownload and playFile later replace it, so sharing
        // always uses the video currently loaded.
        videoPath = intent.getStringExtra("videoplay");
        position = intent.getIntExtra("pos", 0);

        videoView = (VideoView) findViewById(R.id.videoPlayer);
        backButton = (ImageView) findViewById(R.id.iv_return11);
        titleText = (TextView) findViewById(R.id.tv_title);
        downButton = (ImageView) findViewById(R.id.iv_down);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        currentTimeText = (TextView) findViewById(R.id.tv_curr_time);
        totalTimeText = (TextView) findViewById(R.id.tv_total_time);
        seekBar = (SeekBar) findViewById(R.id.sb_seek_bar);
        previousButton = (ImageView) findViewById(R.id.iv_action_pre);
        playPauseButton = (ImageView) findViewById(R.id.iv_start_pause);
        nextButton = (ImageView) findViewById(R.id.iv_action_next);
        fullSizeButton = (ImageView) findViewById(R.id.iv_full_size);
        smallSizeButton = (ImageView) findViewById(R.id.iv_small_size);
        soundButton = (ImageView) findViewById(R.id.iv_sound);

        backButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        fullSizeButton.setOnClickListener(this);
        smallSizeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        videoView.setVideoPath(videoPath);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);

        seekBar.setOnSeekBarChangeListener(this);

        // The chosen list must hold an entry at position, so an empty list or an out-of-range
        // "pos" fails at this lookup. Only downloaded videos (source 0) get the share button and
        // only status videos (source 1) the save button. With any other source value the title
        // stays unset and both buttons keep their layout visibility.
        if (source == 0) {
            titleText.setText(DownloadsFragment.VideoAdapter.items.get(position).getFileName());
            shareButton.setVisibility(View.VISIBLE);
            downButton.setVisibility(View.GONE);
        } else if (source == 1) {
            titleText.setText(VideoStatusFragment.VideoAdapter.files.get(position).getName());
            downButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return11:
                onBackPressed();
                break;

            case R.id.iv_down:

                // This always reads the status list, which matches source 1, the only case in
                // which this button is made visible. The one-element final array lets the dialog
                // callback below reach and reassign the file.
                final File[] file = new File[]{VideoStatusFragment.VideoAdapter.files.get(position)};
                new AlertDialog.Builder(this)
                        .setTitle("Save Video")
                        .setMessage("Save this Video File ?")
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String s = file[0].toString();
                                String name = file[0].getName();
                                file[0] = new File(s);

                                // The copy keeps the original name, so saving "a.mp4" targets
                                // <external storage>/<appFolder>/a.mp4. If that path already
                                // exists, the save is skipped with a toast rather than
                                // overwriting.
                                File savedCopy = new File(Environment.getExternalStorageDirectory() +
                                        File.separator + MainActivity.appFolder + File.separator + name);
                                boolean exists = savedCopy.exists();

                                if (exists) {
                                    Toast.makeText(DownloadVideoPlayActivity.this, "File Alrady Exits.", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        copyFile(file[0], new File(Environment.getExternalStorageDirectory()
                                                +File.separator+ MainActivity.appFolder+File.separator+name), DownloadVideoPlayActivity.this);
                                        // copyFile passes every copy failure on to the catch
                                        // here, so this toast shows only after a full copy.
                                        Toast.makeText(DownloadVideoPlayActivity.this, "Video Saved Successfully", Toast.LENGTH_SHORT).show();
                                    } catch (IOException e) {
                                        // copyFile has already deleted the failed target. Here the
                                        // error is only logged, and no toast is shown.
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
                break;
            case R.id.iv_share:
                File mediaFile;
                Uri uri;
                mediaFile = new File(videoPath);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(this, "com.solbevia.allvideodownloader.provider", mediaFile);
                } else {
                    uri = Uri.parse("file://" + videoPath);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/mp4");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // Wrapping the intent in a chooser lets the user pick the receiving app each time.
                startActivity(Intent.createChooser(share, "Share Video"));
                break;
            case R.id.iv_action_pre:
                // Steps back with wrap-around: with 5 entries, position 0 goes to 4 and position 3
                // goes to 2. The list is read afresh on each press, so changes made by its owning
                // fragment show up here.
                int previousPosition = position;
                if (source == 0) {
                    if (previousPosition == 0) {
                        position = DownloadsFragment.VideoAdapter.items.size() - 1;
                        playDownload(DownloadsFragment.VideoAdapter.items.get(position));
                    } else {
                        position = previousPosition - 1;
                        playDownload(DownloadsFragment.VideoAdapter.items.get(position));
                    }
                } else if (source == 1) {
                    if (previousPosition == 0) {
                        position = VideoStatusFragment.VideoAdapter.files.size() - 1;
                        playFile(VideoStatusFragment.VideoAdapter.files.get(position));
                    } else {
                        position = previousPosition - 1;
                        playFile(VideoStatusFragment.VideoAdapter.files.get(position));
                    }
                }
                break;

            case R.id.iv_action_next:
                // Steps forward with wrap-around: with 5 entries, position 4 returns to 0 and
                // position 1 goes to 2.
                if (source == 0) {
                    if (position == DownloadsFragment.VideoAdapter.items.size() - 1) {
                        position = 0;
                        playDownload(DownloadsFragment.VideoAdapter.items.get(position));
                    } else {
                        position = position + 1;
                        playDownload(DownloadsFragment.VideoAdapter.items.get(position));
                    }
                } else if (source == 1) {
                    if (position == VideoStatusFragment.VideoAdapter.files.size() - 1) {
                        position = 0;
                        playFile(VideoStatusFragment.VideoAdapter.files.get(position));
                    } else {
                        position = position + 1;
                        playFile(VideoStatusFragment.VideoAdapter.files.get(position));
                    }
                }
                break;

            case R.id.iv_sound:
                // Each press flips soundOn and swaps the icon between the muted and unmuted
                // drawables.
                if (soundOn) {
                    soundOn = false;
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // This mutes the whole music stream rather than only this VideoView. It stays
                    // muted until toggled back or the player closes.
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    soundButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.volu_ic_of));
                } else {
                    soundOn = true;
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    soundButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vole_ic));
                }
                break;

            case R.id.iv_start_pause:
                // Pausing keeps the position in the VideoView. progressUpdater then sees isPlaying
                // as false and stops rescheduling itself.
                if (playing) {
                    playPauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vp_pdfdflay_btn));
                    videoView.pause();
                    playing = false;
                } else {
                    startPlayback();
                    playing = true;
                    // Removing pending posts before posting again keeps a single updater chain.
                    // Without it, a resume while a run is still queued would start a second chain
                    // and update twice as often.
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.post(progressUpdater);
                }
                break;

            case R.id.iv_full_size:
                // Only one of the two size buttons is visible at a time, so each press requests
                // the other orientation and swaps which button shows.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fullSizeButton.setVisibility(View.GONE);
                smallSizeButton.setVisibility(View.VISIBLE);
                break;

            case R.id.iv_small_size:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                smallSizeButton.setVisibility(View.GONE);
                fullSizeButton.setVisibility(View.VISIBLE);
                break;

        }
    }

    // Copies the file and asks the media scanner to index the copy.
    public static void copyFile(File sourceFile, File destFile, Activity activity) throws IOException {
        // Missing parent folders are created so the output stream below can open the target. The
        // empty file made next is removed by the catch if the copy fails.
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
                // transferFrom copies up to sourceFile.length() bytes into the target, starting at
                // offset 0, and may stop early if the source yields fewer.
                destination.transferFrom(source, 0, sourceFile.length());
                // The media scanner broadcast lets gallery apps index the new file. It is sent
                // only after transferFrom returns without throwing.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(destFile));
                activity.sendBroadcast(intent);
            } finally {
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
            // Rethrowing from a catch of Exception still fits the throws IOException clause,
            // because the compiler sees that only IOException or unchecked exceptions can reach
            // here.
            throw e;
        }

    }

    /**
     * Switches to a downloaded video. videoPath is updated so share follows the new video, and
     * setVideoPath triggers a fresh prepare whose onPrepared resizes the seek bar and shows the
     * new total time.
     */
    private void playDownload(Download file) {
        currentDownload = file;
        videoPath = currentDownload.getFilePath();
        videoView.setVideoPath(videoPath);
        titleText.setText(currentDownload.getFileName());
        startPlayback();
        playing = true;
    }

    /**
     * Same steps as playDownload, for a File from the status list, taking the path and name from
     * the File itself.
     */
    private void playFile(File file) {
        currentFile = file;
        videoPath = currentFile.getPath();
        videoView.setVideoPath(videoPath);
        titleText.setText(currentFile.getName());
        startPlayback();
        playing = true;
    }

    /**
     * Puts the playing-state icon on the play/pause button, then starts or resumes the VideoView.
     */
    private void startPlayback() {
        playPauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vp_padfdfuse_bt));
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Finishing a video advances exactly like the next button, so playback cycles through the
        // whole list. With 3 entries, finishing entry 2 starts entry 0; with a single entry, the
        // same video restarts.
        if (source == 0) {
            if (position == DownloadsFragment.VideoAdapter.items.size() - 1) {
                position = 0;
                playDownload(DownloadsFragment.VideoAdapter.items.get(position));
            } else {
                position = position + 1;
                playDownload(DownloadsFragment.VideoAdapter.items.get(position));
            }
        } else if (source == 1) {
            if (position == VideoStatusFragment.VideoAdapter.files.size() - 1) {
                position = 0;
                playFile(VideoStatusFragment.VideoAdapter.files.get(position));
            } else {
                position = position + 1;
                playFile(VideoStatusFragment.VideoAdapter.files.get(position));
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error to VideoView's own handling instead of marking it as
        // dealt with here.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration in milliseconds also becomes the seek bar maximum, so progress values and
        // seekTo share one unit.
        duration = mp.getDuration();
        mp.setVolume(60, 60);
        seekBar.setMax(mp.getDuration());
        // The first progress update runs one second after preparation. Each later run reschedules
        // itself every 100 ms while the video plays.
        seekBar.postDelayed(progressUpdater, 1000);
        totalTimeText.setText(formatTime(duration));
        // Starting here means each video plays as soon as it is ready, even if startPlayback ran
        // before preparation finished.
        videoView.start();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the video. progressUpdater's setProgress calls arrive with fromUser
        // false, so the updater never makes the video seek to where it already is.
        if (fromUser) {
            videoView.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Builds "mm:ss" from milliseconds and drops whole hours. For example, 3,725,000 ms leaves
     * 125,000 after the hour modulus, giving 2 minutes and 5,000 ms, which is 5 seconds, so the
     * result is "02:05". Values under an hour show directly: 65,000 ms gives "01:05".
     */
    private static String formatTime(long millis) {
        StringBuffer output = new StringBuffer();
        long minutes = millis % (60 * 60 * 1000) / (60 * 1000);
        long seconds = millis % (60 * 60 * 1000) % (60 * 1000) / 1000;

        String minutesString = String.format("%02d", minutes);
        String secondString = String.format("%02d", seconds);

        output.append(minutesString)
                .append(":")
                .append(secondString);

        return output.toString();
    }

    @Override
    protected void onDestroy() {
        // A mute set here is lifted when the player closes, so the music stream is not left muted.
        if (!soundOn) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        super.onDestroy();
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                // Progress and the current-time label both use the VideoView position in
                // milliseconds, the same unit as the maximum set in onPrepared.
                seekBar.setProgress(videoView.getCurrentPosition());
                currentTimeText.setText(formatTime(videoView.getCurrentPosition()));
            }
            // Rescheduled only while playing, so the chain stops once playback pauses or ends;
            // the play button starts it again.
            if (videoView.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 100);
            }
        }
    };

}
