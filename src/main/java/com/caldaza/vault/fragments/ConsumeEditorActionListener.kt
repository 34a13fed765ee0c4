package com.caldaza.vault.fragments

import android.view.KeyEvent
import android.widget.TextView

/**
 * Consumes every editor action so the IME action does nothing.
 * **/
object ConsumeEditorActionListener : TextView.OnEditorActionListener {

  /**
   * Returning true marks every action handled, so the IME's default behaviour never runs.
   */
  override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?) = true

}
