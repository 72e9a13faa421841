package com.pelrolio.anticensor.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.pelrolio.anticensor.ui.theme.statusError
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white30

/**
 * A single-line text field drawn as text over one bottom line. The placeholder shows while the
 * value is empty; with [isError] the placeholder and the line turn red, so an error text passed
 * as placeholder reads as the field's error. Once the field holds text, that error shows small
 * under the line.
 */
@Composable
fun LineField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    val lineColor = if (isError) statusError else white30
    val textStyle = MaterialTheme.typography.bodyLarge
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle.copy(color = white),
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(white),
        decorationBox = { innerTextField ->
            Column {
                Row(
                    Modifier
                        .drawBehind {
                            val y = size.height - 0.5.dp.toPx()
                            drawLine(lineColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) {
                        if (value.isEmpty()) {
                            CompositionLocalProvider(
                                LocalContentColor provides if (isError) statusError else white30,
                                LocalTextStyle provides textStyle,
                            ) { placeholder() }
                        }
                        innerTextField()
                    }
                    trailing?.invoke()
                }
                if (isError && value.isNotEmpty()) {
                    CompositionLocalProvider(
                        LocalContentColor provides statusError,
                        LocalTextStyle provides MaterialTheme.typography.labelSmall,
                    ) { Box(Modifier.padding(top = 4.dp)) { placeholder() } }
                }
            }
        },
    )
}
