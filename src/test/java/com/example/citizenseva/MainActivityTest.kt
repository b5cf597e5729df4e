package com.example.citizenseva

import android.Manifest
import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val server = MockWebServer().apply { dispatcher = Portal(mapOf("asha@example.com" to "s3cret")) }
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("CitizenSevaPrefs", 0)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    /** The host's part: the portal on this machine, and Firebase started as Android would. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            System.setProperty("portal.url", server.url("").toString().dropLast(1))
            FirebaseApp.clearInstancesForTest()
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        }

        override fun after() {
            scenario.close()
            server.shutdown()
        }
    }

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private fun start(loggedIn: Boolean) {
        prefs.edit().putBoolean("isLoggedIn", loggedIn).putString("userEmail", "asha@example.com").commit()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        shows("CitizenSeva")
        rule.mainClock.advanceTimeBy(3000)
    }

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    private fun login(email: String, password: String) {
        rule.onNodeWithText("Email Address").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Login Securely").performClick()
    }

    /** The test thread is the main thread here, so waiting runs its looper. */
    private fun waitFor(condition: () -> Boolean) =
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun loggedIn() = prefs.getBoolean("isLoggedIn", false)

    private fun webViewUrl() = shadowOf(activity.window.decorView.allViews.filterIsInstance<WebView>().single()).lastLoadedUrl

    @Test
    fun startShowsSplashThenLoginAndSubscribesToTopics() {
        start(loggedIn = false)
        shows("Login Securely")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val queue = activity.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")!!
        for (topic in listOf("all", "user_notifications", "admin_notifications")) assertTrue(queue, "S!$topic" in queue)
    }

    @Test
    fun rightLoginOpensMainScreenWithTheSession() {
        start(loggedIn = false)
        login("asha@example.com", "s3cret")
        waitFor(::loggedIn)
        shows("Logout")
        assertEquals("asha@example.com", prefs.getString("userEmail", null))
        assertTrue(CookieManager.getInstance().getCookie(portalUrl()).startsWith("PHPSESSID="))
    }

    @Test
    fun emptyFieldOrWrongPasswordStaysOnTheForm() {
        start(loggedIn = false)
        login("asha@example.com", " ")
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
        login("", "wrong")
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast())
        shows("Login Securely")
        assertEquals(false, loggedIn())
    }

    @Test
    fun createNewAccountOpensRegisterPageAndBackReturns() {
        start(loggedIn = false)
        rule.onNodeWithText("Create New Account").performClick()
        rule.waitForIdle()
        assertEquals(portalUrl() + "/auth/register.php", webViewUrl())
        activity.onBackPressedDispatcher.onBackPressed()
        shows("Login Securely")
    }

    @Test
    fun loggedInStartOpensPortalAndLogoutKeepsEmail() {
        start(loggedIn = true)
        rule.waitForIdle()
        assertEquals(portalUrl() + "/", webViewUrl())
        rule.onNodeWithText("Logout").performClick()
        shows("Login Securely")
        assertEquals(false, loggedIn())
        assertEquals("asha@example.com", prefs.getString("userEmail", null))
    }
}
