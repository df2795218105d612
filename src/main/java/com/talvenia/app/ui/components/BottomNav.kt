/*
 * Draws the bottom tab bar shared by the tab screens. Each CtwTab entry becomes an equal-width
 * clickable label, and a tap hands that tab to the caller, which owns the selection.
 */
package com.talvenia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvenia.app.ui.theme.Ctw

/** The app's tab bar: one entry per [CtwTab], the active one in the accent colour. */
@Composable
fun BottomNav(activeTab: CtwTab, onSelect: (CtwTab) -> Unit) {
    val c = Ctw.colors
    Row(Modifier.fillMaxWidth().background(c.surface)) {
        // Entries come in the enum's declaration order, so reordering CtwTab reorders the bar.
        CtwTab.entries.forEach { tab ->
            val active = tab == activeTab
            Box(
                Modifier.weight(1f).clickable { onSelect(tab) }.padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label is the tab's string resource, which is the text the tests click, such
                // as World or Me.
                Text(
                    stringResource(tab.titleRes),
                    color = if (active) c.accent else c.ink3,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}
