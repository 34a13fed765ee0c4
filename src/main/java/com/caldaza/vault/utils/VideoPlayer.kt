package com.caldaza.vault.utils

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Rational
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.ProgressBar

import com.caldaza.vault.App
import com.caldaza.vault.R
import com.caldaza.vault.adapters.ImageViewerPagerAdapter
import com.caldaza.vault.eventClasses.ActivateDragger
import com.caldaza.vault.eventClasses.DeactivateDragger
import com.caldaza.vault.eventClasses.ImageClickedEvent
import com.caldaza.vault.eventClasses.ScreenRotated
import com.caldaza.vault.glide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.InterstitialAd

import java.io.File
import java.io.Serializable

import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Manages an ExoPlayer instance used to display videos in the image viewer.
 */
class VideoPlayer(
    container: ViewGroup,
    path: String,
    startActivity: () -> Unit,
    layout: CustomViewPager,
    supporter: ImageViewerPagerAdapter.Supporter,
    showPlayer: Boolean = true,
    ivFF: ByteArray,
    ivAsset: ByteArray
): Serializable {
    companion object {
        /**
         * Pixels of vertical travel before the background starts to fade.
         */
        const val RELEASE_THRESHOLD = 100
        /**
         * A vertical-to-horizontal ratio, not a distance.
         */
        const val X_AXIS_MOVEMENT_THRESHOLD = 5
        /**
         * Compared against alpha on the 0–255 scale.
         */
        const val PAGE_SWIPE_THRESHOLD = 100
    }

    /* Members that require initialization that are relevant to the player pipeline */
    var encUtil: Encryption
    lateinit var mediaSource: ProgressiveMediaSource

    var mContainer: ViewGroup

    var mVideoViewGroup: ViewGroup
    var mPhotoView: ImageView
    var mPlayerView: PlayerView
    var mBufferIndicator: ProgressBar

    var mAudioManager: AudioManager
    var mAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener

    var mPath: String
    var mStartActivity: () -> Unit

    var mPlayer: SimpleExoPlayer? = null

    var mShowPlayer = false
    var mLayout: CustomViewPager

    /* Members for Listeners */
    var dragger: (v: View, e: MotionEvent) -> Boolean
    var draggerOn: (v: View, e: MotionEvent) -> Boolean
    var draggerOff: (v: View, e: MotionEvent) -> Boolean

    var supporter: ImageViewerPagerAdapter.Supporter

    /* Members for Interstitial and Image load */
    var intAd: InterstitialAd? = null
    lateinit var mAttacher: SuperPhotoViewAttacher
    var synced = false
    var displayMetrics: DisplayMetrics

    /* Members to keep track of views size and screen size */
    var realScreenSize: Point
    var windowWidth = 0
    var windowHeight = 0

    /* Members used when user drags the VideoView */
    var screenCenterX = 0
    var screenCenterY = 0
    var maxHypo = 0.0
    var widthMultiplier = 0
    var viewScale = 1.0f

    var xCoord: Float = 0f
    var yCoord: Float = 0f
    /**
     * Null until the first ACTION_DOWN, which skips the fade step.
     */
    var prevY: Float? = null
    var startingX = 0f
    var startingY = 0f
    var floating = false

    /* Animations */
    var showAnimation = AlphaAnimation(0.0f, 1.0f)
    var hideAnimation = AlphaAnimation(1.0f, 0.0f)

    /* set when the player has been released and has to be recreated */
    var forReinit = false

    /* encryption related */
    var ffIV: ByteArray
    var assetIV: ByteArray

    /** initialize the class variable and requisite attributes */
    init {
        encUtil = Encryption(container.context)
        mContainer = container

        val inflaterService =  container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mVideoViewGroup = inflaterService.inflate(R.layout.holder, mContainer, false) as ViewGroup
        mPhotoView = mVideoViewGroup.findViewById(R.id.photoView)
        mPlayerView = mVideoViewGroup.findViewById(R.id.playerView)
        mBufferIndicator = mVideoViewGroup.findViewById(R.id.bufferIndicator)
        mAudioManager = mContainer.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only full loss and gain are handled: loss pauses without rewinding and gain resumes.
        // Transient changes are ignored.
        mAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> pauseVideo()
                AudioManager.AUDIOFOCUS_GAIN -> play()
            }
        }

        val wm = container.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        realScreenSize = Point()
        // Real size includes system bars, so page offsets match full screen widths.
        wm.getDefaultDisplay().getRealSize(realScreenSize)

        mPlayerView.setUseArtwork(false)
        mPlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        mPlayerView.setKeepContentOnPlayerReset(false)
        mPath = path
        mStartActivity = startActivity
        mLayout = layout
        this.supporter = supporter

        // The player is created even when showPlayer is false. It is only prepared once initPlayer
        // sets mediaSource.
        mPlayer = SimpleExoPlayer.Builder(mContainer.context).setTrackSelector(DefaultTrackSelector()).setLoadControl(DefaultLoadControl()).build()
        ffIV = ivFF
        assetIV = ivAsset

        // setting the path as name of transition
        val parts = mPath.split("/")
        // The last path segment becomes the transition name, for example "c.mp4" for "a/b/c.mp4".
        mVideoViewGroup.setTransitionName(parts.last())

        // add the viewGroup to the container
        mContainer.addView(mVideoViewGroup, 0)

        // set player to the mPlayerView
        mPlayerView.setPlayer(mPlayer)

        // initialize player if showPlayer is true
        if(showPlayer) {
            initPlayer(false)
        }


        // Zero duration with fillAfter makes these alpha changes instant and persistent.
        showAnimation.duration = 0
        showAnimation.fillAfter = true
        hideAnimation.duration = 0
        hideAnimation.fillAfter = true
        mShowPlayer = showPlayer

        displayMetrics = mContainer.context.resources.displayMetrics
        screenCenterX = realScreenSize.x / 2
        val resourceId = mContainer.context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = mContainer.context.resources.getDimensionPixelSize(resourceId)
        // The vertical center excludes the status bar.
        screenCenterY = (displayMetrics.heightPixels - statusBarHeight) / 2
        maxHypo = Math.hypot(screenCenterX.toDouble(), screenCenterY.toDouble())

        setUpAd()

        // initialize the dragger. initially it does nothing.
        dragger = { _: View, _: MotionEvent -> false }

        draggerOn = drag@{ _: View, e: MotionEvent? ->
            if (e != null && e.pointerCount == 1) {
                var centerY = mPhotoView.y + (mPhotoView.height / 2)
                var centerX: Float

                // widthMultiplier is the pager page holding the view, floor(x / screen width). If
                // a floating view is dragged left past its page start, +1 keeps the original page.
                // For example, with width 1080 and x 2100: floor(1.94) + 1 = 2.
                if (mPhotoView.x < (widthMultiplier * realScreenSize.x)) {
                    widthMultiplier = if(floating) {
                        Math.floor((mPhotoView.x / realScreenSize.x).toDouble()).toInt() + 1
                    } else {
                        Math.floor((mPhotoView.x / realScreenSize.x).toDouble()).toInt()
                    }
                    centerX = abs((widthMultiplier * realScreenSize.x) - mPhotoView.x) + (mPhotoView.width / 2)
                } else {
                    widthMultiplier = Math.floor((mPhotoView.x / realScreenSize.x).toDouble()).toInt()
                    centerX = abs((widthMultiplier * realScreenSize.x) - mPhotoView.x) + (mPhotoView.width / 2)
                }

                // background alpha derived from the photoView's distance to the screen center
                val hypo = Math.hypot((realScreenSize.x / 2 - (centerX % realScreenSize.x)).toDouble(), (realScreenSize.y / 2 - centerY).toDouble())
                // Alpha grows from 0 at the screen center toward 255 at maxHypo. For example, with
                // maxHypo 1225.4 (truncated to 1225), a hypo of 612.5 gives 127. maxHypo excludes
                // the status bar but hypo uses the full real height, so alpha can exceed 255.
                val alpha = ((hypo * 255) / maxHypo.toInt()).toInt()

                if (prevY != null) {
                    if (Math.abs(prevY!! - e.rawY) > RELEASE_THRESHOLD) {
                        // Fades only after the finger has moved more than RELEASE_THRESHOLD px
                        // vertically from the ACTION_DOWN point. At 255 or more the current
                        // background alpha is kept rather than going negative.
                        mLayout.background.mutate().alpha = if (alpha < 255) 255 - alpha else mLayout.background.alpha
                    }
                }

                when (e.actionMasked) {

                    MotionEvent.ACTION_DOWN -> {
                        // Offsets between the view origin and the finger keep the grab point under
                        // the finger while moving.
                        xCoord = mPhotoView.getX() - e.rawX
                        yCoord = mPhotoView.getY() - e.rawY
                        prevY = e.rawY
                        startingX = e.rawX
                        startingY = e.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (floating) {
                            viewScale = mapViewScale()
                            // Scale follows the background alpha, so the view shrinks as the
                            // background fades.
                            mPhotoView.animate().x(e.rawX + xCoord).y(e.rawY + yCoord).scaleX(viewScale).scaleY(viewScale).setDuration(0).start()
                        } else {
                            // Floating starts only on a mostly vertical drag, so horizontal swipes
                            // stay with the pager.
                            if (calcMovement(startingX, startingY, e.rawX, e.rawY) > X_AXIS_MOVEMENT_THRESHOLD) {
                                mPhotoView.animate().x(e.rawX + xCoord).y(e.rawY + yCoord).setDuration(0).start()
                                pauseVideo()
                                hidePlayer()
                                // On first float, playback is paused and the player is hidden so
                                // only the still image moves.
                                if (!synced) {
                                    supporter.syncSharedElements()
                                }
                                floating = true
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // Uses the alpha from this event's position. Far enough from center (above
                        // 100 on the 0–255 scale) dismisses through supporter.support(). Otherwise
                        // the view snaps back to its page origin, at full size and with an opaque
                        // background.
                        if (alpha > PAGE_SWIPE_THRESHOLD) {
                            mPhotoView.scaleType = ImageView.ScaleType.CENTER_CROP
                            supporter.support()
                        } else {
                            mPhotoView.animate().x((widthMultiplier * realScreenSize.x).toFloat()).y(0f).scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                            mLayout.background.mutate().alpha = 255
                            showPlayer(true)
                            floating = false
                        }
                    }
                    else -> return@drag false
                }
            }
            // Always reports the touch as unhandled, so the PlayerView still processes it, for
            // example to toggle its controller.
            false
        }

        draggerOff = { _: View, _: MotionEvent -> false }

        dragger = draggerOn

        setPlayerViewDragListener()

        // Registration routes ActivateDragger, DeactivateDragger and ScreenRotated to the onEvent
        // handlers.
        EventBus.getDefault().register(this)

        // Any change in controller visibility, shown or hidden, is published as a click.
        mPlayerView.setControllerVisibilityListener {
            EventBus.getDefault().post(ImageClickedEvent())
        }
    }

    /**
     * Method to focus audio on this player
     * @return true if audio focus was granted
     */
    fun focusAudio(): Boolean {
        // Requests lasting focus on the music stream.
        return if (mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) true else false
    }

    /** Method to abandon Audio focus from this player */
    fun unfocusAudio() {
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener)
    }

    /** Method to initialize imageView if player is to be used once for image conversion*/
    fun initVideoPlayer(attacher: SuperPhotoViewAttacher) {
        loadImage(mPath, attacher)
    }

    /** Method to initialize mPlayer
     * @param autoPlay autoPlay is boolean which determines whether the video should start playing once initialized.
     * */
    fun initPlayer(autoPlay: Boolean) {

        // create media source that decrypts the file while reading it
        mediaSource = ProgressiveMediaSource.Factory(EncryptedFileDataSorceFactory(
            this.encUtil.getDecCypher(assetIV),
            null,
            SecretKeySpec(App.constant, "AES"),
            IvParameterSpec(assetIV))
        ).createMediaSource(MediaItem.fromUri(Uri.parse(mPath)))

        // prepare the player without starting playback
        preparePlayer()

        // add player listener
        addPlayerLiatener(mStartActivity, autoPlay)
    }

    /** Method for returning the imageView of photoView since this class is used in both VideoPlayer and ImageLoader
     * and it is essential for these to point to same container for ViewPager
     * @return ImageView is the container of photo view
     * */
    fun getImage(): ImageView {
        return mPhotoView
    }

    /** returns ViewGroup for this video player
     * @return ViewGroup container of this player
     */
    fun getViewGroup(): ViewGroup {
        return mVideoViewGroup
    }

    /**
     * method to show playerView
     * @param delayed when set to true the playerView fades in after a delay of 500 miliseconds,
     *          otherwise it is shown without delay.
     */
    fun showPlayer(delayed: Boolean) {
        mPlayerView.visibility = View.VISIBLE
        if (delayed) {
            mPlayerView.animate().alpha(1f).setDuration(0).setStartDelay(500).start()
        } else {
            mPlayerView.animate().alpha(1f).setDuration(0).start()
        }
    }

    /** method to hide playerView */
    fun hidePlayer(){
        mPlayerView.visibility = View.INVISIBLE
        mPlayerView.animate().alpha(0f).setDuration(0).start()
    }

    /** method to show buffering indicator */
    fun showBuffering() {
        mBufferIndicator.visibility = View.VISIBLE
    }

    /** method to hide buffering indicator */
    fun hideBuffering() {
        mBufferIndicator.visibility = View.GONE
    }

    /** method to resume playback */
    fun play(){
        mPlayer?.setPlayWhenReady(true)
    }

    /** method to pause playback and rewind to the start */
    fun pause() {
        mPlayer?.setPlayWhenReady(false)
        mPlayer?.seekTo(0)
    }

    /** method to pause playback without rewinding */
    fun pauseVideo() {
        mPlayer?.setPlayWhenReady(false)
    }

    /** method to complete release the player instance */
    fun destroyPlayer(){
        mPlayerView.getPlayer()?.release()
        mPlayer?.release()
        // Marks the instance as released so reinitPlayer rebuilds it.
        forReinit = true
        mPlayerView.setPlayer(null)
        EventBus.getDefault().unregister(this)
    }

    /** method to reinitialize the player if it was released by destroyPlayer */
    fun reinitPlayer() {
        // Does nothing unless destroyPlayer ran, so repeated calls never create extra players.
        if(forReinit) {
            mPlayer = SimpleExoPlayer.Builder(mContainer.context).setTrackSelector(DefaultTrackSelector()).setLoadControl(DefaultLoadControl()).build()
            mPlayerView.setPlayer(mPlayer)
            preparePlayer()
            addPlayerLiatener(mStartActivity, false)
            EventBus.getDefault().register(this)
            forReinit = false
        }
    }

    /** method to prepare the player with the media source without starting playback */
    fun preparePlayer() {
        // Requires initPlayer to have run first, because mediaSource is lateinit and reading it
        // earlier throws. playWhenReady is set to false so preparing never starts playback by
        // itself.
        mPlayer?.prepare(mediaSource)
        mPlayer?.setPlayWhenReady(false)
    }

    /** method to release the player */
    fun demoloshPlayer(){
        // Leaves forReinit unset, so reinitPlayer will not rebuild after this.
        mPlayer?.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Adds the listener that handles the buffering, ready and ended states of the player.
     * @param startActivity [Function0] callback passed along by the caller
     * @param autoPlay [Boolean] passed along by the caller
     */
    fun addPlayerLiatener(startActivity: () -> Unit, autoPlay: Boolean) {

        mPlayer?.addListener(object : Player.EventListener {
            override fun onLoadingChanged(isLoading: Boolean) {
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            }

            override fun onSeekProcessed() {
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            }

            /** handles the player states STATE_BUFFERING, STATE_ENDED and STATE_READY */
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                when(playbackState){
                    Player.STATE_BUFFERING -> {
                        showBuffering()
                    }
                    Player.STATE_ENDED -> {
                        unfocusAudio()
                        // Rewinds to 0 so the next play starts from the beginning.
                        pause()
                    }
                    Player.STATE_READY -> {
                        // Focus is requested only if playback is meant to run. The grant result is
                        // ignored.
                        if(mPlayer?.getPlayWhenReady()!!) {
                            focusAudio()
                        }
                        hideBuffering()
                        // If the player was not shown at construction, it appears after a 500 ms
                        // delay. Otherwise it appears at once.
                        if (!mShowPlayer) {
                            showPlayer(true)
                        } else {
                            showPlayer(false)
                        }
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
            }

            override fun onPositionDiscontinuity(reason: Int) {
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            }

            override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
            }
        })
    }

    /**
     * method to load the decrypted preview image stored next to the video.
     * @param path specifies the path of the video; the image is read from path + ".ff".
     * @param attacher used to instantiate attacher on loaded image.
     */
    fun loadImage(path: String, attacher: SuperPhotoViewAttacher) {
        val displayMetrics = mContainer.context.resources.displayMetrics
        // The preview is read from path + ".ff" and decrypted with ffIV, not the video's assetIV.
        // It is bounded to half the screen width on each side and kept out of the memory cache.
        GlideApp.with(mContainer.context).load(encUtil.decryptImage(File("$path.ff"), ffIV))
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontTransform()
            .apply(RequestOptions().override((displayMetrics.widthPixels / 2), (displayMetrics.widthPixels / 2)))
            // submit() calls this listener on the loader's thread, so views are touched through
            // mPhotoView.post.
            .listener(object : RequestListener<Drawable> {

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    // Returning true marks the failure as handled by this listener. mStartActivity
                    // is still called, so what it starts does not wait for this image.
                    mPhotoView.post { mStartActivity() }
                    return true
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    mPhotoView.post {
                        mPhotoView.setImageDrawable(resource)
                        mAttacher = attacher
                        attacher.update()

                        // save the height and width for presentation mode
                        windowHeight = resource!!.intrinsicHeight
                        windowWidth = resource.intrinsicWidth

                        // Called only after the drawable and attacher are in place, so whatever it
                        // starts already has the image.
                        mStartActivity()
                    }
                    return false
                }

            })
            .submit()
    }

    fun getPiPWindowAspectRatio(): Rational {
        // Both values are 0 until loadImage has completed.
        return Rational(windowWidth, windowHeight)
    }

    /** routes touches on the playerView to the current dragger */
    fun setPlayerViewDragListener() {
        // Reads the dragger field on every event, so reassigning dragger takes effect without
        // re-registering.
        mPlayerView.setOnTouchListener(View.OnTouchListener { view, event -> dragger(view, event) })
    }

    /**
     * Despite its name this returns a slope: vertical travel divided by horizontal travel since
     * ACTION_DOWN. A drag 60 px down and 10 px sideways gives 6, which passes
     * X_AXIS_MOVEMENT_THRESHOLD of 5. With no horizontal travel the float division gives Infinity,
     * which passes. With no travel at all it gives NaN, which never passes.
     */
    fun calcMovement(startX: Float, startY: Float, endX: Float, endY: Float): Float {
        val gradX = abs(startX - endX)
        val gradY = abs(startY - endY)
        return gradY / gradX
    }

    /**
     * This function will map transparency to scale between 0.8 to 1
     * @return scale of view
     */
    fun mapViewScale(): Float {
        val alpha = mLayout.getBackground().alpha.toDouble()
        // Linear map of background alpha to scale: 255 gives 1.0, 0 gives 0.8, and 128 gives about
        // 0.9.
        val scale = alpha * 0.2 / 255 + 0.8
        return scale.toFloat()
    }

    /** set dragger to draggerOn explicitly */
    fun acivateDragger() {
        dragger = draggerOn
    }

    /** set dragger to draggerOff */
    fun deactivateDragger() {
        dragger = draggerOff
    }

    /** turns on the dragger when ActivateDragger is published */
    @Subscribe
    fun onEvent(event: ActivateDragger) {
        dragger = draggerOn
    }

    /** turns off the dragger upon DeactivateDragger event */
    @Subscribe
    fun onEvent(event: DeactivateDragger) {
        dragger = draggerOff
    }

    /** to capture screen rotation */
    @Subscribe
    fun onEvent(event: ScreenRotated) {
        val wm = mContainer.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Refreshes the real screen size after rotation so page and center math use the new width.
        wm.getDefaultDisplay().getRealSize(realScreenSize)
    }

    /** ad setup hook; does nothing */
    fun setUpAd() {
    }

}
