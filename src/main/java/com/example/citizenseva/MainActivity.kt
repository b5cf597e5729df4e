package com.example.citizenseva

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.citizenseva.ui.theme.CitizenSevaTheme
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : ComponentActivity() {

    /**
     * Redirects are not followed, so a 3xx reply reaches the caller as is, with its own headers.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).build()

    /**
     * Registered at construction because launchers must exist before the activity starts; the
     * result is ignored.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Topic subscriptions below do not wait for the permission answer.
        askNotificationPermission()

        // Runs on every onCreate, whether or not the user is logged in.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        FirebaseMessaging.getInstance().subscribeToTopic("user_notifications")
        FirebaseMessaging.getInstance().subscribeToTopic("admin_notifications")

        val sharedPreferences = getSharedPreferences("CitizenSevaPrefs", MODE_PRIVATE)

        setContent {
            CitizenSevaTheme {
                // Always start on the splash screen
                var currentView by remember { mutableStateOf("splash") }
                // Read from preferences once; afterwards the callbacks keep this state and the
                // stored flag in step.
                var isLoggedIn by remember { mutableStateOf(sharedPreferences.getBoolean("isLoggedIn", false)) }

                when (currentView) {
                    // --- SPLASH SCREEN ---
                    "splash" -> {
                        SplashScreen(onTimeout = {
                            currentView = if (isLoggedIn) "main" else "login"
                        })
                    }

                    // --- MAIN SCREEN ---
                    "main" -> {
                        // Only the flag is cleared; userEmail and WebView cookies stay.
                        MainScreen(onLogout = {
                            sharedPreferences.edit().putBoolean("isLoggedIn", false).apply()
                            isLoggedIn = false
                            currentView = "login"
                        })
                    }

                    // --- LOGIN SCREEN ---
                    "login" -> {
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
                                    // Cookies are attached to the portal origin so later WebView
                                    // requests carry the session.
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
                        // Its login callback does nothing, so this view is left only through Back.
                        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                            WebViewScreen(
                                url = portalUrl() + "/auth/register.php",
                                modifier = Modifier.padding(innerPadding),
                                onLoginSuccess = { },
                                onPageScrolled = { }
                            )
                        }
                        // Back returns to login instead of finishing the activity.
                        BackHandler { currentView = "login" }
                    }
                }
            }
        }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing
        // is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

/** The portal's address, read at each use so that a run can point it at another machine. */
fun portalUrl(): String = System.getProperty("portal.url", "https://portal.example")

@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(2000)
        onTimeout()
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.primary) {
        Text("CitizenSeva", Modifier.wrapContentSize())
    }
}

/**
 * The portal answers a right login with a redirect, which [okHttpClient] does not follow, so the
 * session cookies are read off that reply.
 */
@Composable
fun LoginScreen(
    okHttpClient: OkHttpClient,
    onLoginSuccess: (cookies: List<String>, email: String) -> Unit,
    onNavigateToSignUp: () -> Unit
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    fun show(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    Column(Modifier.padding(24.dp)) {
        OutlinedTextField(email, { email = it }, label = ComposableSingletonsMainActivityKt.emailLabel)
        OutlinedTextField(
            password,
            { password = it },
            label = ComposableSingletonsMainActivityKt.passwordLabel,
            visualTransformation = PasswordVisualTransformation()
        )
        Button(onClick = {
            if (email.isBlank() || password.isBlank()) return@Button show("Please enter your email and password")
            val form = FormBody.Builder().add("email", email).add("password", password).build()
            val request = Request.Builder().url(portalUrl() + "/auth/login.php").post(form).build()
            scope.launch(Dispatchers.Main) {
                try {
                    val (code, cookies) = withContext(Dispatchers.IO) {
                        okHttpClient.newCall(request).execute().use { it.code to it.headers("Set-Cookie") }
                    }
                    if (code in 300..399) onLoginSuccess(cookies, email) else show("Wrong email or password")
                } catch (e: IOException) {
                    show("Could not reach the portal")
                }
            }
        }, content = ComposableSingletonsMainActivityKt.loginButtonContent)
        OutlinedButton(onNavigateToSignUp, content = ComposableSingletonsMainActivityKt.createAccountButtonContent)
    }
}

/** The portal sends a signed-in user to a page outside /auth/, so such a page's load is a login. */
@Composable
fun WebViewScreen(url: String, modifier: Modifier, onLoginSuccess: () -> Unit, onPageScrolled: () -> Unit) {
    AndroidView({
        WebView(it).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, page: String) {
                    if (page.startsWith(portalUrl()) && "/auth/" !in page) onLoginSuccess()
                }
            }
            setOnScrollChangeListener { _, _, _, _, _ -> onPageScrolled() }
            loadUrl(url)
        }
    }, modifier)
}

@Composable
fun MainScreen(onLogout: () -> Unit) {
    Scaffold(topBar = { TextButton(onLogout, Modifier.statusBarsPadding()) { Text("Logout") } }) { innerPadding ->
        WebViewScreen(portalUrl() + "/", Modifier.padding(innerPadding), onLoginSuccess = { }, onPageScrolled = { })
    }
}
