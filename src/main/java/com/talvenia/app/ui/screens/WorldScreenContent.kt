/*
 * Draws the body of a sheet for one world hex and lets the user claim that hex. The caller owns
 * the MutableState holders passed in. The composable reads cityView, sheetMessage and sheetPending
 * to render. The claim handler writes results back into those same holders from a coroutine in the
 * supplied scope. A successful claim increments reloadKey so code that observes it can refetch the
 * map data.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvenia.app.data.WorldHex
import com.talvenia.app.data.WorldRepository
import com.talvenia.app.ui.theme.CtwColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writes made here to the shared state holders recompose every composable that reads them,
 * including ones outside this sheet.
 */
internal class WorldScreenContent(
    private val targetHex: WorldHex,
    private val colors: CtwColors,
    private val repo: WorldRepository?,
    private val scope: CoroutineScope,
    private val cityView: MutableState<WorldRepository.CityView?>,
    private val sheetMessage: MutableState<String?>,
    private val sheetPending: MutableState<Boolean>,
    private val reloadKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            Text(
                text = "Hex ${targetHex.label}",
                color = colors.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))
            val view = cityView.value
            // tintByHex is keyed by hex id. A null view and a missing entry both lead to the
            // "Unclaimed" branch.
            val tint = view?.tintByHex?.get(targetHex.id)
            if (tint != null) {
                Text(
                    text = "Held by ${tint.name}",
                    color = colors.ink2,
                    fontSize = 13.sp
                )
            } else {
                Text(
                    text = "Unclaimed",
                    color = colors.ink3,
                    fontSize = 13.sp
                )
            }
            // The message and its spacer appear only while the value is non-null, so setting it to
            // null hides both.
            sheetMessage.value?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = it,
                    color = colors.ink2,
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            // Tying enabled to sheetPending blocks a second tap while a claim is in flight.
            Button(
                onClick = { onClaimClick() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sheetPending.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = colors.bgDeep
                )
            ) {
                Text(
                    text = if (sheetPending.value) "Claiming…" else "Claim hex",
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // Without a repository there is no signed-in user to claim the hex for.
    private fun onClaimClick() {
        if (repo == null) {
            // This path launches no coroutine, so sheetPending stays false and the button remains
            // enabled.
            sheetMessage.value = "Not signed in."
            return
        }
        // This is set before launching, so the button disables on the next recomposition rather
        // than after the repository call returns.
        sheetPending.value = true
        scope.launch {
            val result = repo.conquerWorldHex(targetHex.id)
            // This is cleared before the result is inspected, so every outcome re-enables the
            // button.
            sheetPending.value = false
            when (result) {
                is WorldRepository.ConquerResult.Ok -> {
                    sheetMessage.value = "Claimed."
                    // Going from 3 to 4 changes the key, so effects keyed on it restart and reload
                    // the city view.
                    reloadKey.value = reloadKey.value + 1
                }
                is WorldRepository.ConquerResult.Rejected -> sheetMessage.value = result.message
                is WorldRepository.ConquerResult.Error -> sheetMessage.value = result.message
            }
        }
    }
}
