package com.cyvivan.poster

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.cyvivan.poster.data.Settings
import com.cyvivan.poster.ui.BrandTopBarTitle
import com.cyvivan.poster.ui.BrandingScreen
import com.cyvivan.poster.ui.CalendarScreen
import com.cyvivan.poster.ui.HistoryScreen
import com.cyvivan.poster.ui.HomeScreen
import com.cyvivan.poster.ui.MainViewModel
import com.cyvivan.poster.ui.RecapScreen
import com.cyvivan.poster.ui.SettingsScreen

/**
 * The app after sign-up: the brand title on a primary-coloured top bar and one bottom navigation
 * item per [Tab], in Tab order. Home shows the first-time setup form until the Facebook settings
 * are saved (Settings.isConfigured), and the poster screen after that.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScaffold(vm: MainViewModel) {
    val context = LocalContext.current
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { BrandTopBarTitle() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primary),
            )
        },
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                Tab.HOME -> {
                    // Remembered only while Home is shown: leaving the tab and coming back reads
                    // the settings again, so a saved setup form gives way to the poster screen.
                    val store = remember { Settings(context) }
                    if (remember { store.isConfigured() }) HomeScreen(vm) else SettingsScreen(store, context)
                }
                Tab.CALENDAR -> CalendarScreen(vm)
                Tab.RECAP -> RecapScreen()
                Tab.BRAND -> BrandingScreen()
                Tab.SETTINGS -> SettingsScreen()
                Tab.HISTORY -> HistoryScreen()
            }
        }
    }
}
