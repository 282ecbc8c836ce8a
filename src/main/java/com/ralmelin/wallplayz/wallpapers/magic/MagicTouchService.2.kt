package com.ralmelin.wallplayz.wallpapers.magic

private const val MAX_RINGS = 4
private const val RING_LIFE = 0.9f
