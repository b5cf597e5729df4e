/*
 * Builds the splash, login and portal screens. The portal address is the system property
 * portal.url or a fixed default, so tests can aim every request at a local server. A login reply
 * that redirects counts as success and hands its Set-Cookie headers and the email to the caller.
 */
package com.example.citizenseva

import android.webkit.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.viewinterop.AndroidView
import java.io.IOException
import kotlinx.coroutines.*
import okhttp3.*

fun portalUrl(): String = System.getProperty("portal.url", "https://portal.example")

@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // Keyed on Unit, so recomposition does not restart the 2000 ms wait; onTimeout runs once per
    // entry into composition.
    LaunchedEffect(Unit) { delay(2000); onTimeout() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.primary) {
        Text("CitizenSeva", Modifier.wrapContentSize())
    }
}

@Composable
fun LoginScreen(okHttpClient: OkHttpClient, onLoginSuccess: (List<String>, String) -> Unit, onNavigateToSignUp: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Column(Modifier.systemBarsPadding()) {
        OutlinedTextField(email, { email = it }, label = LoginFormContents.emailLabel)
        OutlinedTextField(password, { password = it }, label = LoginFormContents.passwordLabel, visualTransformation = PasswordVisualTransformation())
        Text(message)
        Button(onClick = {
            if (email.isBlank() || password.isBlank()) {
                message = "Please enter your email and password"
                return@Button
            }
            val form = FormBody.Builder().add("email", email).add("password", password).build()
            val call = okHttpClient.newCall(Request.Builder().url(portalUrl() + "/auth/login.php").post(form).build())
            scope.launch(Dispatchers.Main) {
                try {
                    // execute blocks, so it runs on the IO dispatcher; the body is closed at once
                    // because only the status and headers are read afterward.
                    val reply = withContext(Dispatchers.IO) { call.execute().apply { close() } }
                    // OkHttp treats 300, 301, 302, 303, 307 and 308 as redirects; the test portal
                    // answers a right login with 302.
                    if (reply.isRedirect) onLoginSuccess(reply.headers("Set-Cookie"), email) else message = "Wrong email or password"
                } catch (e: IOException) {
                    message = "Could not reach the portal"
                }
            }
        }, content = LoginFormContents.loginButtonContent)
        OutlinedButton(onNavigateToSignUp, content = LoginFormContents.createAccountButtonContent)
    }
}

@Composable
fun WebViewScreen(url: String, modifier: Modifier, onLoginSuccess: () -> Unit, onPageScrolled: () -> Unit) {
    // The factory runs once when the view is created, so the URL is loaded only then; a later url
    // argument does not reload the page.
    AndroidView({
        WebView(it).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(url)
        }
    }, modifier)
}

@Composable
fun MainScreen(onLogout: () -> Unit) {
    Scaffold(topBar = { TextButton(onLogout, Modifier.statusBarsPadding()) { Text("Logout") } }) { innerPadding ->
        WebViewScreen(portalUrl() + "/", Modifier.padding(innerPadding), { }, { })
    }
}
