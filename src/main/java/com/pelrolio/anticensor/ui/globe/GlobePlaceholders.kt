package com.pelrolio.anticensor.ui.globe

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrolio.anticensor.model.ConnectionStage
import kotlin.math.cos
import kotlin.math.sin

// PLACEHOLDERS, to be deleted: stand-ins for ConnectionGlobe and toVec until the globe is merged.

@Composable internal fun ConnectionGlobe(user: GlobeUser?, stops: List<GlobeStop>, nodes: List<GlobeNode>, stage: ConnectionStage, modifier: Modifier = Modifier, focused: Boolean = false) = Box(modifier)

internal fun toVec(lat: Double, lon: Double): Triple<Float, Float, Float> {
    val phi = Math.toRadians(lat)
    val lambda = Math.toRadians(lon)
    return Triple((cos(phi) * cos(lambda)).toFloat(), (cos(phi) * sin(lambda)).toFloat(), sin(phi).toFloat())
}
