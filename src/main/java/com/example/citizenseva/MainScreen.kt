package com.example.citizenseva

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(onLogout: () -> Unit) {
    Scaffold(topBar = {
        TopAppBar({ Text("CitizenSeva") }, actions = { TextButton(onLogout) { Text("Logout") } })
    }) { innerPadding ->
        WebViewScreen(portalUrl() + "/", Modifier.padding(innerPadding), onLoginSuccess = { }, onPageScrolled = { })
    }
}
