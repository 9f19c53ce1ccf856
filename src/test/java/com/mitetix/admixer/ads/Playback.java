package com.mitetix.admixer.ads;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Plays the SDK player's VideoView as the platform would: prepared, started, one second at a time. */
final class Playback {
    private Playback() {
    }

    /** The player's MediaPlayer, which starts at full volume as the platform's does. */
    static MediaPlayer playUntil(VideoView video, int durationMs, int lastSecond) throws IOException {
        shadowOf(video).setDuration(durationMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource("video");
        mediaPlayer.setVolume(1f, 1f);
        shadowOf(video).getOnPreparedListener().onPrepared(mediaPlayer);
        shadowOf(mediaPlayer).invokeSeekCompleteListener();
        for (int second = 0; second <= lastSecond; second++) {
            video.seekTo(second * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return mediaPlayer;
    }
}
