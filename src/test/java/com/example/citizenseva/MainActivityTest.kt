package com.example.citizenseva

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val portal = MockWebServer().apply { dispatcher = Portal(mapOf("asha@example.com" to "s3cret")) }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CitizenSevaPrefs", 0)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    /** Starts Firebase's provider as Android would, then the app, with the portal on this machine. */
    private fun start(loggedIn: Boolean) {
        System.setProperty("portal.url", portal.url("").toString().dropLast(1))
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        prefs.edit().putBoolean("isLoggedIn", loggedIn).putString("userEmail", "kept@example.com").commit()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        node("CitizenSeva")
        rule.mainClock.advanceTimeBy(3000)
    }

    @After
    fun stop() {
        scenario.close()
        portal.shutdown()
    }

    private fun node(text: String) = rule.onNodeWithText(text).assertExists()

    /** The test thread is the main thread here, so waiting runs its looper. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5000) { ShadowLooper.idleMainLooper(); condition() }

    private fun loggedIn() = prefs.getBoolean("isLoggedIn", false)

    private fun webViewUrl(): String {
        rule.waitForIdle()
        return shadowOf(activity.window.decorView.allViews.filterIsInstance<WebView>().single()).lastLoadedUrl
    }

    @Test
    fun startShowsSplashThenLoginAndSubscribesToTopics() {
        start(loggedIn = false)
        node("Login Securely")
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val queue = activity.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")!!
        for (topic in listOf("all", "user_notifications", "admin_notifications")) assertTrue(queue, "S!$topic" in queue)
    }

    @Test
    fun loginNeedsBothFieldsAndTheRightPasswordThenOpensMainScreen() {
        start(loggedIn = false)
        node("Email Address").performTextInput("asha@example.com")
        node("Login Securely").performClick()
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast())
        assertEquals(0, portal.requestCount)
        node("Password").performTextInput("wrong")
        node("Login Securely").performClick()
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast())
        assertEquals(false, loggedIn())
        node("Password").performTextReplacement("s3cret")
        node("Login Securely").performClick()
        waitFor(::loggedIn)
        node("Logout")
        assertEquals("asha@example.com", prefs.getString("userEmail", null))
        assertTrue(CookieManager.getInstance().getCookie(portalUrl()).startsWith("PHPSESSID="))
    }

    @Test
    fun createNewAccountOpensRegisterPageAndBackReturns() {
        start(loggedIn = false)
        node("Create New Account").performClick()
        assertEquals(portalUrl() + "/auth/register.php", webViewUrl())
        activity.onBackPressedDispatcher.onBackPressed()
        node("Login Securely")
    }

    @Test
    fun loggedInStartOpensPortalAndLogoutKeepsEmail() {
        start(loggedIn = true)
        assertEquals(portalUrl() + "/", webViewUrl())
        node("Logout").performClick()
        node("Login Securely")
        assertEquals(false, loggedIn())
        assertEquals("kept@example.com", prefs.getString("userEmail", null))
    }
}
