/*
 * Renders a three-point cash chart to PNG and reads it back. The test checks the 520 by 260 size,
 * checks that both asserted series colours appear in some pixel, and confirms that label and value
 * lists of different lengths throw IllegalArgumentException.
 */
package app.host.artifact

import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChartRendererTest {

    @Test
    fun `the cash-movement chart is a PNG with blue gains and red losses, and misaligned series are refused`(@TempDir dir: Path) {
        val out = File(dir.toFile(), "runway.png")
        ChartRenderer().renderCashRunwayChart(listOf("Jan", "Feb", "Mar"), listOf(120.0, -40.5, 60.0), "EUR", out)
        val image = ImageIO.read(out)
        assertEquals(520 to 260, image.width to image.height)
        // The alpha byte is masked off so that only RGB values are compared.
        val colours = (0 until image.width).flatMap { x -> (0 until image.height).map { y -> image.getRGB(x, y) and 0xffffff } }.toSet()
        assertTrue(0x1971c2 in colours && 0xc92a2a in colours)
        assertThrows(IllegalArgumentException::class.java) {
            ChartRenderer().renderCashRunwayChart(listOf("Jan"), listOf(1.0, 2.0), "EUR", File(dir.toFile(), "bad.png"))
        }
    }
}
