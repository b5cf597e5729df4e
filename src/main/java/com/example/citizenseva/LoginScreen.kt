package com.example.citizenseva

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/** The portal's address, read at each use so that a run can point it at another machine. */
fun portalUrl(): String = System.getProperty("portal.url", "https://portal.example")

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
