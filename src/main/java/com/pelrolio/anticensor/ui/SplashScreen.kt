package com.pelrolio.anticensor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.ui.globe.ConnectionGlobe
import com.pelrolio.anticensor.ui.globe.sharedGlobe
import com.pelrolio.anticensor.ui.theme.black

// Shown while the session is restored. The globe carries the shared key, so it moves into the
// login or main screen's globe when bootstrapping ends.
@Composable
internal fun SplashScreen() {
    Box(Modifier.fillMaxSize().background(black)) {
        ConnectionGlobe(
            null,
            emptyList(),
            emptyList(),
            ConnectionStage.IDLE,
            modifier = Modifier.fillMaxSize().sharedGlobe(),
        )
        Text(
            "示例应用",
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 48.dp),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black,
        )
    }
}
