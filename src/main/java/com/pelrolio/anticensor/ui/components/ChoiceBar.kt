package com.pelrolio.anticensor.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelrolio.anticensor.ui.theme.White10
import com.pelrolio.anticensor.ui.theme.black
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white60

/**
 * A row of labelled choices, one of them filled. The bar holds no state: the filled choice is
 * always [selected], and a tap only reports its value. With [fillWidth] the choices share the
 * whole width equally; otherwise each is as wide as its label.
 */
@Composable
fun <T> ChoiceBar(
    options: List<Pair<String, T>>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = false,
) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        (if (fillWidth) modifier.fillMaxWidth() else modifier)
            .clip(shape)
            .border(1.dp, White10, shape)
            .padding(3.dp),
    ) {
        options.forEach { (label, value) ->
            val isSelected = value == selected
            val fill by animateColorAsState(if (isSelected) white else Color.Transparent, Motion.standard(), label = "choice")
            Box(
                (if (fillWidth) Modifier.weight(1f) else Modifier)
                    .clip(RoundedCornerShape(8.dp))
                    .background(fill)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelected(value) })
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (isSelected) black else white60, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
