package com.lannedor.sufinca

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start of the app (README): MainActivity under Robolectric, with the stand-ins of stubs/; prints the first screen. */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun arrancar() {
        com.lannedor.sufinca.stubs.ServiciosLocales.iniciar() // the semáforo's weather and place services, on loopback
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
