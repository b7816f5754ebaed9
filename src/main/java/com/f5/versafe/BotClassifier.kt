package com.f5.versafe

/**
 * bScore plus cScore exactly reaches threshold 4.
 */
private val queueSize = 100
private val aScore = 1
private val bScore = 2
private val cScore = 2
private val threshold = 4

internal enum class BotClassifierResult { VALID, BOT }

/**
 * Tells a person's touches from a machine's. Each touch scores the signs of a machine-made stream
 * that it shows, compared with the last [queueSize] touches:
 * - [aScore]: it lands exactly where one of them landed;
 * - [bScore]: it comes after the same interval as the touch before it, as a timer's would;
 * - [cScore]: it carries no pressure.
 * A touch whose score reaches [threshold] is BOT, else VALID.
 */
internal class BotClassifier {
    private class Touch(val x: Float, val y: Float, val dt: Long)

    private val touches = ArrayDeque<Touch>()

    fun addEvent(x: Float, y: Float, dt: Long, press: Float): BotClassifierResult {
        var score = 0
        if (touches.any { it.x == x && it.y == y }) {
            score += aScore
        }
        if (touches.lastOrNull()?.dt == dt) {
            score += bScore
        }
        if (press == 0f) {
            score += cScore
        }
        touches.addLast(Touch(x, y, dt))
        if (touches.size > queueSize) {
            touches.removeFirst()
        }
        return if (score >= threshold) BotClassifierResult.BOT else BotClassifierResult.VALID
    }
}
