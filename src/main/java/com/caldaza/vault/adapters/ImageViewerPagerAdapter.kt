/*
 * Drives a ViewPager whose pages come from a list of PhotoModel entries. Each entry becomes an
 * image decrypted and decoded through Glide, a VideoPlayer page, or, when mPath is empty, a native
 * ad page. The views map (position to page view) and the items map (position to VideoPlayer) are
 * filled by instantiateItem and read by getItemPosition, getView, the EventBus handlers and the
 * destroy methods. The host sets animationPosition, the rotated fields and currentPosition, which
 * steer slide-in animations and playback restore when pages are built. supporter must be set
 * through setSup before any page is created, because every page type is handed it.
 */
package com.caldaza.vault.adapters

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.viewpager.widget.PagerAdapter

import com.caldaza.vault.R
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.eventClasses.ImageClickedEvent
import com.caldaza.vault.eventClasses.SharedElementTransitionEnded
import com.caldaza.vault.eventClasses.SharedElementTransitionStarted
import com.caldaza.vault.glide.GlideApp
import com.caldaza.vault.utils.CustomViewPager
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.GeneralDragger
import com.caldaza.vault.utils.SuperPhotoViewAttacher
import com.caldaza.vault.utils.VideoPlayer
import com.caldaza.vault.viewHolders.FullAdViewHolder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

import java.io.File
import java.io.Serializable
import java.util.HashMap

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ImageViewerPagerAdapter(
    context: Context,
    imagePaths: ArrayList<PhotoModel>,
    activity: Activity,
    layout: CustomViewPager
) : PagerAdapter(), Serializable {

    /**
     * Entries with an empty mPath are ad slots; every other entry is shown as an image or video
     * according to its isImage or isVideo flag.
     */
    var mImagePaths: ArrayList<PhotoModel> = ArrayList()
    var mContext: Context
    var mActivity: Activity
    /**
     * Filled asynchronously by the loadAds callback and read by instantiateItem, so it may still
     * be empty when the first ad page is built.
     */
    var adCache: ArrayList<UnifiedNativeAd> = ArrayList()
    var enteringPosition : Int = 0
    /**
     * The transition event handlers unwrap this with !!, so it must be set before either
     * SharedElementTransition event is posted.
     */
    var currentPosition: Int? = null
    /**
     * -1 means no slide-in is pending. A value equal to the list size targets the last page, at
     * size - 1, which then slides in from the left instead of the right.
     */
    var animationPosition: Int = -1
    var rotated = false
    /**
     * Together with rotatedMs, records which video page to rebuild after a rotation and where to
     * resume it; -1 means none, and a seek only happens when rotatedMs is above zero.
     */
    var rotatedPosition: Int = -1
    var rotatedMs: Long = -1
    var zoomed = false

    /**
     * Callbacks into the host screen; the adapter only forwards the instance to GeneralDragger,
     * SuperPhotoViewAttacher and VideoPlayer.
     */
    interface Supporter {
        fun changeElementsAlpha(alpha: Int)
        fun support() {}
        fun hideStatusBar()
        fun showStatusBar()
        fun syncSharedElements()
    }

    var pinching = false
    var encUtil : Encryption
    /**
     * Keyed by page position; getItemPosition searches its values to map a view back to its
     * position.
     */
    var views: SparseArray<View>
    var items: HashMap<Int, VideoPlayer>
    lateinit var mLayout: CustomViewPager
    var scaleGestureDetector : ScaleGestureDetector?
    var simpleGestureDetector: GestureDetectorCompat?
    var displayMetrics: DisplayMetrics
    var slideAnimation: Animation
    /**
     * The assignment order matters: views is sized from mImagePaths, so the list must be stored
     * first.
     */
    init {
        encUtil = Encryption(context)
        mContext = context
        mImagePaths = imagePaths
        views = SparseArray(mImagePaths.size)
        items = HashMap()
        mActivity = activity
        // Ads are requested off the main thread; populateUnifiedNativeAddView later switches back
        // to Main before touching views.
        CoroutineScope(Dispatchers.Default).launch {
            loadAds()
        }
        layout.let {
            mLayout = it
            enteringPosition = it.currentItem
        }

        // Both detectors are only created here; their listeners scale currentImage.
        scaleGestureDetector = ScaleGestureDetector(context, ScaleListenr())
        simpleGestureDetector = GestureDetectorCompat(context, GestureListener())
        displayMetrics = mContext.resources.displayMetrics
        EventBus.getDefault().register(this)
        slideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.viewpager_move_left_anim)
    }

    /**
     * Replaces the list and clears views but leaves items and adCache as they are, and does not
     * notify the pager itself.
     */
    fun setAdapterData(images: ArrayList<PhotoModel>) {
        this.mImagePaths = images
        this.views = SparseArray(images.size)
    }

    lateinit var supporter: Supporter

    /**
     * Pages are their own key objects, since instantiateItem returns the view it added.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return mImagePaths.size
    }

    override fun getItemPosition(@NonNull view: Any): Int {
        // indexOfValue relies on view identity, so only views stored through views.put are found.
        // It gives the index in the map, whose key is the page position.
        val index: Int = views.indexOfValue(view as View)
        if (index != -1) {
            val position = views.keyAt(index)
            // Ad pages always report POSITION_NONE, so the pager destroys and recreates them on
            // each data change, which lets a placeholder be swapped for a real ad once adCache has
            // filled.
            if (mImagePaths[position].mPath == "") return POSITION_NONE
            return position
        }
        return POSITION_NONE
    }

    @NonNull
    override fun instantiateItem(@NonNull container: ViewGroup, position: Int): Any {
        val isAd = mImagePaths[position].mPath == ""
        if (isAd) {
            var v: View = View(container.context)
            // Picks the portrait or landscape variant of both the ad layout and the placeholder
            // layout.
            val portrait = mContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            v = if (adCache.size > 0) {
                v = LayoutInflater.from(container.context)
                    .inflate(if (portrait) R.layout.ad_mob_viewpager else R.layout.ad_mob_viewpager_land, container, false)
                val viewHolder = FullAdViewHolder(v)
                // Shows one of the cached ads at random
                val ad = adCache[Random.nextInt(adCache.size)]
                populateUnifiedNativeAddView(ad, viewHolder.adContainer, viewHolder.adView)
                // mLoaded is set only when a real ad was bound, not for the placeholder.
                mImagePaths[position].mLoaded = true
                val dragger = v.findViewById<View>(R.id.adCont)
                val adMedia = v.findViewById<MediaView>(R.id.ad_media)
                GeneralDragger(dragger, mContext, mLayout, supporter, adMedia)
                v
            } else {
                // No ad has arrived yet, so a placeholder that can still be dragged is shown
                // instead.
                v = LayoutInflater.from(container.context).inflate(if (portrait) R.layout.ad_mob_viewpager_placeholder else R.layout.ad_mob_viewpager_placeholder_land, container, false)
                GeneralDragger(v, mContext, mLayout, supporter, null)
                v
            }
            container.addView(v, 0)
            views.put(position, v)
            // Ad pages use their position as the transition name, while image pages use the file
            // name.
            v.transitionName = position.toString()
            return v
        }

        // An entry with neither flag set gets a bare Object, and nothing is added to the
        // container.
        if (mImagePaths[position].isImage) {
            return instantiateImage(container, position)
        } else if (mImagePaths[position].isVideo) {
            var playerItem: VideoPlayer?
            if (items[position] == null || ((rotated && position == rotatedPosition)|| position == animationPosition || (position == mImagePaths.size - 1 && position == animationPosition - 1))) {
                // The page that is already current is built with showPlayer false.
                playerItem = if (currentPosition != null && currentPosition == position) instantiateVideo(container, position, false) else instantiateVideo(container, position)
                // Rotation state is cleared only after instantiateVideo has used it to seek and
                // resume.
                if (rotated && rotatedPosition == position) {
                    rotated = false
                    rotatedPosition = -1
                    rotatedMs = -1
                }
            } else {
                // Reuse path: the cached player is reinitialised and its existing view group is
                // returned without being added to the container again.
                items[position]?.reinitPlayer()
                return items[position]?.getViewGroup()!!
            }



            return playerItem.getViewGroup()
        }
        return Object()
    }

    /**
     * Requests up to 3 native ads in one load; each loaded ad is appended to adCache, and the
     * listener adds nothing beyond the base behaviour.
     */
    fun loadAds() {
        val context = mActivity
        val adUnitID = context.getString(R.string.iv_ad_unit_id)
        val builder = AdLoader.Builder(context, adUnitID)
            .forUnifiedNativeAd { unifiedNativeAd -> adCache.add(unifiedNativeAd!!) }

        val adListener = object: AdListener() {
            override fun onAdOpened() {
                super.onAdOpened()
            }
        }
        val options = NativeAdOptions.Builder().build()
        val adLoader = builder
            .withAdListener(adListener)
            .withNativeAdOptions(options)
            .build()
        adLoader.loadAds(AdRequest.Builder().build(), 3)
    }

    /**
     * Binds every asset on the main thread. Missing optional assets are set INVISIBLE rather than
     * GONE, so the layout keeps its space, and setNativeAd is called last, after all asset views
     * are filled.
     */
    fun populateUnifiedNativeAddView(nativeAd: UnifiedNativeAd, adContainer: ConstraintLayout, adView: UnifiedNativeAdView) {
        CoroutineScope(Dispatchers.Main).launch {
            (adContainer.findViewById(R.id.ad_headline) as TextView).text = nativeAd.headline
            val adBody = adContainer.findViewById<TextView>(R.id.ad_body)
            adBody.text = nativeAd.body

            (adContainer.findViewById(R.id.ad_call_to_action) as Button).text = nativeAd.callToAction
            var icon = nativeAd.icon
            if (icon == null) {
                (adContainer.findViewById(R.id.ad_icon) as ImageView).visibility = View.INVISIBLE
            } else {
                val adIcon = adContainer.findViewById<ImageView>(R.id.ad_icon)
                adIcon.setImageDrawable(icon.drawable)
                (adContainer.findViewById(R.id.ad_icon) as ImageView).visibility = View.VISIBLE
            }
            if (nativeAd.price == null) {
                (adContainer.findViewById(R.id.ad_price) as TextView).visibility = View.INVISIBLE
            } else {
                (adContainer.findViewById(R.id.ad_price) as TextView).text = nativeAd.price
                (adContainer.findViewById(R.id.ad_price) as TextView).visibility = View.VISIBLE
            }
            if (nativeAd.store == null) {
                (adContainer.findViewById(R.id.ad_store) as TextView).visibility = View.INVISIBLE
            } else {
                (adContainer.findViewById(R.id.ad_store) as TextView).text = nativeAd.store
                (adContainer.findViewById(R.id.ad_store) as TextView).visibility = View.VISIBLE
            }
            if (nativeAd.starRating == null) {
                (adContainer.findViewById(R.id.ad_stars) as RatingBar).visibility = View.INVISIBLE
            } else {
                (adContainer.findViewById(R.id.ad_stars) as RatingBar).rating = nativeAd.starRating!!.toFloat()
                (adContainer.findViewById(R.id.ad_stars) as RatingBar).visibility = View.VISIBLE
            }
            val adAdvertiser = adContainer.findViewById<TextView>(R.id.ad_advertiser)
            if (nativeAd.advertiser == null) {
                adAdvertiser.visibility = View.INVISIBLE
            } else {
                adAdvertiser.text = nativeAd.advertiser
                adAdvertiser.visibility = View.VISIBLE
            }
            adView.setNativeAd(nativeAd)
        }
    }

    /**
     * Hides the current page's player while a shared element transition runs.
     */
    @Subscribe
    fun onEvent(event: SharedElementTransitionStarted) {
        items[currentPosition!!]?.hidePlayer()
    }

    /**
     * Restarts and shows buffering on the current page's player once the transition ends.
     */
    @Subscribe
    fun onEvent(event: SharedElementTransitionEnded) {
        items[currentPosition!!]?.initPlayer(true)
        items[currentPosition!!]?.showBuffering()
    }

    /**
     * Builds the player with the entry's mFirstFrameIV and mAssetIV, which must be non-null, and
     * registers it in both views and items. It then either restores a rotated page or runs the
     * slide-in animation for animationPosition.
     */
    fun instantiateVideo(container: ViewGroup, position: Int, showPlayer: Boolean = true): VideoPlayer {
        val playerItem = VideoPlayer(container, mImagePaths[position].mPath, { mActivity.startPostponedEnterTransition() }, mLayout, supporter, showPlayer, mImagePaths[position].mFirstFrameIV!!, mImagePaths[position].mAssetIV!!)
        playerItem.initVideoPlayer(SuperPhotoViewAttacher(playerItem.getImage(), mContext, mLayout, supporter))
        views.put(position, playerItem.mVideoViewGroup)

        items.put(position, playerItem)
        // Not the slide-in target, so only a pending rotation restore applies here.
        if (position != animationPosition && !(position == mImagePaths.size-1 && position == animationPosition-1)) {
            if (position == rotatedPosition && rotated) {
                val rotatedPlayer = items[rotatedPosition]
                rotatedPlayer?.initPlayer(false)
                if (rotatedMs > 0) {
                    rotatedPlayer?.mPlayer?.seekTo(rotatedMs)
                    rotatedPlayer?.mPlayer?.playWhenReady = true
                }
            }
        }
        else {
            var animPlayer: VideoPlayer?
            animPlayer = if (animationPosition == mImagePaths.size) {
                items[animationPosition-1]
            }
            else {
                items[animationPosition]
            }
            var viewGroup = animPlayer?.mVideoViewGroup
            animPlayer?.hidePlayer()
            // Shifting x by the screen width sets translationX to minus or plus that width, so
            // animating translationX to 0 slides the page back into place over 200 ms.
            if (animationPosition == mImagePaths.size) {
                viewGroup?.let {
                    it.x -= displayMetrics.widthPixels
                }
                viewGroup?.animate()?.translationX(0f)?.setListener(object: Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    // The player starts and animationPosition is cleared only when the slide
                    // finishes.
                    override fun onAnimationEnd(animation: Animator?) {
                        animPlayer?.initPlayer(false)
                        animationPosition = -1
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })?.setDuration(200)
            }
            else {
                viewGroup?.let {
                    it.x += displayMetrics.widthPixels
                }
                viewGroup?.animate()?.translationX(0f)?.setListener(object: Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        animPlayer?.initPlayer(false)
                        animationPosition = -1
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })?.setDuration(200)
            }
        }

        return playerItem
    }

    /**
     * The transition name is the last path segment, so it matches the shared element name used by
     * whatever screen opened the viewer.
     */
    fun instantiateImage(container: ViewGroup, position: Int): ImageView {
            val photoView = ImageView(container.context)
            photoView.transitionName = mImagePaths[position].mPath.split("/").last()
            views.put(position, photoView)


            // views was just given photoView for this position, so both branches point
            // currentImage at the new view, except for an empty mPath on a page that is not last.
            // currentImage is therefore the most recently built image, which the gesture listeners
            // scale.
            if (position < mImagePaths.size - 1) {
                if (getView(position) != null && mImagePaths[position].mPath != "")
                    currentImage = getView(position) as ImageView
            } else currentImage = photoView
            // Resets the pager background to fully opaque.
            mLayout.background.alpha = 255
            photoView.isClickable = true
            val attacher = SuperPhotoViewAttacher(photoView, mContext, mLayout, supporter)
            val viewClickListener = View.OnClickListener {
                EventBus.getDefault().post(ImageClickedEvent())
            }
            attacher.setOnClickListener(viewClickListener)
            loadImage(mImagePaths[position].mPath, mImagePaths[position].mAssetIV!!, photoView, attacher)
            container.addView(photoView, 0)

            // Same slide-in rule as for videos, but over 100 ms, and animationPosition is cleared
            // at once rather than when the animation ends.
            if (position == animationPosition || (position == mImagePaths.size-1 && position == animationPosition-1)) {
                if (animationPosition == mImagePaths.size) {
                    views.get(animationPosition-1)?.let {
                        it.x -= displayMetrics.widthPixels
                    }
                    views.get(animationPosition-1)?.animate()?.translationX(0f)?.setDuration(100)
                } else {
                    views.get(animationPosition )?.let {
                        it.x += displayMetrics.widthPixels
                    }
                    views.get(animationPosition)?.animate()?.translationX(0f)?.setDuration(100)
                }
                animationPosition = -1
            }

        return photoView
    }

    /**
     * Decrypts the file with its iv through encUtil and hands the result to Glide with both memory
     * and disk caching off, so Glide's caches keep no decoded copy. The size is capped at half the
     * screen width on both sides; a 1080 px wide screen gives 540 by 540. With startPostpone
     * false, delegate runs instead of starting the enter transition.
     */
    fun loadImage (path: String, iv: ByteArray, place: ImageView, attacher: SuperPhotoViewAttacher, startPostpone: Boolean = true, delegate: () -> Unit = {}) {
        GlideApp
            .with(mContext)
            .load(encUtil.decryptImage(File(path), iv))
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontTransform()
            .apply(RequestOptions().override(displayMetrics.widthPixels / 2, displayMetrics.widthPixels / 2))
            // submit() calls this listener on the loader's thread, so views are touched through
            // runOnUiThread.
            .listener(object : RequestListener<Drawable> {
                // Returning true marks the failure as handled. The postponed enter transition is
                // still started, so the screen does not wait for an image that will not come.
                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                    if (startPostpone) mActivity.runOnUiThread { mActivity.startPostponedEnterTransition() }
                    return true
                }
                override fun onResourceReady(drawable: Drawable?, model: Any, target: Target<Drawable?>?, dataSource: DataSource, isFirstResource: Boolean
                ): Boolean {
                    mActivity.runOnUiThread {
                        place.setImageDrawable(drawable)
                        attacher.update()
                        if (startPostpone) {
                            mActivity.startPostponedEnterTransition()
                        } else {
                            delegate()
                        }
                    }


                    // Returning true stops Glide from setting the target itself, since the
                    // drawable is applied to place above.
                    return true
                }
            })
            .submit()
    }

    /**
     * Runs over a player map on a worker thread, but each release is posted to the main looper.
     */
    class AsyncDestroyer(context: Context): AsyncTask<HashMap<Int, VideoPlayer>, Any, Any>() {

        var ctx: Context = context
        override fun doInBackground(vararg params: HashMap<Int, VideoPlayer>): Any {
            // Keys are copied first so the map is not iterated directly while players are torn
            // down. Players flagged forReinit are skipped. A player is released on the main
            // thread it was built on; from this worker it throws.
            val itemIds = ArrayList(params[0].keys)
            for (index in itemIds.indices) {
                val player = params[0][itemIds[index]]
                if (player != null && !player.forReinit) {
                    Handler(ctx.mainLooper).post { player.demoloshPlayer() }
                }
            }
            return Any()
        }
    }

    fun destroyPlayers() {
        // Passes the live items map, so players added or removed before the task runs change what
        // it sees.
        AsyncDestroyer(mContext).execute(items)
    }

    fun stopPlayer(position: Int) {
        // Releases the player but leaves it in items, unlike destroyItem.
        items[position]?.destroyPlayer()
    }

    fun hideViedoPlayer() {
        // Acts on mViewGroup and does nothing while it is null.
        val playerView = mViewGroup?.findViewById<PlayerView>(R.id.playerView)
        if (playerView != null) playerView.visibility = View.INVISIBLE
    }

    /**
     * Removes the page and forgets its player; the entry in views is left in place, so
     * getItemPosition can still match the view.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as? View)
        items[position]?.destroyPlayer()
        items.remove(position)
    }

    fun getView(position: Int): View? {
        return views.get(position)
    }

    var start: PointF? = null
    var mViewGroup: ViewGroup? = null

    /**
     * Accumulates across pinch gestures and is clamped to between 1 and 30.
     */
    var scaleFactor = 1f
    fun setImageTouchListener(imageTouchListener: View.OnTouchListener) {
        onImageTouch = imageTouchListener
    }

    inner class ScaleListenr: ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // For example, 2.0 times a detector factor of 20 gives 40, which is clamped to 30.
            scaleFactor *= detector.scaleFactor
            scaleFactor = Math.max(1f, Math.min(scaleFactor, 30f))
            currentImage?.scaleX = scaleFactor
            currentImage?.scaleY = scaleFactor
            return true
        }
    }


    var currentImage: ImageView? = null
    var onImageTouch: View.OnTouchListener? = null
    inner class GestureListener: GestureDetector.SimpleOnGestureListener() {


        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Sets absolute scales of 4 and 0.25, alternating on each double tap, and leaves
            // scaleFactor unchanged, so a later pinch starts from the old pinch value.
            val scale = if (zoomed) 0.25f else 4f
            currentImage?.scaleX = scale
            currentImage?.scaleY = scale
            zoomed = !zoomed
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            EventBus.getDefault().post(ImageClickedEvent())
            // Returning false leaves the tap unconsumed after posting the click event.
            return false
        }
    }

    fun setSup(sup: Supporter) {
        this.supporter = sup

    }
    fun activateDragger() {

    }
    fun deactivateDragger() {

    }

    /**
     * True for the current page and its two neighbours; with currPosition 3 that is 2, 3 and 4.
     */
    fun isInRange (position: Int, currPosition: Int): Boolean {
        return position == currPosition || position == currPosition - 1 || position == currPosition + 1
    }

    /**
     * Any message makes the PlayerView inside mViewGroup visible. The no-argument Handler
     * constructor binds to the creating thread's Looper, so an instance must be created on a
     * thread that has one.
     */
    inner class VideoHandler: Handler() {
        override fun handleMessage(msg: Message) {
            mViewGroup?.findViewById<PlayerView>(R.id.playerView)?.visibility = View.VISIBLE
        }
    }


}
