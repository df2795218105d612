/*
 * Draws a crew color as a filled circle `size` dp across (14 by default). When `ring` is true, it
 * adds a 2dp border in the same color at half alpha, following the same circular outline.
 */
package com.talvenia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp

/**
 * A small crew-color swatch: a filled circle, optionally with a
 * half-transparent ring in the same color.
 */
@Composable
fun CrewSwatch(
    color: Color,
    size: Int = 14,
    ring: Boolean = false,
) {
    // Clip comes before background so the fill is circular rather than square. When `ring` is
    // false, then() appends an empty Modifier and the chain stays as it was.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(color)
            .then(
                if (ring) Modifier.border(2.dp, color.copy(alpha = 0.5f), CircleShape)
                else Modifier,
            ),
    )
}
