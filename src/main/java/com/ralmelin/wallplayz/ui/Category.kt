/*
 * Groups catalog entries into two sections, each carrying its display title.
 */
package com.ralmelin.wallplayz.ui

enum class Category(val title: String) { WALLPAPERS("Wallpapers"), GAMES("Games") }
