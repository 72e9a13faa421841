/*
 * Renders a single lazy-list item for buying days with points: a heading, a price-and-range line,
 * a numeric day input, a balance line and a purchase button. The caller owns all the state. It
 * passes in the required points, the balance and the input text, and receives edits and clicks
 * through the two callbacks.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelrolio.anticensor.model.AntiCensorPurchaseSettings
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.LineField
import com.pelrolio.anticensor.ui.components.PrimaryButton
import com.pelrolio.anticensor.ui.theme.statusWarning
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white30
import com.pelrolio.anticensor.ui.theme.white60

/**
 * As an extension on LazyListScope, this must be called inside a lazy list builder. requiredPoints
 * arrives already computed and is only displayed and compared against points here.
 */
internal fun LazyListScope.purchaseDaysSection(
    requiredPoints: Int,
    points: Int,
    state: AntiCensorUiState,
    settings: AntiCensorPurchaseSettings,
    onPurchaseDaysChange: (String) -> Unit,
    onPurchaseDays: () -> Unit,
) {
    item {
        FadeDivider()
        Column(
            modifier = Modifier.padding(top = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "按天购买",
                style = MaterialTheme.typography.titleMedium,
                color = white,
                fontWeight = FontWeight.Bold,
            )
            // A pointsPerDay of zero or below switches to the unavailable text. With pointsPerDay
            // 10, minDays 1 and maxDays 30 it reads "10 积分 / 天，可买 1–30 天".
            Text(
                text = if (settings.pointsPerDay > 0) {
                    "${settings.pointsPerDay} 积分 / 天，可买 ${settings.minDays}–${settings.maxDays} 天"
                } else {
                    "暂未开放"
                },
                style = MaterialTheme.typography.bodySmall,
                color = white60,
            )
            // The field is controlled: typed text appears only once the caller writes it back into
            // purchaseDaysInput. The raw string is passed on unparsed, and the number keyboard is
            // only an input hint.
            LineField(
                value = state.purchaseDaysInput,
                onValueChange = onPurchaseDaysChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("购买天数") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Balance line turns into a warning when the user cannot afford the requested days
            Text(
                text = "需要 $requiredPoints 积分 · 余额 $points",
                style = MaterialTheme.typography.labelSmall,
                color = if (requiredPoints > points) statusWarning else white30,
            )
            // The button's enabled state depends solely on pointsPerDay being positive, so it
            // stays enabled even when requiredPoints exceeds points.
            PrimaryButton(
                text = "积分购买",
                onClick = onPurchaseDays,
                modifier = Modifier.fillMaxWidth(),
                enabled = settings.pointsPerDay > 0,
            )
        }
    }
}
