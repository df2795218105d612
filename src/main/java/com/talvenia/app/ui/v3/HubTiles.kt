/*
 * Draws a tappable hub tile and opens links in a Custom Tab, and the two functions share no state.
 * HubTile wraps a padded column in a Panel: a header row, a two-line subtitle and a call-to-action
 * line. The accent color tints the glyph, the EXT marker and the call-to-action.
 */
package com.talvenia.app.ui.v3

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.theme.Tokens

@Composable
fun HubTile(
  label: String,
  sub: String,
  modifier: Modifier = Modifier,
  accent: Color? = null,
  external: Boolean = false,
  onClick: () -> Unit,
) {
  val colors = Ctw.colors
  // A null accent falls back to the theme accent, so omitting it and passing colors.accent render
  // the same.
  val tintedAccent = accent ?: colors.accent
  // The clickable modifier goes on the Panel, so the whole tile, including its inner padding,
  // responds to the tap.
  Panel(modifier = modifier.clickable(onClick = onClick)) {
    Column(
      modifier = Modifier.padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        HexGlyph(size = 12.dp, color = tintedAccent)
        Spacer(Modifier.size(8.dp))
        Eyebrow(label, color = colors.ink4)
        // The external flag only adds the EXT marker and changes the call-to-action text. What the
        // tap does is left to onClick.
        if (external) {
          Spacer(Modifier.size(6.dp))
          Eyebrow("EXT", color = tintedAccent)
        }
      }
      // Capped at two lines so long subtitles cannot grow the tile's height.
      Text(
        sub,
        maxLines = 2,
        style = MaterialTheme.typography.bodyMedium.copy(color = colors.ink, fontWeight = FontWeight.Medium),
      )
      MonoText(
        if (external) "OPEN IN BROWSER →" else "OPEN →",
        color = tintedAccent,
        size = 10.sp,
        weight = FontWeight.Medium,
        letterSpacing = 1.6.sp,
      )
    }
  }
}

/**
 * Open a Custom Tab with crew-black toolbar tint, then navigate.
 */
fun launchInCustomTab(context: Context, url: String) {
  // The same dark token tints both the toolbar and the navigation bar.
  val scheme = CustomTabColorSchemeParams.Builder()
    .setToolbarColor(Tokens.DarkBg.toArgb())
    .setNavigationBarColor(Tokens.DarkBg.toArgb())
    .build()
  val intent = CustomTabsIntent.Builder()
    .setDefaultColorSchemeParams(scheme)
    .setShowTitle(true)
    .build()
  // Uri.parse does not validate, so a malformed url is handed to the browser as given.
  intent.launchUrl(context, Uri.parse(url))
}
