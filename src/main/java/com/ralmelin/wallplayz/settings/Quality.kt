/*
 * Quality levels, saved by SettingsStore as ordinals, so entry order must stay fixed.
 */
package com.ralmelin.wallplayz.settings

enum class Quality { LOW, MEDIUM, HIGH }
