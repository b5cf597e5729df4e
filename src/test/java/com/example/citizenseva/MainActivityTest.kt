package com.example.citizenseva

import android.webkit.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.allViews
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import okhttp3.mockwebserver.MockWebServer
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val portal = MockWebServer().apply { dispatcher = Portal(mapOf("asha@example.com" to "s3cret")) }

    /** The host's part: Firebase's provider started as Android would, and the portal's address. */
    @get:Rule(order = 1)
    val host = object : ExternalResource() {
        override fun before() {
            System.setProperty("portal.url", portal.url("").toString().dropLast(1))
            FirebaseApp.clearInstancesForTest()
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()
    private val prefs get() = rule.activity.getSharedPreferences("CitizenSevaPrefs", 0)

    private fun node(text: String) = rule.onNodeWithText(text).assertExists()

    private fun pastSplash() {
        node("CitizenSeva")
        rule.mainClock.advanceTimeBy(3000)
    }

    /** The test thread is the main thread here, so waiting runs its looper. */
    private fun login(password: String, done: () -> Boolean) {
        node("Password").performTextReplacement(password)
        node("Login Securely").performClick()
        rule.waitUntil(5000) { ShadowLooper.idleMainLooper(); done() }
    }

    private fun webViewUrl(): String {
        rule.waitForIdle()
        return shadowOf(rule.activity.window.decorView.allViews.filterIsInstance<WebView>().single()).lastLoadedUrl
    }

    @Test
    fun startShowsSplashThenLoginAndSubscribesToTopics() {
        pastSplash()
        node("Login Securely")
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(rule.activity).lastRequestedPermission.requestedPermissions[0])
        val topics = rule.activity.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")
        assertEquals("S!all,S!user_notifications,S!admin_notifications,", topics)
    }

    @Test
    fun loginNeedsBothFieldsAndTheRightPassword() {
        pastSplash()
        node("Email Address").performTextInput("asha@example.com")
        login(" ") { ShadowToast.getTextOfLatestToast() == "Please enter your email and password" }
        login("wrong") { ShadowToast.getTextOfLatestToast() == "Wrong email or password" }
        assertEquals(1, portal.requestCount)
        login("s3cret") { prefs.getBoolean("isLoggedIn", false) }
        node("Logout")
        assertEquals("asha@example.com", prefs.getString("userEmail", null))
        assertTrue(CookieManager.getInstance().getCookie(portalUrl()).startsWith("PHPSESSID="))
    }

    @Test
    fun createNewAccountOpensRegisterPageAndBackReturns() {
        pastSplash()
        node("Create New Account").performClick()
        assertEquals(portalUrl() + "/auth/register.php", webViewUrl())
        rule.activity.onBackPressedDispatcher.onBackPressed()
        node("Login Securely")
    }

    @Test
    fun loggedInStartOpensPortalAndLogoutKeepsEmail() {
        prefs.edit().putBoolean("isLoggedIn", true).putString("userEmail", "asha@example.com").commit()
        rule.activityRule.scenario.recreate()
        pastSplash()
        assertEquals(portalUrl() + "/", webViewUrl())
        node("Logout").performClick()
        node("Login Securely")
        assertFalse(prefs.getBoolean("isLoggedIn", true))
        assertEquals("asha@example.com", prefs.getString("userEmail", null))
    }
}
