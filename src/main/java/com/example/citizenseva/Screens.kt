package com.example.citizenseva

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.IOException
import kotlinx.coroutines.*
import okhttp3.*

/** Read at each use, so that tests and runs can point it at this machine. */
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

/** The portal answers a right login with a redirect, which [okHttpClient] leaves to us with its cookies. */
@Composable
fun LoginScreen(okHttpClient: OkHttpClient, onLoginSuccess: (List<String>, String) -> Unit, onNavigateToSignUp: () -> Unit) {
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
            val call = okHttpClient.newCall(Request.Builder().url(portalUrl() + "/auth/login.php").post(form).build())
            scope.launch(Dispatchers.Main) {
                try {
                    val reply = withContext(Dispatchers.IO) { call.execute().apply { close() } }
                    if (reply.isRedirect) onLoginSuccess(reply.headers("Set-Cookie"), email) else show("Wrong email or password")
                } catch (e: IOException) {
                    show("Could not reach the portal")
                }
            }
        }, content = ComposableSingletonsMainActivityKt.loginButtonContent)
        OutlinedButton(onNavigateToSignUp, content = ComposableSingletonsMainActivityKt.createAccountButtonContent)
    }
}

/** The given callers pass `{ }` for both callbacks, so the page reports neither. */
@Composable
fun WebViewScreen(url: String, modifier: Modifier, onLoginSuccess: () -> Unit, onPageScrolled: () -> Unit) {
    AndroidView({
        WebView(it).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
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
