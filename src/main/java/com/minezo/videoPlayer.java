/*
 * Plays the path or URL from the "file" extra in a VideoView with standard media controls, and
 * starts playback as soon as the activity is created.
 */
package com.minezo;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the extra "file": a downloaded file's path or a found video's link.
 */
public class videoPlayer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        VideoView videoView = findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        // Anchoring to the VideoView places the control bar over the video.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getIntent().getStringExtra("file"));
        videoView.start();
    }
}
