/*
 * Sets up the single activity: it asks for notification permission, subscribes to three messaging
 * topics, and then shows one of four screens chosen by a string state. The login flag in private
 * shared preferences decides where the splash screen leads. A successful login stores the flag and
 * email, copies the returned cookies into the WebView cookie store, and opens the main screen.
 * Logout clears the flag and all cookies but keeps the email.
 */
package com.example.citizenseva

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.example.citizenseva.ui.theme.CitizenSevaTheme
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {

    /**
     * Redirects are not followed, so a redirect response and its headers reach LoginScreen
     * unchanged.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).build()

    /**
     * Registered in a field initializer because registration must happen before the activity is
     * started; the grant result is not used.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Called before setContent, so the permission prompt appears over whichever screen shows
        // first.
        askNotificationPermission()

        // The returned Tasks are not awaited, so the UI is built without waiting for the
        // subscriptions.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        FirebaseMessaging.getInstance().subscribeToTopic("user_notifications")
        FirebaseMessaging.getInstance().subscribeToTopic("admin_notifications")

        // The same file backs the splash routing, the login flag write and the logout.
        val sharedPreferences = getSharedPreferences("CitizenSevaPrefs", MODE_PRIVATE)

        // The state uses remember rather than rememberSaveable, so a recreated activity, for
        // example after rotation, starts again at "splash" and reads the login flag again.
        setContent {
            CitizenSevaTheme {
                // Always start on the splash screen
                var currentView by remember { mutableStateOf("splash") }
                var isLoggedIn by remember { mutableStateOf(sharedPreferences.getBoolean("isLoggedIn", false)) }

                when (currentView) {
                    // --- SPLASH SCREEN ---
                    "splash" -> {
                        // For example, if the stored flag is true, the timeout moves to "main"; if
                        // it is false or missing, it moves to "login".
                        SplashScreen(onTimeout = {
                            currentView = if (isLoggedIn) "main" else "login"
                        })
                    }

                    // --- MAIN SCREEN ---
                    "main" -> {
                        // userEmail stays.
                        MainScreen(onLogout = {
                            sharedPreferences.edit().putBoolean("isLoggedIn", false).apply()
                            android.webkit.CookieManager.getInstance().removeAllCookies(null)
                            isLoggedIn = false
                            currentView = "login"
                        })
                    }

                    // --- LOGIN SCREEN ---
                    "login" -> {
                        // apply() writes the flag and email together in the background; flush()
                        // then saves the cookies so the main screen's WebView can send them.
                        LoginScreen(
                            okHttpClient = client,
                            onLoginSuccess = { cookies, email ->
                                val editor = sharedPreferences.edit()
                                editor.putBoolean("isLoggedIn", true)
                                editor.putString("userEmail", email)
                                editor.apply()

                                val cookieManager = android.webkit.CookieManager.getInstance()
                                cookieManager.setAcceptCookie(true)
                                for (rawCookie in cookies) {
                                    // Each entry is stored as a cookie string for the address
                                    // portalUrl() returns.
                                    cookieManager.setCookie(portalUrl(), rawCookie)
                                }
                                cookieManager.flush()

                                isLoggedIn = true
                                currentView = "main"
                            },
                            onNavigateToSignUp = { currentView = "register_view" }
                        )
                    }

                    // --- REGISTRATION SCREEN (WebView) ---
                    "register_view" -> {
                        // Scaffold's innerPadding keeps the WebView clear of the system bars,
                        // which matters because edge-to-edge is enabled. Both callbacks do
                        // nothing, so a login inside this page does not change currentView.
                        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                            WebViewScreen(
                                url = portalUrl() + "/auth/register.php",
                                modifier = Modifier.padding(innerPadding),
                                onLoginSuccess = { },
                                onPageScrolled = { }
                            )
                        }
                        // While this branch is shown, the system back action returns to login
                        // instead of closing the activity.
                        BackHandler { currentView = "login" }
                    }
                }
            }
        }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request runs only when the permission is not yet granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
