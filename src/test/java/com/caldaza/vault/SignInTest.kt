package com.caldaza.vault

import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.SharedPreferencesUtil
import hosts.StandInServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign in from the login screen. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun setUp() = Host.prepare()

    @Test
    fun signInOpensTheGalleryToCreateThePassword() {
        val gallery = Host.startAndSignIn().get()
        // The gallery is expected under the extra key passCodeUseCase with the CREATE_PIN case,
        // not as a plain gallery launch.
        assertEquals(PinLockCase.CREATE_PIN, gallery.intent.getSerializableExtra("passCodeUseCase"))

        val prefs = SharedPreferencesUtil(gallery)
        val uid = prefs.readString(gallery.getString(R.string.caldaza_user_id), "")
        assertEquals("100001", uid)
        assertEquals("Ada", prefs.readString(gallery.getString(R.string.caldaza_user_name), ""))
        assertEquals("Ada Lovelace", prefs.readString(gallery.getString(R.string.caldaza_full_name), ""))
        assertEquals("ada.lovelace@example.org", prefs.readString(gallery.getString(R.string.caldaza_user_email), ""))
        // the access token is kept encrypted
        val stored = prefs.readString(gallery.getString(R.string.access_token), "")
        val auth = AuthManager(gallery, false)
        val token = auth.authStateManager.authState!!.accessToken
        // The stored preference must differ from the raw token while getAccessToken returns it
        // unchanged, so reading goes through a decoding step.
        assertNotEquals(token, stored)
        assertEquals(token, auth.getAccessToken())
        // the VaultApi stand-in keeps the user it was asked to create
        assertNotNull(StandInServers.vaultApiUser(uid!!))
        assertEquals(uid, JSONObject(StandInServers.vaultApiUser(uid)!!).getString("id"))
    }

    @Test
    fun aRefusedCodeShowsUnexpectedError() {
        Host.launch()
        val login = Host.next(LoginActivity::class.java).get()
        // the browser hands back a code the sign-in service never issued: the token exchange is refused
        Host.signIn(login) { it.replace(Regex("([?&])code=[^&]+"), "$1code=wrong") }
        // Polled rather than asserted directly, because the refused exchange shows its dialog only
        // after further work on the looper.
        Host.waitFor("the error dialog") { Host.dialogTitle() == "Unexpected error" }
    }
}
