/*
 * Pins the grid size calculator's outputs for a 1080-pixel-wide screen and checks that saving
 * sizes never raises a stored value.
 */
package app.gl.dialog

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sizes at the test screen's density of 1, where a dp is a pixel. */
@RunWith(RobolectricTestRunner::class)
class GridSizeCalculatorTest {
    private val calc = GridSizeCalculator.INSTANCE

    @Test
    fun computesEachGridsSizes() {
        // Expected arrays as the calculator returns them. The padded variant given 1012 × 810
        // gives the same array as the plain one given 1000 × 800.
        assertArrayEquals(intArrayOf(268, 206, 41, 206, 62, 270), calc.computeColumnSizes(1080, 4, 300, 250))
        assertArrayEquals(intArrayOf(335, 205, 68, 50, 285, 267), calc.computeFolderSizes(1080, 4, 50))
        assertArrayEquals(intArrayOf(296, 54, 164, 50, 246), calc.computeDockSizes(1080, 50))
        assertArrayEquals(intArrayOf(200, 153, 31, 153, 47, 200), calc.computeSizesForCount(1000, 800, 5, 4, 500))
        assertArrayEquals(intArrayOf(200, 153, 31, 153, 47, 200), calc.computeSizesWithPadding(1012, 810, 5, 4, 500))
    }

    @Test
    fun savingOnlyLowersTheStoredSizes() {
        // Needed here because saving writes to AppSettings.prefs.
        TestLauncher.reset()
        val prefs = AppSettings.prefs
        prefs.edit().putInt("IMGHEIGHT", 500).putInt("TXTSIZE", 100).putInt("HOMEIMGHEIGHT", 50).putInt("HOMETXTSIZE", 10).commit()
        calc.saveGridSizes(1012, 1000, 810)
        val stored = listOf("IMGHEIGHT", "TXTSIZE", "TXTHEIGHT", "HIDEDIMGHEIGHT", "HIDEDTXTSIZE", "HOMEIMGHEIGHT", "HOMETXTSIZE", "HOMETXTHEIGHT", "HEIGHTOFPAGE")
        // The preset 500 and 100 drop to 153 and 29. The home values 50 and 10 were already lower
        // and stay. HEIGHTOFPAGE takes the first argument, 1012.
        assertEquals(listOf(153, 29, 47, 153, 29, 50, 10, 150, 1012), stored.map { prefs.getInt(it, -1) })
    }
}
