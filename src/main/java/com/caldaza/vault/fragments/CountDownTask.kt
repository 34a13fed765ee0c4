package com.caldaza.vault.fragments

import android.os.Handler
import android.text.InputType
import android.view.View
import java.util.Timer
import java.util.TimerTask

/**
 * This keeps the user locked out for the time it dictates
 * **/
class CountDownTask(val fragment: PasswordFragment) : TimerTask() {

     override fun run() {
        // Runs once per timer tick. When the count hits zero it stops the timer and restores the
        // locked-out UI.
        if (fragment.timeRemaining == 0) {
            // Cancel stops later runs, and purge drops the cancelled task from the timer's queue.
            fragment.timer.cancel()
            fragment.timer.purge()

            fragment.activity?.runOnUiThread {

                //Restore the password field after a slight delay
                Handler().postDelayed({
                    if (fragment.bioReqMet()) fragment.bioAuthButton?.visibility = View.VISIBLE

                    fragment.password?.editText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                    fragment.setInformativeText()

                }, 20)
            }

            fragment.timerRunning = false
            fragment.timer = Timer() //a cancelled timer can't be scheduled again, so it needs to be reinstantiated
        } else if (fragment.timeRemaining > 0) {
            fragment.timerRunning = true

            fragment.activity?.runOnUiThread {
                // Switches to a minutes:seconds display once 60 or more seconds remain.
                if ((fragment.timeRemaining/60)>0){
                    //convert number of seconds left to minutes and seconds
                    val minutes = (fragment.timeRemaining/60)
                    // For example, 125 seconds gives minutes 2 and seconds 5, shown as "02 : 05".
                    val seconds = (fragment.timeRemaining%60)

                    fragment.informativeText?.text = "Too many incorrect passcode entries.\n Try again after ${if (minutes<10) "0${minutes}" else minutes} : ${if (seconds<10) "0${seconds}" else seconds}."

                } else {

                    fragment.informativeText?.text = "Too many incorrect passcode entries.\n Try again after ${fragment.timeRemaining} seconds."
                }
            }

            // Each tick removes one second, so the lockout takes timeRemaining ticks to reach
            // zero.
            fragment.timeRemaining--
        }
    }
}
