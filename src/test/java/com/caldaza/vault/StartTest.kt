package com.caldaza.vault

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.content.Context
import com.caldaza.vault.utils.Encryption
import hosts.StandInServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.security.KeyStore

/** Start and route. Also the README's start command (-Dtest=StartTest#start). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Before
    fun setUp() = Host.prepare()

    @Test
    fun start() {
        val entering = Host.launch().get()
        assertTrue(Encryption(entering).detailsGenerated())
        // The AndroidKeyStore must be loaded with null parameters before containsAlias can be
        // queried.
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("strong_auth_key"))

        val login = Host.next(LoginActivity::class.java).get()
        println("Activity in front: ${login.localClassName}")
        val root = login.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing if the decor view reports zero width
        // or height.
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The vault.screenshot system property overrides the output path; otherwise the PNG goes
        // to target/start.png, relative to the working directory.
        val file = File(System.getProperty("vault.screenshot", "target/start.png"))
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    @Test
    fun noNetworkShowsItsDialog() {
        val connectivity = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network info makes the app's connectivity check find no connection
        // at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val entering = Host.launch()
        assertEquals("No internet connection", Host.dialogTitle())
        // The user leaves the app with the dialog open and comes back to it.
        entering.pause().stop().restart().resume()
        // After the lifecycle round trip the latest dialog must still carry the same title.
        assertEquals("No internet connection", Host.dialogTitle())
    }

    @Test
    fun failedDiscoveryShowsUnexpectedError() {
        StandInServers.stop()
        try {
            Host.launch()
            Host.waitFor("the error dialog") { Host.dialogTitle() == "Unexpected error." }
        } finally {
            StandInServers.start()
        }
    }
}
