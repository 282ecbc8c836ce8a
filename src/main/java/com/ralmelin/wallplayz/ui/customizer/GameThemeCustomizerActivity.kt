/*
 * Hosts one theme and gameplay screen shared by Tic Tac Toe, Dots and Boxes and Catch the Star,
 * chosen by the EXTRA_GAME string passed in the intent. Every game reads and writes the same
 * GameThemeManager.PREFS store, so a preset or difficulty picked for one game is stored for the
 * others too. The target only changes which rows appear, their labels, and which service
 * applyLiveWallpaper receives after saving.
 */
package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.ralmelin.wallplayz.games.catchstar.CatchStarService
import com.ralmelin.wallplayz.games.dotsandboxes.DotsAndBoxesService
import com.ralmelin.wallplayz.games.theme.GameThemeManager
import com.ralmelin.wallplayz.games.tictactoe.TicTacToeService
import com.ralmelin.wallplayz.settings.SettingsStore
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

class GameThemeCustomizerActivity : ComponentActivity() {
    companion object { const val EXTRA_GAME = "game" } // "ttt" | "dots" | "star"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This may be null when the extra is absent; the screen then acts as a board game, and
        // saving calls no applyLiveWallpaper.
        val key = intent.getStringExtra(EXTRA_GAME)
        setContent { WallPlayzTheme { GameThemeScreen(key) { finish() } } }
    }
}

@Composable
fun GameThemeScreen(target: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { SettingsStore(context, GameThemeManager.PREFS) }
    // Preset order follows the key order of PRESETS, and presetIndex indexes into this list.
    val presets = GameThemeManager.PRESETS.keys.toList()

    var settings by remember { mutableStateOf(store.readUniversal()) }
    // An unknown stored name gives an indexOf result of -1, which is raised to 0, the first
    // preset.
    var presetIndex by remember { mutableIntStateOf(presets.indexOf(store.str("preset", "midnight")).coerceAtLeast(0)) }
    var difficulty by remember { mutableIntStateOf(store.int("difficulty", 2)) }
    var pvp by remember { mutableStateOf(store.bool("pvp", false)) }
    var animations by remember { mutableStateOf(store.bool("animations", true)) }
    var autoRestart by remember { mutableStateOf(store.bool("auto_restart", true)) }

    // Any target other than "star", null included, counts as a board game.
    val isBoardGame = target != "star"
    val palette = GameThemeManager.PRESETS.getValue(presets[presetIndex])

    // presets is rebuilt on each composition, but as a List it is compared by content, so the
    // lambda is kept while the keys match; the delegated states are read when it runs.
    val onDone = remember(store, presets, target, context, onBack) {
        {
            store.put("preset", presets[presetIndex])
            store.put("difficulty", difficulty)
            store.put("pvp", pvp)
            store.put("animations", animations)
            store.put("auto_restart", autoRestart)
            store.writeUniversal(settings)
            // An unrecognised target matches no branch, so the values are stored and the screen
            // closes without that call.
            when (target) {
                "ttt" -> applyLiveWallpaper(context, TicTacToeService::class.java)
                "dots" -> applyLiveWallpaper(context, DotsAndBoxesService::class.java)
                "star" -> applyLiveWallpaper(context, CatchStarService::class.java)
            }
            onBack()
        }
    }

    CustomizerScaffold(
        title = "Game Theme",
        onBack = onBack,
        onSave = onDone,
        preview = {
            Box(
                Modifier.fillMaxSize().background(
                    Brush.linearGradient(listOf(Color(palette.background), Color(palette.primary).copy(alpha = 0.5f), Color(palette.secondary).copy(alpha = 0.5f)))
                )
            )
        }
    ) {
        SectionLabel("Theme")
        // Names are shown with a capital first letter, e.g. "midnight" becomes "Midnight".
        ChoiceRow("Preset", presets.map { it.replaceFirstChar { c -> c.uppercase() } }, presetIndex) { presetIndex = it }

        SectionLabel("Gameplay")
        // Catch the Star never shows the opponent choice, but pvp is still saved with its loaded
        // value.
        if (isBoardGame) {
            ChoiceRow("Opponent", listOf("vs AI", "2 Players"), if (pvp) 1 else 0) { pvp = it == 1 }
        }
        // Difficulty is irrelevant when two players face each other on a board game
        if (!(isBoardGame && pvp)) {
            // While hidden, difficulty keeps its last value and is still saved on Save.
            ChoiceRow(
                label = if (target == "star") "Difficulty (fall speed)" else "AI difficulty",
                options = listOf("Easy", "Medium", "Hard"),
                selected = difficulty
            ) { difficulty = it }
        }
        SwitchRow("Animations", animations) { animations = it }
        SwitchRow("Auto restart", autoRestart) { autoRestart = it }

        PerformanceTouchSection(settings, showTouch = false) { settings = it }
    }
}
