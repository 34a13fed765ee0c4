package com.caldaza.vault.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The viewer's ViewPager. Swiping between pages can be switched off two ways that do not undo
 * each other: setPagingEnabled (the screen is pinned) and setPaging (the page is zoomed in).
 * Pages change by swipe only while both allow it.
 */
class CustomViewPager : ViewPager {

    private var pagingAllowed = true
    private var pagingAtScale = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setPagingEnabled(enabled: Boolean) {
        pagingAllowed = enabled
    }

    fun setPaging(enabled: Boolean) {
        pagingAtScale = enabled
    }

    // While paging is off the pager neither takes nor intercepts touches, so they stay with the page.
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return pagingAllowed && pagingAtScale && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return pagingAllowed && pagingAtScale && super.onInterceptTouchEvent(ev)
    }
}
