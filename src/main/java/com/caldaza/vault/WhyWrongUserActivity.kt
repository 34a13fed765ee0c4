package com.caldaza.vault

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.caldaza.vault.utils.ThemeUtils

/**
 * Explanatory activity showing the reason why
 * a user is not authorized to log in.
 */
class WhyWrongUserActivity : AppCompatActivity() {

    var themeUtils = ThemeUtils()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so the layout inflates with it.
        themeUtils.setTheme(this)
        setContentView(R.layout.activity_why_wrong_user)

        val webLink = findViewById<TextView>(R.id.wwrExplanation)
        // Makes the links in the explanation text clickable.
        webLink.movementMethod = LinkMovementMethod.getInstance()
    }
}
