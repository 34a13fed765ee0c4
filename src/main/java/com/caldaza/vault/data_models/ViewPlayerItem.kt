/*
 * Pairs a nullable ImageView with a nullable VideoPlayer, both reassignable.
 */
package com.caldaza.vault.data_models

import android.widget.ImageView
import com.caldaza.vault.utils.VideoPlayer

class ViewPlayerItem(var mImageView: ImageView?, var mVideoPlayer: VideoPlayer?)
