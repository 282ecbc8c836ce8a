/*
 * Runs tic-tac-toe as a canvas wallpaper, with all game state held in one engine. A tap places a
 * mark, then evaluate() checks for a win or a draw and updates the scores. Each frame, onUpdate()
 * grows the draw-in animations, counts down the AI's delay and then plays its move, and runs the
 * end-of-round timers. onDrawFrame() only reads that state to paint the status, scores, grid,
 * marks and win line. The AI searches by writing trial marks into the live board and erasing each
 * one before it returns.
 */
package com.ralmelin.wallplayz.games.tictactoe

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import com.ralmelin.wallplayz.engine.CanvasWallpaperService
import com.ralmelin.wallplayz.games.theme.GameTheme
import com.ralmelin.wallplayz.games.theme.GameThemeManager
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * The **Tic Tac Toe** game wallpaper.
 *
 * Honors the advanced [GameTheme]: `difficulty` gates the AI (0 plays
 * randomly, 1 plays a random move 45% of the time and perfect minimax
 * otherwise, anything higher always plays perfect minimax), `pvp` removes
 * the AI entirely, turning every turn into a tap, `palette` tints
 * players/grid/board, `animations` toggles the stroke-draw glyphs, and
 * `autoRestart` decides whether the board resets itself after a round or
 * waits for a tap.
 */
class TicTacToeService : CanvasWallpaperService() {

    override fun prefsName(): String = GameThemeManager.PREFS

    override fun onCreateEngine(): WallpaperService.Engine = TttEngine()

    private inner class TttEngine : CanvasEngine(60) {

        override val useTouchEffects: Boolean = false

        private var theme: GameTheme = GameThemeManager.default()

        private val board = IntArray(9)            // 0 empty, 1 human, 2 ai
        // Each entry climbs from 0 to 1 at 4.5 per second, so a new mark finishes drawing in about
        // 0.22 s.
        private val progress = FloatArray(9)       // mark draw-in progress
        private var current = 1                    // whose turn: 1 human, 2 ai
        private var gameOver = false
        private var winner = 0                     // 0 none/draw
        private var started = false
        // First and last cell of the winning line, set as a side effect of winnerOf(). They stay
        // -1 after a draw, which keeps onDrawFrame from drawing any win line.
        private var winA = -1
        private var winB = -1
        private var winProgress = 0f
        private var aiTimer = 0f
        private var restartTimer = 0f
        private var lastMove = -1                  // index of the most recent mark

        private var scoreYou = 0
        private var scoreAi = 0
        private var draws = 0
        private var scoreLine = ""

        // The score text is cached and rebuilt only when a score or the theme changes, so a frame
        // never formats a string. scoreYou always counts player 1 and scoreAi player 2; only the
        // labels change with pvp.
        private fun rebuildScoreLine() {
            scoreLine = if (theme.pvp) "P1 $scoreYou   ·   P2 $scoreAi   ·   Draws $draws"
            else "You $scoreYou   ·   AI $scoreAi   ·   Draws $draws"
        }

        // Set in onSurfaceReady and shared by touch mapping and drawing. Example: on a 1080x1920
        // surface the board is 864 px wide, cell is 288, originX is 108 and originY is 528.
        private var cell = 0f
        private var originX = 0f
        private var originY = 0f

        private val bgPaint = Paint()
        private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        private val xPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        private val oPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        private val winPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        private val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT
        }
        private val cellRect = RectF()
        override fun accentColor(): Int = theme.palette.accent

        override fun onBecameVisible() {
            // Reloads the theme on each return to view so that settings changes take effect.
            // Rebuilding the score line relabels it if pvp was toggled, but the counts carry over.
            theme = GameThemeManager.load(this@TicTacToeService); rebuildScoreLine()
        }

        override fun onSurfaceReady(width: Int, height: Int) {
            theme = GameThemeManager.load(this@TicTacToeService)
            // The board takes 80% of the shorter side and is centred on both axes.
            val size = minOf(width, height) * 0.8f
            cell = size / 3f
            originX = (width - size) / 2f
            originY = (height - size) / 2f

            // Stroke widths and text sizes scale with cell, so the drawing keeps its proportions
            // at any surface size.
            gridPaint.strokeWidth = cell * 0.025f
            xPaint.strokeWidth = cell * 0.11f
            oPaint.strokeWidth = cell * 0.11f
            winPaint.strokeWidth = cell * 0.09f
            statusPaint.textSize = cell * 0.32f
            scorePaint.textSize = cell * 0.2f

            // Only the first surface starts a fresh match. Later surface changes, such as a
            // rotation, keep the board and the scores.
            if (!started) {
                reset(true); started = true
            }
        }

        // Player 1 always opens the next round. Only a new match clears the scores; the tap and
        // auto-restart paths keep them. aiTimer is left alone because it is set again before every
        // AI turn.
        private fun reset(newMatch: Boolean = false) {
            board.fill(0); progress.fill(0f)
            current = 1; gameOver = false; winner = 0
            winA = -1; winB = -1; winProgress = 0f; restartTimer = 0f; lastMove = -1
            if (newMatch) { scoreYou = 0; scoreAi = 0; draws = 0 }
            rebuildScoreLine()
        }

        override fun onTouchInput(event: MotionEvent) {
            // Only ACTION_DOWN is handled, so one tap places one mark.
            if (event.actionMasked != MotionEvent.ACTION_DOWN) return
            if (gameOver) {
                // Any tap on a finished round starts the next one.
                reset(); return
            }
            // In AI modes only the human (player 1) taps; in pass-and-play
            // every touch is a move for whoever's turn it is.
            if (!theme.pvp && current != 1) return
            // floor() is used rather than toInt(), so a touch just left of or above the board
            // lands at -1 and is rejected. Example: 10 px left of originX gives -10/288, which
            // floors to -1, whereas toInt() would give 0.
            val col = floor((event.x - originX) / cell).toInt()
            val row = floor((event.y - originY) / cell).toInt()
            if (col !in 0..2 || row !in 0..2) return
            // Row-major index; for example, row 1, column 2 gives cell 5.
            val idx = row * 3 + col
            if (board[idx] != 0) return
            board[idx] = current
            lastMove = idx
            // The round is evaluated before the turn passes, so after a winning move current still
            // names the winner.
            evaluate()
            if (!gameOver) {
                current = if (current == 1) 2 else 1
                if (!theme.pvp) aiTimer = 0.5f   // AI "thinks" for half a beat
            }
        }

        override fun onUpdate(dt: Float) {
            // Animate newly placed marks.
            for (i in 0..8) {
                if (board[i] != 0 && progress[i] < 1f) {
                    progress[i] = min(1f, progress[i] + dt * 4.5f)
                }
            }

            // Let the AI move after a short delay.
            if (!gameOver && current == 2 && !theme.pvp) {
                // The delay is counted down only on the AI's turn. The move is made on the first
                // frame at or below zero.
                aiTimer -= dt
                if (aiTimer <= 0f) {
                    val move = aiMove()
                    if (move >= 0) {
                        board[move] = 2
                        lastMove = move
                        evaluate()
                    }
                    // The turn returns to player 1 unless the AI's move ended the round.
                    if (!gameOver) current = 1
                }
            }

            // Win line draw-in + end-of-round beat. With autoRestart off the
            // board waits for a tap instead of resetting on its own.
            if (gameOver) {
                // The win line grows to full length in about 0.33 s.
                if (winProgress < 1f) winProgress = min(1f, winProgress + dt * 3f)
                if (theme.autoRestart) {
                    restartTimer += dt
                    // About 2.6 s after the round ends, a plain reset keeps the match scores.
                    if (restartTimer > 2.6f) reset()
                }
            }
        }

        override fun onDrawFrame(canvas: Canvas) {
            val pal = theme.palette
            val w = width.toFloat()
            val h = height.toFloat()
            bgPaint.color = pal.background
            gridPaint.color = pal.grid
            xPaint.color = pal.primary          // X side
            oPaint.color = pal.secondary        // O side
            winPaint.color = pal.accent
            // The background is filled over the whole surface every frame, which erases the
            // previous frame.
            canvas.drawRect(0f, 0f, w, h, bgPaint)

            statusPaint.color = statusColor()
            // The status text sits just above the board and the score line sits below it, both
            // offset in units of cell.
            canvas.drawText(statusText(), w / 2f, originY - cell * 0.55f, statusPaint)
            scorePaint.color = pal.textSecondary
            canvas.drawText(scoreLine, w / 2f, originY + cell * 3f + cell * 0.6f, scorePaint)

            // Subtle highlight on the most recently placed cell.
            if (lastMove in 0..8 && !gameOver) {
                val lr = lastMove / 3; val lc = lastMove % 3
                // Keeps the accent's RGB and forces its alpha to 0x22, about 13% opacity, so the
                // highlight stays faint under the marks.
                highlightPaint.color = (pal.accent and 0x00FFFFFF) or 0x22000000
                cellRect.set(
                    originX + lc * cell + cell * 0.06f,
                    originY + lr * cell + cell * 0.06f,
                    originX + (lc + 1) * cell - cell * 0.06f,
                    originY + (lr + 1) * cell - cell * 0.06f
                )
                canvas.drawRoundRect(cellRect, cell * 0.12f, cell * 0.12f, highlightPaint)
            }

            // Grid.
            for (i in 1..2) {
                val x = originX + i * cell
                val y = originY + i * cell
                // Each grid line stops 6% of a cell short of the board edge at both ends.
                canvas.drawLine(x, originY + cell * 0.06f, x, originY + 3f * cell - cell * 0.06f, gridPaint)
                canvas.drawLine(originX + cell * 0.06f, y, originX + 3f * cell - cell * 0.06f, y, gridPaint)
            }

            // Marks.
            for (i in 0..8) {
                if (board[i] == 0) continue
                val r = i / 3; val c = i % 3
                val cx = originX + c * cell + cell / 2f
                val cy = originY + r * cell + cell / 2f
                // Half-size of a glyph, so an X or O spans 52% of the cell.
                val s = cell * 0.26f
                // With animations off, p is 1 and marks appear complete at once. An O sweeps
                // clockwise from the top by p*360 degrees.
                val p = if (theme.animations) progress[i] else 1f
                if (board[i] == 1) {
                    // X stroke draw-in.
                    canvas.drawLine(cx - s, cy - s, cx - s + 2 * s * p, cy - s + 2 * s * p, xPaint)
                    // The second X stroke starts halfway through and catches up. At p = 0.75 the
                    // first stroke is 75% drawn and the second is 50% drawn, and both finish at p
                    // = 1.
                    if (p > 0.5f) {
                        val q = (p - 0.5f) / 0.5f
                        canvas.drawLine(cx + s, cy - s, cx + s - 2 * s * q, cy - s + 2 * s * q, xPaint)
                    }
                } else {
                    // O arc sweep-in.
                    canvas.drawArc(cx - s, cy - s, cx + s, cy + s, -90f, p * 360f, false, oPaint)
                }
            }

            // Win line through the three cells.
            if (gameOver && winA >= 0) {
                // The win line runs between the centres of the first and last cells of the line
                // and grows from winA toward winB as winProgress rises.
                val ax = originX + (winA % 3) * cell + cell / 2f
                val ay = originY + (winA / 3) * cell + cell / 2f
                val bx = originX + (winB % 3) * cell + cell / 2f
                val by = originY + (winB / 3) * cell + cell / 2f
                canvas.drawLine(ax, ay, ax + (bx - ax) * winProgress, ay + (by - ay) * winProgress, winPaint)
            }
        }

        // In pvp mode the text names both players; otherwise it speaks to the human, and
        // "Thinking…" shows during the AI's delay.
        private fun statusText() = when {
            theme.pvp -> when {
                !gameOver && current == 1 -> "Player 1 (X) — your move"
                !gameOver -> "Player 2 (O) — your move"
                winner == 1 -> "Player 1 wins!  Tap to play again"
                winner == 2 -> "Player 2 wins!  Tap to play again"
                else -> "Draw.  Tap to play again"
            }
            !gameOver && current == 1 -> "Your turn"
            !gameOver -> "Thinking…"
            winner == 1 -> "You win!  Tap to play again"
            winner == 2 -> "AI wins.  Tap to play again"
            else -> "Draw.  Tap to play again"
        }

        // The status text takes the winner's mark colour; draws and rounds still in play use the
        // normal text colour.
        private fun statusColor() = when {
            gameOver && winner == 1 -> theme.palette.primary
            gameOver && winner == 2 -> theme.palette.secondary
            else -> theme.palette.textPrimary
        }

        // --- rules / AI -----------------------------------------------------

        private fun evaluate() {
            // The win check comes before the full-board check, so a winning last move scores as a
            // win, not as a draw.
            val w = winnerOf(board)
            if (w != 0) {
                gameOver = true; winner = w
                if (w == 1) scoreYou++ else scoreAi++
                rebuildScoreLine(); return
            }
            if (board.all { it != 0 }) {
                gameOver = true; winner = 0
                draws++
                rebuildScoreLine()
            }
        }

        // LINES are checked in order and the first full line wins. Because this method writes winA
        // and winB, the search uses winnerOfPlain() so that trial boards never move the line on
        // screen.
        private fun winnerOf(b: IntArray): Int {
            for (l in LINES) {
                if (b[l[0]] != 0 && b[l[0]] == b[l[1]] && b[l[1]] == b[l[2]]) {
                    winA = l[0]; winB = l[2]; return b[l[0]]
                }
            }
            return 0
        }

        private fun aiMove(): Int {
            val empties = (0..8).filter { board[it] == 0 }
            if (empties.isEmpty()) return -1
            // Any difficulty other than 0 or 1, negative ones included, falls to the perfect-play
            // branch.
            val useRandom = when (theme.difficulty) {
                0 -> true
                1 -> Random.nextFloat() < 0.45f
                else -> false
            }
            if (useRandom) return empties[Random.nextInt(empties.size)]

            // Perfect play — minimax.
            var best = -1
            var bestScore = Int.MIN_VALUE
            // Tries each empty cell for player 2, scores it with the human to move next, then
            // erases it. The strict > keeps the lowest-indexed cell among equal scores.
            for (m in empties) {
                board[m] = 2
                val s = minimax(board, false, 0)
                board[m] = 0
                if (s > bestScore) { bestScore = s; best = m }
            }
            return best
        }

        // Full game-tree search; the 3x3 board keeps it small.
        private fun minimax(b: IntArray, maximizing: Boolean, depth: Int): Int {
            // A win is worth 10 minus depth and a loss is worth depth minus 10, so faster wins and
            // slower losses rank higher. Example: an AI win at depth 1 scores 9, and at depth 3 it
            // scores 7.
            when (winnerOfPlain(b)) {
                2 -> return 10 - depth
                1 -> return depth - 10
            }
            // A full board with no line is a draw worth 0; this is checked only after the win
            // test.
            if (b.all { it != 0 }) return 0
            return if (maximizing) {
                var best = Int.MIN_VALUE
                for (m in 0..8) if (b[m] == 0) {
                    // The search writes into b, which is the live board, so each trial mark must
                    // be cleared before the loop moves on or the displayed game would change.
                    b[m] = 2; best = max(best, minimax(b, false, depth + 1)); b[m] = 0
                }
                best
            } else {
                var best = Int.MAX_VALUE
                for (m in 0..8) if (b[m] == 0) {
                    b[m] = 1; best = min(best, minimax(b, true, depth + 1)); b[m] = 0
                }
                best
            }
        }

        private fun winnerOfPlain(b: IntArray): Int {
            for (l in LINES) {
                if (b[l[0]] != 0 && b[l[0]] == b[l[1]] && b[l[1]] == b[l[2]]) return b[l[0]]
            }
            return 0
        }
    }

    companion object {
        /**
         * Three rows, three columns and two diagonals, given as row-major cell indices.
         */
        private val LINES = arrayOf(
            intArrayOf(0, 1, 2), intArrayOf(3, 4, 5), intArrayOf(6, 7, 8),
            intArrayOf(0, 3, 6), intArrayOf(1, 4, 7), intArrayOf(2, 5, 8),
            intArrayOf(0, 4, 8), intArrayOf(2, 4, 6)
        )
    }
}
