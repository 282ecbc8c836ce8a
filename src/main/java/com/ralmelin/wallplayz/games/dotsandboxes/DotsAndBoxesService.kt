/*
 * Runs a Dots and Boxes game as an animated Canvas wallpaper, played by two people taking turns or
 * by one person against a computer opponent. onSurfaceReady sizes the board, builds the edge list
 * once and starts the first game. A tap goes through nearestFreeEdge, claim and checkEnd, while
 * onUpdate plays the computer's moves after a delay and handles the timed restart. The edge
 * arrays, owner arrays, boxOwner, current and the scores are shared by the touch, update and draw
 * paths. aiPick tests candidate edges by setting them on the live arrays and clearing them again.
 */
package com.ralmelin.wallplayz.games.dotsandboxes

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent

import com.ralmelin.wallplayz.engine.CanvasWallpaperService
import com.ralmelin.wallplayz.games.theme.GamePalette
import com.ralmelin.wallplayz.games.theme.GameTheme
import com.ralmelin.wallplayz.games.theme.GameThemeManager

import kotlin.math.hypot
import kotlin.random.Random

/**
 * Animated Dots & Boxes (5×4 grid of boxes) on a Canvas. Themed; Single
 * Player (vs simple AI) or PvP turn-based modes.
 */
class DotsAndBoxesService : CanvasWallpaperService() {
    override fun prefsName() = GameThemeManager.PREFS
    override fun onCreateEngine(): WallpaperService.Engine = DabEngine()

    // All possible edges.
    private class Edge(val isH: Boolean, val r: Int, val c: Int)

    /**
     * Holds all game state, so each engine made by onCreateEngine plays its own board.
     */
    private inner class DabEngine : CanvasEngine(60) {

        // Replaced by the loaded theme in onSurfaceReady and onBecameVisible; pvp and autoRestart
        // are read on every touch and update, so a mode change applies mid-game.
        private var theme: GameTheme = GameThemeManager.default()

        // edges: h[r][c] lies on dot row r, between dot c and c+1.
        //        there are (rows+1) rows × cols; v[r][c] lies on dot
        //        col c, in row r; (rows) rows × (cols+1).
        private val cols = 4
        // With 4 columns and 5 rows there are 20 boxes, 6×4 = 24 horizontal edges, 5×5 = 25
        // vertical edges (49 in all) and 30 dots.
        private val rows = 5
        private val hEdge = Array(rows + 1) { BooleanArray(cols) }
        private val vEdge = Array(rows) { BooleanArray(cols + 1) }
        // An edge owner is 1 or 2 once claimed; it is 0 while the edge is free or only being
        // tested by the AI.
        private val hOwner = Array(rows + 1) { IntArray(cols) }
        private val vOwner = Array(rows) { IntArray(cols + 1) }
        private val boxOwner = Array(rows) { IntArray(cols) }  // 0 none, 1 player 1 / you, 2 player 2 / AI

        // Changes only after a move that closes no box, so a player who completes a box moves
        // again.
        private var current = 1            // 1 = player 1 / you, 2 = player 2 / AI
        // scoreH counts boxes claimed by owner 1 and scoreA those claimed by any other owner,
        // meaning Player 2 or the AI.
        private var scoreH = 0
        private var scoreA = 0
        private var gameOver = false
        // restartTimer adds up seconds after the game ends; aiTimer counts down the AI's delay
        // before it moves.
        private var restartTimer = 0f
        private var aiTimer = 0f

        // labels rebuilt outside the draw path
        private var p1Label = ""
        // Rebuilt only on reset, score changes and visibility, so drawing never builds strings.
        private var p2Label = ""

        // Box side length in pixels; originX/originY is the top-left dot and dotR the dot radius,
        // all set in onSurfaceReady.
        private var cell = 0f
        private var originX = 0f
        private var originY = 0f
        private var dotR = 6f

        // Paints cached once.
        private val bgPaint = Paint()
        private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Draws free edges thin and faded; edgePaint draws claimed edges thicker, coloured per
        // owner in drawEdge.
        private val emptyEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        }
        private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        private val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

        override fun accentColor() = theme.palette.accent
        // Picks up settings changed while hidden; labels are rebuilt because "You/AI" versus
        // "P1/P2" depends on pvp.
        override fun onBecameVisible() { theme = GameThemeManager.load(this@DotsAndBoxesService); rebuildLabels() }
        override val useTouchEffects: Boolean = false

        private fun rebuildLabels() {
            p1Label = "${if (theme.pvp) "P1" else "You"} $scoreH"
            p2Label = "${if (theme.pvp) "P2" else "AI"} $scoreA"
        }

        override fun onSurfaceReady(width: Int, height: Int) {
            theme = GameThemeManager.load(this@DotsAndBoxesService)
            // Example: width 1000 and height 2000 give boardW 780, cell 195, originX 110, originY
            // (2000 − 975) / 2 = 512.5 and dotR ≈ 13.7.
            val boardW = width * 0.78f
            cell = boardW / cols
            originX = (width - boardW) / 2f
            originY = (height - cell * rows) / 2f
            dotR = cell * 0.07f
            emptyEdge.strokeWidth = cell * 0.03f
            edgePaint.strokeWidth = cell * 0.08f
            labelPaint.textSize = cell * 0.4f
            statusPaint.textSize = cell * 0.32f
            // This method can run again on resize, and building the list twice would duplicate
            // every edge.
            if (allEdges.isEmpty()) buildEdgeList()
            // Only the first surface starts a new game; later surface changes keep the game in
            // progress.
            if (!started) { reset(); started = true }
        }
        private var started = false

        private val allEdges = ArrayList<Edge>()

        private fun buildEdgeList() {
            // Horizontal edges come first, then vertical ones; aiPick takes the first completing
            // edge in this order.
            for (r in 0..rows) for (c in 0 until cols) allEdges.add(Edge(true, r, c))
            for (r in 0 until rows) for (c in 0..cols) allEdges.add(Edge(false, r, c))
        }

        private fun reset() {
            for (r in hEdge) r.fill(false)
            for (r in vEdge) r.fill(false)
            for (r in hOwner) r.fill(0)
            for (r in vOwner) r.fill(0)
            for (r in boxOwner) r.fill(0)
            current = 1; scoreH = 0; scoreA = 0
            gameOver = false; restartTimer = 0f; lastEdge = null
            rebuildLabels()
        }

        private var lastEdge: Edge? = null

        override fun onTouchInput(event: MotionEvent) {
            // Only the first press counts, so moving or lifting the finger cannot claim a second
            // edge.
            if (event.actionMasked != MotionEvent.ACTION_DOWN) return
            // A tap on a finished game restarts it at once, before any auto-restart delay.
            if (gameOver) { reset(); return }
            // In single-player mode taps are ignored while it is the AI's turn.
            if (!theme.pvp && current != 1) return

            val e = nearestFreeEdge(event.x, event.y) ?: return
            val gained = claim(e, current)
            if (gained == 0) {
                current = if (current == 1) 2 else 1
                // Gives the AI a 0.55 s pause before its first move; onUpdate counts it down.
                if (!theme.pvp && current == 2) aiTimer = 0.55f
            }
            // Runs after every claim so that filling the last box ends the game.
            checkEnd()
        }

        private fun nearestFreeEdge(px: Float, py: Float): Edge? {
            var best: Edge? = null
            // Only free edges whose midpoint is within half a cell count, e.g. 97.5 px when cell
            // is 195; a farther tap returns null and does nothing.
            var bestD = cell * 0.5f
            for (e in allEdges) {
                if (isSet(e)) continue
                val (mx, my) = midpoint(e)
                val d = hypot(px - mx, py - my)
                // A strict comparison means that on a tie the edge earlier in allEdges wins.
                if (d < bestD) { bestD = d; best = e }
            }
            return best
        }

        override fun onUpdate(dt: Float) {
            // The AI acts only in single-player mode on its own turn; in PvP this method only
            // handles the restart.
            if (!gameOver && current == 2 && !theme.pvp) {
                aiTimer -= dt
                if (aiTimer <= 0f) {
                    val e = aiPick()
                    if (e != null) {
                        val gained = claim(e, 2)
                        checkEnd()
                        // If this claim ended the game, current is left unchanged.
                        if (!gameOver) {
                            if (gained > 0) aiTimer = 0.45f   // AI keeps going after a box
                            else current = 1
                        }
                    } else current = 1
                }
            }
            // With auto-restart on, a finished game restarts after a short pause.
            if (gameOver && theme.autoRestart) {
                // reset sets this back to 0, so the 3 s pause starts again after each game.
                restartTimer += dt
                if (restartTimer > 3f) reset()
            }
        }

        /**
         * AI: prefer an edge that completes a box; else a safe edge (one that
         * doesn't give a box a third side); else any.
         */
        private fun aiPick(): Edge? {
            // Rebuilt on each AI move by scanning all 49 edges.
            val free = allEdges.filter { !isSet(it) }
            if (free.isEmpty()) return null
            // 1) completes a box?
            free.firstOrNull { simulateGain(it) > 0 }?.let { return it }
            // 2) safe?
            val safe = free.filter { !makesThreeSided(it) }
            // A safe edge is picked at random so the AI does not repeat one pattern.
            if (safe.isNotEmpty()) return safe[Random.nextInt(safe.size)]
            // When every free edge gives some box a third side, the AI gives one away at random.
            return free[Random.nextInt(free.size)]
        }

        // --- edge helpers ---
        private fun isSet(e: Edge) = if (e.isH) hEdge[e.r][e.c] else vEdge[e.r][e.c]

        private fun setEdge(e: Edge, owner: Int) {
            // Used by claim with a real owner and by the AI tests with owner 0.
            if (e.isH) { hEdge[e.r][e.c] = true; hOwner[e.r][e.c] = owner }
            else { vEdge[e.r][e.c] = true; vOwner[e.r][e.c] = owner }
        }

        /** Place an edge; returns how many boxes the player completed. */
        private fun claim(e: Edge, owner: Int): Int {
            setEdge(e, owner)
            lastEdge = e
            var gained = 0
            // Each edge borders one or two boxes, and only those can be completed by it.
            for ((br, bc) in adjacentBoxes(e)) {
                // A box scores only when this edge is its fourth side and it has no owner yet, so
                // one edge can score 0, 1 or 2 boxes.
                if (boxOwner[br][bc] == 0 && sides(br, bc) == 4) {
                    boxOwner[br][bc] = owner
                    gained++
                    if (owner == 1) scoreH++ else scoreA++
                }
            }
            if (gained > 0) rebuildLabels()
            return gained
        }

        private fun adjacentBoxes(e: Edge): List<Pair<Int, Int>> {
            val out = ArrayList<Pair<Int, Int>>(2)
            if (e.isH) {
                // Example: a horizontal edge on dot row 0 has only box (0, c) below it; one on dot
                // row 5 has only box (4, c) above it.
                if (e.r - 1 in 0 until rows) out.add((e.r - 1) to e.c)
                if (e.r in 0 until rows) out.add(e.r to e.c)
            } else {
                // A vertical edge on dot column 0 has only box (r, 0); one on column 4 has only
                // box (r, 3).
                if (e.c - 1 in 0 until cols) out.add(e.r to (e.c - 1))
                if (e.c in 0 until cols) out.add(e.r to e.c)
            }
            return out
        }

        private fun sides(r: Int, c: Int): Int {
            var n = 0
            // Box (r, c) is bounded by hEdge[r][c] above, hEdge[r+1][c] below, vEdge[r][c] on the
            // left and vEdge[r][c+1] on the right.
            if (hEdge[r][c]) n++
            if (hEdge[r + 1][c]) n++
            if (vEdge[r][c]) n++
            if (vEdge[r][c + 1]) n++
            return n
        }

        private fun simulateGain(e: Edge): Int {
            // Sets the edge for a moment, counts the boxes it would close and then clears it. The
            // edge must be free beforehand (aiPick passes only free edges), or the undo would
            // erase a real move.
            setEdge(e, 0)
            var g = 0
            for ((br, bc) in adjacentBoxes(e)) if (boxOwner[br][bc] == 0 && sides(br, bc) == 4) g++
            // undo the trial edge
            if (e.isH) { hEdge[e.r][e.c] = false; hOwner[e.r][e.c] = 0 }
            else { vEdge[e.r][e.c] = false; vOwner[e.r][e.c] = 0 }
            return g
        }

        private fun makesThreeSided(e: Edge): Boolean {
            setEdge(e, 0)
            var bad = false
            for ((br, bc) in adjacentBoxes(e)) {
                // A third side lets the opponent take the box next turn; for example, adding the
                // right side to a box that already has its top and left is unsafe.
                if (boxOwner[br][bc] == 0 && sides(br, bc) == 3) bad = true
            }
            if (e.isH) { hEdge[e.r][e.c] = false; hOwner[e.r][e.c] = 0 }
            else { vEdge[e.r][e.c] = false; vOwner[e.r][e.c] = 0 }
            return bad
        }

        private fun checkEnd() {
            // The game ends once all 20 boxes are owned; a 10–10 split shows as a draw.
            if (boxOwner.all { row -> row.all { it != 0 } }) gameOver = true
        }

        // Keeps the RGB bits and replaces the alpha byte; 140 is about 55% opacity and 70 about
        // 27%.
        private fun withAlpha(color: Int, a: Int) = (color and 0x00FFFFFF) or (a shl 24)

        override fun onDrawFrame(canvas: Canvas) {
            val p = theme.palette

            bgPaint.color = p.background
            dotPaint.color = p.textSecondary
            emptyEdge.color = withAlpha(p.grid, 140)

            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

            // status + scores
            statusPaint.color = when {
                // After the game the status text takes the winner's colour; during play it is
                // textPrimary on owner 1's turn and textSecondary otherwise.
                gameOver && scoreH > scoreA -> p.primary
                gameOver && scoreA > scoreH -> p.secondary
                gameOver -> p.textPrimary
                current == 1 -> p.textPrimary
                else -> p.textSecondary
            }
            // Drawn half a cell above the top row of dots.
            canvas.drawText(statusText(), width / 2f, originY - cell * 0.5f, statusPaint)

            // filled boxes
            for (r in 0 until rows) for (c in 0 until cols) {
                if (boxOwner[r][c] != 0) {
                    boxPaint.color = withAlpha(
                        if (boxOwner[r][c] == 1) p.primary else p.secondary, 70
                    )
                    val x = originX + c * cell
                    val y = originY + r * cell
                    // Inset by dotR on each side so the tint stays inside the dots and edges.
                    canvas.drawRect(x + dotR, y + dotR, x + cell - dotR, y + cell - dotR, boxPaint)
                }
            }

            // edges
            for (e in allEdges) drawEdge(canvas, e, p)

            // dots
            for (r in 0..rows) for (c in 0..cols) {
                // Dots are drawn last so they cover the ends of the edge lines.
                canvas.drawCircle(originX + c * cell, originY + r * cell, dotR, dotPaint)
            }

            // scores
            labelPaint.color = p.primary
            // Score labels sit 0.55 cell below the bottom dot row, P1 0.9 cell in from the left
            // and P2 0.9 cell in from the right.
            canvas.drawText(p1Label, originX + cell * 0.9f, originY + rows * cell + cell * 0.55f,
                labelPaint)
            labelPaint.color = p.secondary
            canvas.drawText(p2Label, originX + cols * cell - cell * 0.9f,
                originY + rows * cell + cell * 0.55f, labelPaint)
        }

        // Game-over cases are checked first, and PvP wording before single-player wording.
        private fun statusText(): String = when {
            gameOver && theme.pvp && scoreH > scoreA -> "Player 1 wins!  Tap to play again"
            gameOver && theme.pvp && scoreA > scoreH -> "Player 2 wins!  Tap to play again"
            gameOver && theme.pvp -> "Draw.  Tap to play again"
            gameOver && scoreH > scoreA -> "You win!  Tap to play again"
            gameOver && scoreA > scoreH -> "AI wins.  Tap to play again"
            gameOver -> "Draw.  Tap to play again"
            current == 1 -> if (theme.pvp) "Player 1 — your move" else "Your turn"
            else -> if (theme.pvp) "Player 2 — your move" else "Thinking…"
        }

        private fun drawEdge(canvas: Canvas, e: Edge, p: GamePalette) {
            val set = isSet(e)
            // One shared paint is recoloured for each claimed edge just before it is drawn.
            val paint = if (set) edgePaint.apply {
                color = if ((if (e.isH) hOwner[e.r][e.c] else vOwner[e.r][e.c]) == 1) p.primary
                            else p.secondary
            } else emptyEdge
            if (e.isH) {
                val x = originX + e.c * cell; val y = originY + e.r * cell
                // Shortened by dotR at both ends so the line starts and stops at the dot edges.
                canvas.drawLine(x + dotR, y, x + cell - dotR, y, paint)
            } else {
                val x = originX + e.c * cell; val y = originY + e.r * cell
                canvas.drawLine(x, y + dotR, x, y + cell - dotR, paint)
            }
        }

        // Used for tap hit-testing; e.g. horizontal edge (0, 1) with cell 195 and origin (110,
        // 512.5) has its midpoint at (402.5, 512.5).
        private fun midpoint(e: Edge): Pair<Float, Float> = if (e.isH) {
            (originX + e.c * cell + cell / 2f) to (originY + e.r * cell)
        } else {
            (originX + e.c * cell) to (originY + e.r * cell + cell / 2f)
        }
    }
}
