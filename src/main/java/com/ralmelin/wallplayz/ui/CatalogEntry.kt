package com.ralmelin.wallplayz.ui

import android.content.Context
import android.content.Intent

/**
 * One catalog item; customizerIntent takes a Context so each Intent is built only when needed.
 */
data class CatalogEntry(
    val name: String,
    val subtitle: String,
    val thumb: Int,              // drawable resource id
    val category: Category,
    val service: Class<*>,       // the live wallpaper / game display service
    val customizerIntent: (Context) -> Intent, // opens this app's native customizer
)
