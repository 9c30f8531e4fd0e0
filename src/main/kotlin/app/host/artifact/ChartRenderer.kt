package app.host.artifact

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs

/**
 * Draws the representative cash-movement bar chart with java.awt and encodes it
 * to a PNG, then writes it to a file. Contains no Spring dependency.
 *
 * Positive net movement is drawn upward in blue and negative movement downward
 * in red, along a flat zero line, with a y-axis label taken from the currency
 * and an x-axis labelled by the period names.
 */
class ChartRenderer {

    /**
     * Renders a bar chart for [periods] against [netMovement] and writes it as a
     * PNG to [outFile]. [periods] and [netMovement] must be the same length.
     */
    fun renderCashRunwayChart(
        periods: List<String>,
        netMovement: List<Double>,
        currency: String,
        outFile: File,
        title: String = "Net cash movement by period ($currency)",
    ) {
        // Labels are read by the value's index, so a periods list shorter than the values would
        // fail partway through drawing.
        require(periods.size == netMovement.size) { "periods and values must align" }

        val width = 520
        val height = 260
        // A new TYPE_INT_RGB image starts all black, which is why the white fill comes first.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.color = Color.WHITE
            g.fillRect(0, 0, width, height)
            g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON,
            )

            val left = 56
            val right = width - 16
            val top = 34
            val bottom = height - 40

            // Title.
            g.color = Color(33, 37, 41)
            g.font = Font("SansSerif", Font.BOLD, 12)
            g.drawString(title, left, 20)

            // Axes.
            g.color = Color(120, 120, 120)
            g.drawLine(left, top, left, bottom)
            g.drawLine(left, bottom, right, bottom)
            g.font = Font("SansSerif", Font.PLAIN, 9)
            g.drawString(currency, 8, top + 4)
            g.drawString("period", right - 34, height - 8)

            // The floor of 1.0 keeps the scale divisor non-zero for an empty list or all-zero
            // values, and values below 1 are scaled against 1.
            val maxAbs = (netMovement.maxOfOrNull { abs(it) } ?: 1.0).coerceAtLeast(1.0)
            // The zero-line ratio below always reduces to 0.5, so with top 34 and bottom 220 the
            // line sits at y 127.
            val hasNegative = netMovement.any { it < 0 }
            // Bars grow upward from the zero line when there are no negative
            // values; when there are, the zero line sits mid-chart and negative
            // bars grow downward into the lower half.
            val zeroY = if (hasNegative) top + ((bottom - top) * (maxAbs / (2 * maxAbs))).toInt() else bottom
            if (hasNegative) {
                g.color = Color(200, 200, 200)
                g.drawLine(left, zeroY, right, zeroY)
            }

            // With 448 px and 4 periods, each slot is 112 px, and a bar starts 22 px into its slot
            // and is 67 px wide. The floor of 1 avoids dividing by zero.
            val slot = (right - left) / netMovement.size.coerceAtLeast(1)
            netMovement.forEachIndexed { i, v ->
                val barHeight = ((abs(v) / maxAbs) * ((bottom - top) / 2.0)).toInt().coerceAtLeast(2)
                // Bars scale to half the plot height (93 px at the maximum) even without
                // negatives. The 2 px minimum keeps a zero value visible as a short blue bar.
                val x = left + i * slot + slot / 5
                val w = slot * 3 / 5
                g.color = if (v >= 0) Color(25, 113, 194) else Color(201, 42, 42)
                val y = if (v >= 0) zeroY - barHeight else zeroY
                g.fillRect(x, y, w, barHeight)
                // X label.
                g.color = Color(73, 80, 87)
                val label = periods[i]
                // Subtracting label.length * 2 roughly centres a 9 pt label, and the floor of 4
                // keeps it on the canvas.
                g.drawString(label, (x + w / 2 - label.length * 2).coerceAtLeast(4), bottom + 12)
                // Value label.
                g.drawString(trimNum(v), (x + w / 2 - 12).coerceAtLeast(4), if (v >= 0) y - 4 else y + barHeight + 11)
            }
        } finally {
            g.dispose()
        }
        ImageIO.write(image, "PNG", outFile)
    }

    /**
     * Whole numbers print without a decimal, so 1200.0 becomes "1200", and other values get one
     * decimal place.
     */
    private fun trimNum(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.1f".format(v)
}
