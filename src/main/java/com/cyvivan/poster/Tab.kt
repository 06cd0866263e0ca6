/*
 * Defines the app's six navigation destinations, each pairing a display label with a filled
 * Material icon so one value carries everything needed to draw its entry. Declaration order is the
 * order that values() and entries return.
 */
package com.cyvivan.poster

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    HOME("Home", Icons.Filled.Home),
    CALENDAR("Calendar", Icons.Filled.CalendarMonth),
    RECAP("Recap", Icons.Filled.Insights),
    BRAND("Brand", Icons.Filled.Palette),
    SETTINGS("Settings", Icons.Filled.Settings),
    HISTORY("History", Icons.Filled.History)
}
