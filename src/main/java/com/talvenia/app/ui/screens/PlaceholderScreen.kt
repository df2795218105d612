/*
 * Draws a full-screen page with a centred title and body text on the theme's deep background, and
 * the bottom navigation bar pinned to the bottom edge. The active tab and the selection callback
 * are passed straight to BottomNav. The system bar insets are read once and split between the two
 * children: the top inset pads the text column and the bottom inset pads the navigation column.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvenia.app.ui.components.BottomNav
import com.talvenia.app.ui.components.CtwTab
import com.talvenia.app.ui.theme.Ctw

@Composable
fun PlaceholderScreen(
    title: String,
    body: String,
    activeTab: CtwTab,
    onSelectTab: (CtwTab) -> Unit,
) {
    val c = Ctw.colors
    // The insets are turned into padding values so that the top and bottom amounts can be applied
    // to different children.
    val systemBars = WindowInsets.systemBars.asPaddingValues()
    Surface(modifier = Modifier.fillMaxSize(), color = c.bgDeep) {
        // The Box lets the two columns overlap: the text column fills the whole area, while the
        // nav column is aligned to its bottom.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = systemBars.calculateTopPadding())
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = title, color = c.ink, style = MaterialTheme.typography.headlineSmall)
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = body, color = c.ink3, style = MaterialTheme.typography.bodyMedium)
            }
            // It is declared after the text column, so it is drawn on top of it wherever the two
            // overlap.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = systemBars.calculateBottomPadding()),
            ) {
                BottomNav(activeTab, onSelectTab)
            }
        }
    }
}
