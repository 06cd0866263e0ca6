/*
 * Draws the app's brand in two sizes: a compact top-bar title and a larger lockup with a logo
 * mark, a wordmark and an optional tagline. The two composables share no state, and both take
 * their colors from the current MaterialTheme.
 */
package com.cyvivan.poster.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvivan.poster.R

/**
 * Takes no parameters, so the 30dp icon and the text style are fixed; the onPrimary text color
 * suits a primary-colored bar.
 */
@Composable
fun BrandTopBarTitle() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null contentDescription makes accessibility services skip the icon, leaving the text
        // beside it to carry the name.
        Image(
            painter = painterResource(id = R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Poster Studio",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * logoSize scales only the image; the 22sp wordmark and 12sp tagline keep their size whatever
 * logoSize is.
 */
@Composable
fun BrandLockup(
    modifier: Modifier = Modifier,
    logoSize: Dp = 52.dp,
    showTagline: Boolean = true,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = modifier,
    ) {
        // Unlike the top-bar icon, this image is announced to accessibility services as "Poster
        // Studio".
        Image(
            painter = painterResource(id = R.drawable.ic_logo_mark),
            contentDescription = "Poster Studio",
            modifier = Modifier.size(logoSize),
        )
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The wordmark is split into two Texts so "Poster" can be bold and "Studio" normal;
            // the leading space in " Studio" supplies the gap.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "Poster",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = " Studio",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Normal,
                )
            }
            // When false, the column holds only the wordmark, which makes the lockup shorter.
            if (showTagline) {
                Text(
                    text = "AI-powered daily social posters",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
