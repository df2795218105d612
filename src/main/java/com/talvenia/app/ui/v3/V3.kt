/*
 * Supplies the small shared building blocks of the app's look: a bordered card with an optional
 * header, header and label text, an outlined button, and a hexagon glyph. Every text piece here
 * ends in MonoText, so they all share the monospace family, and colours default to the current Ctw
 * palette.
 */
package com.talvenia.app.ui.v3

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.theme.monoFamily
import kotlin.math.cos
import kotlin.math.sin

/** A bordered surface card with an optional header row above its content. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val c = Ctw.colors
    val shape = RoundedCornerShape(8.dp)
    // The background and border use the same shape, so the fill follows the outline's rounded
    // corners. Only the header is padded; the content lays out edge to edge and pads itself.
    Column(modifier.fillMaxWidth().background(c.surface, shape).border(1.dp, c.border, shape)) {
        if (header != null) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) { header() }
        }
        content()
    }
}

/** Panel header: a label on the left and an optional note on the right. */
@Composable
fun PanelHead(left: String, right: String? = null) {
    val c = Ctw.colors
    Row(Modifier.fillMaxWidth()) {
        // weight(1f) makes the left label take the free width, which pushes the right note to the
        // far edge.
        Eyebrow(left.uppercase(), modifier = Modifier.weight(1f))
        if (right != null) Eyebrow(right.uppercase(), color = c.ink4)
    }
}

/** Small upper-case monospace label. */
@Composable
fun Eyebrow(text: String, color: Color = Ctw.colors.ink3, modifier: Modifier = Modifier) {
    // Case is left as given; PanelHead upper-cases its text before calling this.
    MonoText(text, modifier = modifier, color = color, size = 10.sp, weight = FontWeight.Medium, letterSpacing = 1.4.sp)
}

/** Outlined text button. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, color: Color = Ctw.colors.accent) {
    val shape = RoundedCornerShape(6.dp)
    // The border is drawn at half the colour's alpha, so the outline is fainter than the label.
    Box(
        Modifier.border(1.dp, color.copy(alpha = 0.5f), shape).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        MonoText(text, color = color, size = 12.sp, weight = FontWeight.Medium)
    }
}

/** A filled pointy-top hexagon. */
@Composable
fun HexGlyph(size: Dp, color: Color) {
    Canvas(Modifier.size(size)) {
        // The radius is half the shorter side, so the hexagon also fits a non-square canvas. For a
        // size of 24.dp, r is 12dp in pixels.
        val r = this.size.minDimension / 2
        val path = Path()
        for (i in 0 until 6) {
            // Vertices are 60° apart, starting at -90°, which points straight up on a y-down
            // canvas. The angles -90, -30, 30, 90, 150 and 210 give a point at the top and at the
            // bottom.
            val a = Math.toRadians(60.0 * i - 90.0)
            val x = center.x + r * cos(a).toFloat()
            val y = center.y + r * sin(a).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // close() adds the sixth edge, from the last vertex back to the first.
        path.close()
        drawPath(path, color)
    }
}

/** Monospace text. */
@Composable
fun MonoText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Ctw.colors.ink,
    size: TextUnit = 12.sp,
    weight: FontWeight = FontWeight.Normal,
    letterSpacing: TextUnit = 0.sp,
) {
    // This is a fresh TextStyle, not a copy of a theme style, so only the fields set here and
    // TextStyle's defaults apply.
    Text(
        text,
        modifier = modifier,
        style = TextStyle(
            color = color, fontSize = size, fontWeight = weight,
            fontFamily = monoFamily, letterSpacing = letterSpacing,
        ),
    )
}
