package com.pelrolio.anticensor.ui.tutorial

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object MultiHopTutorial {
    private const val PREFS = "ninan_anti_censor_ui"
    /**
     * Renaming this key shows the prompt again on every install.
     */
    private const val KEY_SEEN = "multihop_tutorial_seen_v1"

    var stage by mutableStateOf(MultiHopTutorialStage.NONE)

    fun promptIfFirstRun(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_SEEN, false)) return
        // The flag is saved before the prompt shows, so the prompt appears once even if it is
        // dismissed.
        prefs.edit().putBoolean(KEY_SEEN, true).apply()
        stage = MultiHopTutorialStage.PROMPT
    }
}
