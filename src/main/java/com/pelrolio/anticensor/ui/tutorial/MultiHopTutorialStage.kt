/*
 * The three screens the tutorial can show: none, the prompt, or the player.
 */
package com.pelrolio.anticensor.ui.tutorial

enum class MultiHopTutorialStage { NONE, PROMPT, PLAYER }
