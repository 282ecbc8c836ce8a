/*
 * Lists the touch effect choices, each with its display name and a gpuOnly flag that is set only
 * for MAGIC_FLUID.
 */
package com.ralmelin.wallplayz.touch

enum class TouchEffectType(val displayName: String, val gpuOnly: Boolean = false) {
    NONE("None"),
    RIPPLE("Ripple"),
    MAGIC("Magic Touch"),
    COLORFUL("Colorful"),
    MAGIC_FLUID("Magic Fluid", gpuOnly = true);
}
