/*
 * Drives MainActivity under Robolectric against a MockWebServer whose dispatcher accepts one
 * account, checking screens, stored preferences, cookies and the WebView's URL. The constructor
 * aims portalUrl at the server and resets Firebase before the activity rule launches the activity.
 */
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
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val portal = MockWebServer().apply { dispatcher = Portal(mapOf("asha@example.com" to "s3cret")) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        System.setProperty("portal.url", portal.url("").toString().dropLast(1))
        // Clearing Firebase and running its init provider again gives each test a fresh
        // FirebaseApp.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    // Where the activity keeps isLoggedIn and userEmail; mode 0 is private.
    private val prefs get() = rule.activity.getSharedPreferences("CitizenSevaPrefs", 0)

    private fun node(text: String) = rule.onNodeWithText(text).assertExists()

    // The splash waits 2000 ms, so 3000 ms on the test clock passes it.
    private fun pastSplash() {
        node("CitizenSeva")
        rule.mainClock.advanceTimeBy(3000)
    }

    // single() fails unless exactly one WebView is attached; the URL is Robolectric's record of
    // the last load.
    private fun webViewUrl(): String {
        rule.waitForIdle()
        return shadowOf(rule.activity.window.decorView.allViews.filterIsInstance<WebView>().single()).lastLoadedUrl
    }

    @Test
    fun startShowsSplashThenLoginAndSubscribesToTopics() {
        pastSplash()
        node("Login Securely")
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(rule.activity).lastRequestedPermission.requestedPermissions[0])
        val firebase = rule.activity.getSharedPreferences("com.google.android.gms.appid", 0)
        // The activity's three topic subscriptions are expected in this order in Firebase's
        // pending-operation queue.
        assertEquals("S!all,S!user_notifications,S!admin_notifications,", firebase.getString("topic_operation_queue", ""))
    }

    @Test
    fun rightLoginOpensMainScreenWithTheSession() {
        pastSplash()
        node("Email Address").performTextInput("asha@example.com")
        node("Login Securely").performClick()
        // Only the email is filled, so the click must show the validation message and not call the
        // portal.
        node("Please enter your email and password")
        node("Password").performTextInput("s3cret")
        node("Login Securely").performClick()
        // The test thread is the main one: run its looper.
        rule.waitUntil(5000) { ShadowLooper.idleMainLooper(); prefs.getBoolean("isLoggedIn", false) }
        node("Logout")
        assertEquals("asha@example.com", prefs.getString("userEmail", null))
        // The portal's Set-Cookie must reach CookieManager so the WebView shares the session.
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
        CookieManager.getInstance().setCookie(portalUrl(), "PHPSESSID=1")
        rule.activityRule.scenario.recreate()
        pastSplash()
        assertEquals(portalUrl() + "/", webViewUrl())
        node("Logout").performClick()
        node("Login Securely")
        assertFalse(prefs.getBoolean("isLoggedIn", true))
        assertEquals("asha@example.com", prefs.getString("userEmail", null))
        assertNull(CookieManager.getInstance().getCookie(portalUrl()))
    }
}
