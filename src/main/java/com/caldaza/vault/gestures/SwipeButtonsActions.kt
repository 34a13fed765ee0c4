package com.caldaza.vault.gestures

/**
 * Taps on the buttons that SwipeToDeleteHelper shows behind a row swiped left. position is the
 * row's adapter position.
 */
interface SwipeButtonsActions {
    // the left button: edit
    fun onLeftClicked(position: Int)

    // the right button: delete
    fun onRightClicked(position: Int)
}
