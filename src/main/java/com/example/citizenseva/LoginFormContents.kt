/*
 * Reusable composable lambdas for the login form: two plain text field labels and the content for
 * two buttons. The button lambdas take a RowScope receiver, so they fit a Button's content slot.
 */
package com.example.citizenseva

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared contents for the login form's field labels and buttons
object LoginFormContents {
    @JvmField
    val emailLabel: @Composable () -> Unit = {
        Text("Email Address")
    }

    @JvmField
    val passwordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    @JvmField
    val loginButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Login Securely",
            color = Color.White,
            fontSize = 18.sp
        )
    }

    /**
     * The dark green color is a literal ARGB value.
     */
    @JvmField
    val createAccountButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Create New Account",
            color = Color(0xFF1B5E20),
            fontSize = 16.sp
        )
    }
}
