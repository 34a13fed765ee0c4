/*
 * Plays one video file from a fixed storage path on this screen. onCreate builds the player,
 * attaches it to the layout's PlayerView, then feeds it a progressive media source over a default
 * data source and prepares it. onDestroy releases that same player, so onCreate must have run
 * first.
 */
package com.caldaza.vault

import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 *
 * A video player that plays a video
 * from a fixed location in storage.
 */
class VideoPlayer : AppCompatActivity() {

    /**
     * Assigned only in onCreate; reading it in onDestroy before then would throw.
     */
    lateinit var player: SimpleExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        val playerView = findViewById<PlayerView>(R.id.playerView)
        val trackSelector = DefaultTrackSelector()
        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
        playerView.player = player
        // Playback starts by itself once preparation has buffered enough, with no user press.
        player.playWhenReady = true
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "Vault"))
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        val mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse("/storage/emulated/0/DCIM/SimpleVideo/simple_video.mp4")))
        // Until prepare is called the player stays idle and shows nothing.
        player.prepare(mediaSource)
    }

    override fun onDestroy() {
        // The player's decoder, threads and audio focus end with this screen.
        player.release()
        super.onDestroy()
    }
}
