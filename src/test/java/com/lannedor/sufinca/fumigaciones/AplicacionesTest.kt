/*
 * Covers spray records end to end: the form, the list and the running cost total on a plot's
 * screen, and then the sync of those records with the cloud. The UI test seeds a plot through the
 * repository and then drives the form through its validation order, a save, an edit and a delete,
 * checking the formatted total after each step. The sync tests call the plot sync before the
 * record sync, so records can be filed under their plot's remote id in the "aplicaciones"
 * subcollection. They then check last-write-wins in both directions, downloads of new cloud
 * records, and a pending-delete queue in SharedPreferences that must survive a failed sync and a
 * delete made while a sync is running.
 */
package com.lannedor.sufinca.fumigaciones

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.escribir
import com.lannedor.sufinca.esperarTexto
import com.lannedor.sufinca.tocar
import com.lannedor.sufinca.lotes.alCambiar
import com.lannedor.sufinca.lotes.nubeLotes
import com.lannedor.sufinca.lotes.sinConexion
import com.lannedor.sufinca.lotes.sincronizar
import com.lannedor.sufinca.lotes.usarNube
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 14 and 15, signed in as x@y.co. */
@RunWith(RobolectricTestRunner::class)
class AplicacionesTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("x@y.co")).around(compose)
    /**
     * The same application instance the activity runs in, so writes through its repositories show
     * up on the screen under test.
     */
    private val app = ApplicationProvider.getApplicationContext<SuFincaApp>()


    @Test
    fun registrarEditarYBorrarConSuCostoTotal() {
        compose.esperarTexto("Mis lotes")
        // Saved straight through the repository while the list is open, and then expected on
        // screen, so the list must observe the database.
        val lote = runBlocking { app.loteRepository.guardar("Potrero", "Maíz", 2.0, null, null, "") }
        compose.esperarTexto("Potrero"); compose.onNodeWithText("Potrero").performClick()
        compose.esperarTexto("Fumigaciones"); compose.tocar("Fumigaciones")
        // The total shows a non-breaking space after the peso sign and a dot as the thousands
        // separator, as in 30.000 below.
        compose.esperarTexto("Costo total: \$\u00a00")
        compose.onNodeWithText("Registrar aplicación").performClick()
        compose.esperarTexto("GUARDAR REGISTRO")
        // Validation goes in order: the product is required first, and the dose error only shows
        // once a product is chosen.
        compose.tocar("GUARDAR REGISTRO"); compose.esperarTexto("Elija el producto que echó.")
        compose.onNodeWithText("Toque aquí para elegir el producto").performScrollTo().performClick()
        compose.esperarTexto("ALTO 100 SL · Ciproconazol"); compose.onNodeWithText("ALTO 100 SL · Ciproconazol").performClick()
        compose.tocar("GUARDAR REGISTRO"); compose.esperarTexto("Escriba la dosis que aplicó.")
        // A comma decimal, which the list later shows back as "1,5 mL/ha".
        compose.escribir("Dosis por hectárea", "1,5")
        compose.onNodeWithText("Unidad de la dosis").performScrollTo().performClick()
        compose.esperarTexto("mL/ha"); compose.onNodeWithText("mL/ha").performClick()
        compose.escribir("Hectáreas fumigadas", "2"); compose.escribir("Costo en pesos", "30000"); compose.escribir("Nota (opcional)", "sin viento")
        compose.tocar("GUARDAR REGISTRO")

        // The entered 30000 is the record's whole cost; with one record the total is 30.000, not
        // multiplied by the 2 hectares.
        compose.esperarTexto("Costo total: \$\u00a030.000")
        for (texto in listOf("ALTO 100 SL", "Dosis: 1,5 mL/ha", "Área: 2 ha", "Nota: sin viento")) compose.esperarTexto(texto)
        val registro = runBlocking { app.aplicacionRepository.observarPorLote(lote).first() }.single()
        // The date is set to the current time when the record is saved, so it must lie within the
        // last minute.
        assertTrue(System.currentTimeMillis() - registro.fecha < 60_000)

        compose.onNodeWithText("ALTO 100 SL").performClick()
        // Tapping a record opens it in edit mode, and the form notes that the original date is
        // kept.
        compose.esperarTexto("(se conserva al editar)", substring = true)
        compose.escribir("Costo en pesos", "45000")
        compose.tocar("GUARDAR CAMBIOS")
        compose.esperarTexto("Costo total: \$\u00a045.000")
        val editado = runBlocking { app.aplicacionRepository.observarPorLote(lote).first() }.single()
        // Editing replaces the cost only: the id and the date must match the first save.
        assertEquals(listOf(registro.id, registro.fecha), listOf(editado.id, editado.fecha))

        compose.onNodeWithContentDescription("Eliminar").performClick()
        compose.onNodeWithText("Sí, eliminar").performClick()
        compose.esperarTexto("Aún no hay fumigaciones registradas en este lote.")
        compose.esperarTexto("Costo total: \$\u00a00")
    }
}

/** Job 16 and its rules. */
@RunWith(RobolectricTestRunner::class)
class SincronizadorAplicacionesTest {
    @get:Rule val sesion = EstadoLimpio("x@y.co")
    private val app = ApplicationProvider.getApplicationContext<SuFincaApp>()
    /**
     * A getter, so every use reads the app's current sync instance.
     */
    private val sinc get() = app.sincronizadorAplicaciones

    /** A synced plot with one synced record: (plot's remote id, the record). */
    private fun conUnRegistro() = runBlocking {
        val lote = app.loteRepository.guardar("Potrero", "Maíz", 2.0, null, null, "")
        app.aplicacionRepository.guardar(lote, 7L, "alto-100-sl", "ALTO 100 SL", 0.5, "L/ha", 2.0, 30000.0, "")
        sincronizar(app.sincronizador, sinc)
        app.baseDatos.loteDao().obtenerPorId(lote)!!.idRemoto!! to app.aplicacionRepository.observarPorLote(lote).first().single()
    }
    /**
     * Records live in an "aplicaciones" subcollection of their plot's cloud document.
     */
    private fun nube(loteRemoto: String) = nubeLotes().document(loteRemoto).collection("aplicaciones")

    @Test
    fun subeLosRegistrosBajoSuLote() {
        val (loteRemoto, registro) = conUnRegistro()
        assertEquals(loteRemoto, registro.loteIdRemoto)
        val enNube = nube(loteRemoto).document(registro.idRemoto!!).get().result
        // The date is stored as the Long 7L, so the number type must survive the upload.
        assertEquals(listOf("ALTO 100 SL", 30000.0, 7L), listOf("productoNombre", "costoTotal", "fecha").map(enNube::get))
    }

    @Test
    fun ganaLaUltimaEscrituraYBajanLosNuevos() {
        val (loteRemoto, registro) = conUnRegistro()
        runBlocking { app.aplicacionRepository.actualizar(registro.copy(notas = "del teléfono")) }
        // The phone copy was edited after its last upload, so this sync pushes the new note to the
        // cloud.
        sincronizar(sinc)
        assertEquals("del teléfono", nube(loteRemoto).document(registro.idRemoto!!).get().result.getString("notas"))

        // updatedAt is set to Long.MAX_VALUE, so the cloud copy is newer than any local timestamp
        // and must win on the next sync.
        nube(loteRemoto).document(registro.idRemoto!!).set(mapOf("notas" to "de la nube", "updatedAt" to Long.MAX_VALUE), SetOptions.merge())
        // A document the phone has never seen, built with the record's own map format, must be
        // downloaded as a new local record.
        nube(loteRemoto).document("otro").set(registro.copy(notas = "nuevo").aMapa())
        sincronizar(sinc)
        val locales = runBlocking { app.aplicacionRepository.observarPorLote(registro.loteIdLocal).first() }
        assertEquals(setOf("de la nube", "nuevo"), locales.map { it.notas }.toSet())
    }

    @Test
    fun elBorradoPendienteSobreviveUnFallo() {
        val (loteRemoto, registro) = conUnRegistro()
        runBlocking { app.aplicacionRepository.eliminar(registro) }
        // Pending record deletes are queued as "plotRemoteId|recordRemoteId" strings under a key
        // that includes the signed-in uid.
        val cola = app.getSharedPreferences("sufinca_sync_aplic", Context.MODE_PRIVATE)
        val clave = "borrados_aplic_${app.authManager.uidActual}"

        // With sinConexion, every collection() call throws, so the sync fails and the queued
        // delete must stay in place.
        usarNube(sinc, sinConexion)
        sincronizar(sinc)
        assertEquals(setOf("$loteRemoto|${registro.idRemoto}"), cola.getStringSet(clave, null))
        usarNube(sinc, FirebaseFirestore.getInstance())
        sincronizar(sinc)
        // After a successful sync the record queue holds an empty set, and the key itself is kept.
        assertTrue(cola.getStringSet(clave, null)!!.isEmpty())
        assertFalse(nube(loteRemoto).document(registro.idRemoto!!).get().result.exists())
        // The delete reached the cloud, so the download has nothing to bring back and the plot
        // stays empty on the phone.
        assertTrue(runBlocking { app.aplicacionRepository.observarPorLote(registro.loteIdLocal).first() }.isEmpty())
    }

    @Test
    fun unBorradoDuranteLaSincronizacionNoSePierdeNiVuelve() {
        val (loteRemoto, primero) = conUnRegistro()
        // A second record, dated 8, with no cost and the note "otro", which picks it out below.
        runBlocking { app.aplicacionRepository.guardar(primero.loteIdLocal, 8L, "alto-100-sl", "ALTO 100 SL", 1.0, "L/ha", 2.0, null, "otro") }
        sincronizar(sinc)
        val registros = { runBlocking { app.aplicacionRepository.observarPorLote(primero.loteIdLocal).first() } }
        val segundo = registros().single { it.notas == "otro" }
        runBlocking { app.aplicacionRepository.eliminar(primero) }
        // The second is deleted on the phone just as the sync sends the first's delete, after it read the queue.
        val escucha = alCambiar(nube(loteRemoto), { primero.idRemoto !in it }) { app.aplicacionRepository.eliminar(segundo) }
        sincronizar(sinc)
        escucha.remove()
        assertTrue(registros().isEmpty())
        // The second delete was queued after the first sync read the queue, so only this run sends
        // it; after it the cloud collection must be empty.
        sincronizar(sinc)
        assertTrue(nube(loteRemoto).get().result.documents.isEmpty())
    }
}
