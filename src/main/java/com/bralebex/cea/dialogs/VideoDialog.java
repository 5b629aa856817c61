/*
 * Plays a video from a URL inside a dialog using ExoPlayer. The caller sets the URL with
 * setVideoUrl before showing the dialog. onCreateDialog builds the player, binds it to the
 * StyledPlayerView and prepares the media item. From then on the fragment lifecycle drives
 * playback: play on resume, pause on pause, and stop and release on destroy.
 */
package com.bralebex.cea.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.bralebex.cea.R;

public class VideoDialog extends DialogFragment {
    private StyledPlayerView playerView;
    private ExoPlayer exoPlayer;
    private String videoUrl;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_video, null);
        playerView = v.findViewById(R.id.playerView);
        // The player is built before the URL check, so exoPlayer is non-null in onResume, onPause
        // and onDestroy even when the dialog is dismissed at once.
        exoPlayer = new ExoPlayer.Builder(getActivity()).build();
        playerView.setPlayer(exoPlayer);
        // setVideoUrl must be called before the dialog is shown; a dialog that the system
        // recreates has lost it, so it is closed at once.
        if (videoUrl == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
        exoPlayer.setMediaItem(mediaItem);
        // prepare starts loading the media; playback itself begins in onResume.
        exoPlayer.prepare();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(v);
        AlertDialog alertDialog = b.create();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts or resumes playback each time the dialog comes to the foreground.
        exoPlayer.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses playback while the dialog is in the background; onResume plays it again.
        exoPlayer.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        exoPlayer.stop();
        // release frees the player's resources, and the player must not be used after it.
        exoPlayer.release();
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
