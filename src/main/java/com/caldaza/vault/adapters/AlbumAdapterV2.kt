/*
 * Backs a staggered grid of encrypted photo thumbnails in a RecyclerView, showing only a growing
 * window of the full list. The adapter starts with up to 30 items, and on scroll an AsyncTask
 * appends the next 10 until every item is shown, then detaches its scroll listener. Each bind
 * sizes the cell from screen width and orientation, decrypts the thumbnail file for Glide, and
 * draws check marks from a Multiselector built in setAdapterData. Deletion groups consecutive
 * selected items into runs, removes them from both lists and notifies per run, then clears the
 * selection UI once item animations finish. The listeners and toolbarManager are lateinit and must
 * be set before views are created or setAdapterData runs.
 */
package com.caldaza.vault.adapters

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.caldaza.vault.R
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.glide.GlideApp
import com.caldaza.vault.utils.Encryption
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.bumptech.glide.util.LruCache
import java.io.File

/**
 * The recyclerView's layoutManager must be a StaggeredGridLayoutManager, or the cast in init
 * throws.
 */
class AlbumAdapterV2(paths: ArrayList<PhotoModel>, context: FragmentActivity, recyclerView: RecyclerView): RecyclerView.Adapter<AlbumAdapterV2.AlbumViewHolder>(){

    /**
     * The items currently exposed to the RecyclerView; getItemCount and every position index refer
     * to this list, which starts as a prefix of mFullPaths.
     */
    var data: ArrayList<PhotoModel> = arrayListOf()
    var thumbnailSize: Int = 0
    lateinit var mContext: FragmentActivity
    lateinit var mFullPaths: ArrayList<PhotoModel>
    /**
     * Prevents starting another AsyncDataProvider while one batch is still pending; reset in
     * onPostExecute.
     */
    var isLoading = false
    var batchSize: Int = 0
    /**
     * Exclusive upper index of the most recent batch, written on the background thread.
     */
    var end: Int = 0
    lateinit var lruCache: LruCache<PhotoModel, Drawable>
    lateinit var encUtil: Encryption
    var imagesClickable: Boolean = false
    var multiselector: Multiselector? = null
    /**
     * Blocks batch loading while deleteSelectedItems is changing the lists.
     */
    var isDeleting: Boolean = false
    lateinit var rv: RecyclerView
    lateinit var sizeProcider: ListPreloader.PreloadSizeProvider<String>
    lateinit var viewManager: StaggeredGridLayoutManager
    var displayMetrics: DisplayMetrics? = null
    var normalLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Captured from the first range change and not reset anywhere in this class.
     */
    var selectionMovingDown: Boolean? = null
    lateinit var listenForDeleteAnimationEnd: Runnable
    lateinit var scrollHandler: RecyclerView.OnScrollListener

    lateinit var clickLsitener: (View) -> Unit
    lateinit var longClickListener: View.OnLongClickListener
    lateinit var toolbarManager: Multiselector.ToolbarManager

    init {
        mContext = context
        batchSize = 10
        encUtil = Encryption(context)
        imagesClickable = true
        rv = recyclerView
        viewManager = recyclerView.layoutManager as StaggeredGridLayoutManager
        mFullPaths = paths
        displayMetrics = context.resources.displayMetrics

        // With 45 paths, data gets the first 30; scrolling then grows it to 40 and then 45.
        if (mFullPaths.size < 30) data.addAll(mFullPaths) else data.addAll(mFullPaths.subList(0, 30))
        lruCache = LruCache(50)
        sizeProcider = FixedPreloadSizeProvider(256, 256)

        // loads the next batch of items while scrolling
        scrollHandler = object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                var arr = IntArray(viewManager.spanCount)
                viewManager.findFirstVisibleItemPositions(arr)
                // findFirstVisibleItemPositions returns -1 or higher, so this holds for every
                // scroll event, and any scroll while idle starts a batch.
                if (arr[0] >= -1 ){
                    if (!isLoading && !isDeleting){
                        isLoading = true
                        // doInBackground reads the list from its first argument, so mFullPaths is
                        // passed here.
                        AsyncDataProvider().execute(mFullPaths)
                    }
                }
            }
        }

        recyclerView.addOnScrollListener(scrollHandler)
        calcThumnSize()

        // Posted after a deletion. isRunning calls the listener at once if nothing is animating,
        // or else when the current animations end. With a null itemAnimator nothing runs.
        listenForDeleteAnimationEnd = object: Runnable{
            override fun run() {
                rv.itemAnimator?.isRunning(
                    object : RecyclerView.ItemAnimator.ItemAnimatorFinishedListener{
                        override fun onAnimationsFinished() {
                            multiselector?.clearSelectionUi()
                            // Removing the animator also turns off item animations for later
                            // changes on this RecyclerView.
                            recyclerView.itemAnimator = null
                        }
                    }
                )
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder{
        val view: View = LayoutInflater.from(parent.context)
            .inflate (R.layout.photo_image_view, parent, false)

        // longClickListener must already be set through setOnLongClickListener, or reading the
        // lateinit throws.
        view.setOnLongClickListener(longClickListener)
        view.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Taps are dropped while imagesClickable is false.
                if (imagesClickable && view != null) clickLsitener(view)
            }
        })
        return AlbumViewHolder(view)
    }

    fun calcThumnSize(){
        thumbnailSize = if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            // On a 1080 px wide portrait screen this gives 270; on a 2340 px wide landscape screen
            // it gives 334.
            displayMetrics?.widthPixels!!/4 else displayMetrics?.widthPixels!!/7
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {

        holder.imageView.layoutParams.height = thumbnailSize
        holder.imageView.layoutParams.width = thumbnailSize

        // multiselector is created only by setAdapterData, which must run before any bind.
        if (multiselector!!.isSelected(position)) {
            holder.checked.visibility = ImageView.VISIBLE
            holder.unchecked .visibility = ImageView.INVISIBLE
        } else {
            if ( multiselector!!.inSelectMode) {
                holder.unchecked.visibility = ImageView.VISIBLE
                holder.checked.visibility  = ImageView.INVISIBLE
            } else {
                holder.checked.visibility = ImageView.INVISIBLE
                holder.unchecked.visibility = ImageView.INVISIBLE
            }
        }

        // Stores the first bound image view's params object once and never replaces it.
        if (normalLayoutParams == null) normalLayoutParams = holder.imageView.layoutParams

        // An empty path marks a filler entry. It gets a zero-size layout so it takes no grid
        // space, and setAdapterData marks it not selectable.
        if (data[position].mPath == "") {

            GlideApp.with(mContext)
                .load(R.drawable.album_thumbnail_3)
                .into(holder.imageView)
            val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(0,0)
            holder.itemView.layoutParams = params

        } else {
            val params: ViewGroup.LayoutParams = StaggeredGridLayoutManager.LayoutParams(thumbnailSize, thumbnailSize)
                .apply {
                    bottomMargin = 5
                    topMargin = 5
                    leftMargin = 5
                    rightMargin = 5
                }
            holder.itemView.layoutParams = params
            GlideApp.with(mContext)
                    .load(encUtil.decryptImage(File(data[position].mPath + ".thumb"), data[position].mThumbIV!!))
                    .thumbnail(0.05f)
                    .override(thumbnailSize, thumbnailSize)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions().placeholder(R.drawable.image_placeholder))
                    .into(holder.imageView)
            holder.videoDuration.text = data[position].mVideoDuration
            // A zero deletion time means no expiry label is written for this item.
            if (data[position].mDeletionTime != 0L) holder.expieryDays.text = data[position].calcExpieryDays().toString() + " Days"
        }
    }

    inner class AsyncDataProvider: AsyncTask<ArrayList<PhotoModel>, Unit, ArrayList<PhotoModel>>(){
        override fun doInBackground(vararg p0: ArrayList<PhotoModel>?): ArrayList<PhotoModel> {
             // With 30 shown of 45, end becomes 40 and items 30 to 39 are returned; the next run
             // gives end 45.
             if (data.size < mFullPaths.size){
                end = if (data.size + batchSize < mFullPaths.size) data.size + batchSize else mFullPaths.size
                return arrayListOf<PhotoModel>().apply { addAll(p0[0]!!.subList(data.size, end)) }
            } else return arrayListOf()
        }

        override fun onPostExecute(result: ArrayList<PhotoModel>?) {
            data.addAll(result!!)
            // The new items start at the old size, which is the size after adding minus the batch
            // length.
            notifyItemRangeInserted(data.size - result.size, result.size)
            isLoading = false
            // Once the whole list is shown, no further scrolls start a batch.
            if (data.size == mFullPaths.size) rv.removeOnScrollListener(scrollHandler)
        }
    }

    fun setAdapterData(data: ArrayList<PhotoModel>){
        // Replaces the list wholesale and builds one selection state per element, so selection
        // indices line up with data positions.
        this@AlbumAdapterV2.data = data
        multiselector = Multiselector(
                data.map { element -> Multiselector.SelectionState(
                                isSelected = false,
                                wasInLastSelection = false,
                                lastSelection = false,
                                uiSelectable = if (element.mPath == "")  false else true
                            )
                }.toCollection(ArrayList()),
                viewManager
        ).apply { toolbarManager = this@AlbumAdapterV2.toolbarManager }
    }

    // this triggers the slide up animation due to an image being deleted
    fun removeItem(position: Int){
        // Removing at the same index in both lists relies on data being a prefix of mFullPaths.
        data.removeAt(position)
        mFullPaths.removeAt(position)

        //call to view layer to animate the deletion of the image
        notifyItemRemoved(position)

    }
    // this method calculates how many images are consecutively selected
    // calculates the data changes that need to take place
    // if 4 consecutive images are selected out of 10, there is one media call, if there are seperate
    // selections then you have a media call for each consecutive block of images
    //calls the correct animation selected
    fun deleteSelectedItems(){
        isDeleting = true
        val runs = ArrayList<ArrayList<PhotoModel>>()
        var run: ArrayList<PhotoModel> = arrayListOf()
        var started = false

        // Builds runs of consecutive selected items; with positions 2, 3, 4 and 7 selected, this
        // gives runs covering 2 to 4 and 7.
        for ((i,item) in data.withIndex()){

            if (multiselector!!.getElementState(i) && started == false) {
                run.add(item)
                started = true
            }  else if (multiselector!!.getElementState(i) && started) {
                run.add(item)
            } else if (!multiselector!!.getElementState(i) && started){
                runs.add(run)
                run = arrayListOf()
                started = false
            }
        }

        // A run that reaches the last item is never closed inside the loop, so it is added here.
        if (run.size != 0) runs.add(run)

        for (element in runs){
            // Positions are looked up after the earlier runs were removed, so they match the
            // shifted list; after removing 2 to 4, the item once at 7 is found at 4.
            val start = data.indexOf(element[0])
            val end = data.indexOf(element[element.size-1])
            data.removeAll(element)
            mFullPaths.removeAll(element)

            if (start != end) {
                when (start) {
                    // A run starting at position 0 refreshes the whole list instead of notifying a
                    // range.
                    0 -> notifyDataSetChanged()
                    else -> {
                        notifyItemRangeRemoved(start,end+1-start)
                    }
                }
            } else {
                    when (start){
                        0 -> notifyDataSetChanged()
                        else -> notifyItemRemoved(start)
                    }
            }
        }

        isDeleting = false
        multiselector?.clearSelection()
        // Posting on the next animation frame lets the removal animations start before the
        // runnable checks whether they are running.
        ViewCompat.postOnAnimation(rv, listenForDeleteAnimationEnd)
    }

    class AlbumViewHolder(viewHolder: View): RecyclerView.ViewHolder(viewHolder) {
        var parentView: ConstraintLayout = viewHolder.findViewById(R.id.parentView)
        var imageView: ImageView = viewHolder.findViewById(R.id.iv)
        var checked: ImageView = viewHolder.findViewById(R.id.imageChecked)
        var unchecked: ImageView = viewHolder.findViewById(R.id.imageUnchecked)
        var videoDuration: TextView = viewHolder.findViewById(R.id.videoDuration)
        var expieryDays: TextView = viewHolder.findViewById(R.id.expieryDays)

        fun makeInvisible(){
            parentView.visibility = View.GONE
        }

        fun makeVisible(){
            parentView.visibility = View.VISIBLE
        }
    }

    fun setOnLongClickListener(longClickListener: View.OnLongClickListener){
        this@AlbumAdapterV2.longClickListener = longClickListener
    }

    fun setClickListener(clickListener: (View) -> Unit){
        this@AlbumAdapterV2.clickLsitener = clickListener
    }

    fun selectRangeChange(start: Int, end: Int, isSelected: Boolean?, movingDown: Boolean?){
        // Ranges outside the current data are ignored without any change.
        if (start >= 0 && end < data.size){
            if (selectionMovingDown == null) selectionMovingDown = movingDown
            if (isSelected == null){
                // A null isSelected flips the range except its anchor end: moving down with start
                // 3 and end 6 flips 4 to 6, moving up flips 3 to 5.
                if (selectionMovingDown!!) multiselector?.flipSelection(start+1,end)
                else multiselector?.flipSelection(start,end-1)
            } else {
                when (isSelected){
                    true -> multiselector?.selectData(start,end)
                    false -> multiselector?.unselectData(start,end)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they change whenever items shift.
        return position.toLong()
    }

    fun loadImageIntoPosition(position: Int?) {

        position?.let {
            // The position must be laid out right now; findViewHolderForLayoutPosition gives null
            // otherwise, and the cast then throws.
            val holder = rv.findViewHolderForLayoutPosition(position) as AlbumViewHolder

             GlideApp.with(mContext)
                    .load(data[position].mPath)
                    .thumbnail(0.05f)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions().placeholder(R.drawable.image_placeholder).dontTransform())
                    .into(holder.imageView)
        }
    }

    fun removeImageFromPosition (position: Int){
        val holder = rv.findViewHolderForLayoutPosition(position) as AlbumViewHolder
        holder.imageView.setImageBitmap(null)
    }

    fun getSelectedItemsFilePaths(): ArrayList<String>{
        val list = arrayListOf<String>()
        getSelectedPhotoModels().forEach {
            // For a path "a.jpg.thumb" this gives "a.jpg.full" when compressed and "a.jpg"
            // otherwise.
            if (it.mIsCompressed) list.add(it.mPath.replace(".thumb", ".full")) else list.add(it.mPath.replace(".thumb", ""))
        }
        return list
    }

    fun getSelectedPhotoModels(): ArrayList<PhotoModel>{
        val list = arrayListOf<PhotoModel>()
        for ((i,element) in data.withIndex()){
            // Selection state is looked up by data index, matching the order built in
            // setAdapterData.
            if (multiselector?.getElementState(i) == true) list.add(element)
        }
        return list
    }
}
