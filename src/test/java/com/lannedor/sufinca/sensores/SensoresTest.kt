/*
 * Covers sensor readings in two classes. SensoresScreenTest runs the app under Robolectric, writes
 * readings into the cloud lecturas subcollection of a synced plot, and checks the live screen, its
 * alerts and the history list. ReglasSensoresTest calls alertasDe and haceCuanto directly, with no
 * app running. sensoresDe taps a plot by name, then its Sensores entry, and waits for the screen
 * titled with that name.
 */
package com.lannedor.sufinca.sensores

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.google.firebase.firestore.FirebaseFirestore
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.data.LoteEntity
import com.lannedor.sufinca.esperarTexto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 25: readings a field node writes show live on the plot's sensors screen. */
@RunWith(RobolectricTestRunner::class)
class SensoresScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("x@y.co")).around(compose)

    private fun sensoresDe(nombre: String) {
        compose.onNodeWithText(nombre).performClick()
        compose.esperarTexto("Sensores")
        compose.onNodeWithText("Sensores").performScrollTo().performClick()
        compose.esperarTexto("Sensores · $nombre")
    }

    @Test
    fun lecturasEnVivo() {
        compose.esperarTexto("Mis lotes")
        val app = compose.activity.application as SuFincaApp
        val dao = app.baseDatos.loteDao()
        val id = runBlocking { app.loteRepository.guardar("Potrero", "Pasto", 2.0, null, null, "") }
        // the plot goes up to the cloud 3 s after it is saved
        compose.waitUntil(10_000) { runBlocking { dao.obtenerPorId(id)!!.idRemoto } != null }
        // idRemoto names the cloud document whose lecturas subcollection the screen reads.
        val remoto = runBlocking { dao.obtenerPorId(id)!!.idRemoto!! }
        // written straight to the local store after that sync, so no sync takes it up
        runBlocking { dao.insertar(LoteEntity(nombre = "Nuevo", cultivo = "", hectareas = 1.0, ownerUid = app.authManager.uidActual)) }

        compose.esperarTexto("Nuevo")
        sensoresDe("Nuevo")
        compose.esperarTexto("Este lote aún no está en la nube", substring = true)
        // The two back presses leave the sensors screen and then the plot's screen, so the list
        // with Potrero shows again.
        repeat(2) { compose.onNodeWithContentDescription("Volver").performClick(); compose.waitForIdle() }
        sensoresDe("Potrero")
        compose.esperarTexto("Todavía no han llegado lecturas de los sensores de este lote.")

        val lecturas = FirebaseFirestore.getInstance().collection("lotes").document(remoto).collection("lecturas")
        val ahora = System.currentTimeMillis()
        // This reading is 20 minutes old, so the header reads hace 20 min; 3.2 °C, 22 % soil
        // moisture and 15 % battery each fall below a threshold tested in ReglasSensoresTest.
        lecturas.add(mapOf("ts" to ahora - 20 * 60_000, "tempAmb" to 3.2, "humSuelo" to 22.0, "bateria" to 15, "dispositivoId" to "n1"))
        // 49 earlier ones, half an hour apart, 11° to 59°: only the 47 newest of them fit in 48
        for (i in 1..49) lecturas.add(mapOf("ts" to ahora - (20 + 30 * i) * 60_000L, "tempAmb" to 10.0 + i))
        compose.esperarTexto("Última lectura: hace 20 min")
        compose.onNodeWithText("Temperatura: 3.2 °C").assertExists()
        val lista = compose.onNode(hasScrollAction())
        for (aviso in listOf("Riesgo de helada: 3.2 °C", "La tierra está seca (22% de humedad)", "Batería baja del sensor (15%). Visite el nodo n1.")) {
            lista.performScrollToNode(hasText(aviso, substring = true))
        }
        // Indexes 5 and 51 are 46 rows apart, as are 11° (i = 1) and 57° (i = 47), so the history
        // has one row per reading, newest first.
        lista.performScrollToIndex(5)
        compose.onNodeWithText("11°", substring = true).assertExists()
        lista.performScrollToIndex(51)
        compose.onNodeWithText("57°", substring = true).assertExists()
        // 58° is i = 48, the first reading past the cap.
        compose.onNodeWithText("58°", substring = true).assertDoesNotExist()
    }
}

/** The plain-language alerts of a reading and the "hace …" of its time. */
class ReglasSensoresTest {
    /**
     * Keeps only the first word of each message, its emoji, paired with whether the alert is
     * grave.
     */
    private fun avisos(l: LecturaSensor?) = alertasDe(l).map { it.mensaje.substringBefore(" ") to it.grave }

    @Test
    fun umbralesDeLasAlertas() {
        assertEquals(emptyList<Any>(), avisos(null))
        assertEquals(emptyList<Any>(), avisos(LecturaSensor()))
        // At exactly 30 % soil moisture, 5 °C and 20 % battery no alert fires, while 0.1 below
        // each fires one, so every threshold is strict; only the battery alert is not grave.
        assertEquals(emptyList<Any>(), avisos(LecturaSensor(humSuelo = 30.0, tempAmb = 5.0, bateria = 20.0)))
        assertEquals(listOf("⚠️" to true, "🥶" to true, "🔋" to false),
            avisos(LecturaSensor(humSuelo = 29.9, tempAmb = 4.9, bateria = 19.9)))
    }

    @Test
    fun haceCuanto() {
        val ahora = System.currentTimeMillis()
        // A time of 0 counts as no reading.
        assertEquals("sin datos", haceCuanto(0))
        // A time 10 minutes in the future still reads as now rather than as a negative age.
        assertEquals("ahora mismo", haceCuanto(ahora + 600_000))
        // Units are cut down, not rounded: 119 s gives 1 min, 150 min gives 2 h, and 3 days plus 1
        // minute gives 3 days.
        assertEquals("hace 1 min", haceCuanto(ahora - 119_000))
        assertEquals("hace 2 h", haceCuanto(ahora - 150 * 60_000L))
        assertEquals("hace 3 días", haceCuanto(ahora - 3 * 24 * 3_600_000L - 60_000))
    }
}
