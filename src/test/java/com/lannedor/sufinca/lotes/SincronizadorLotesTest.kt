/*
 * Provides reflection-based helpers that run the app's sync objects to completion, swap their
 * Firestore instance for one that always fails, and act at an exact moment in a sync. These
 * helpers then drive the plot sync through adoption, uploads, downloads, last-write-wins
 * conflicts, queued deletes and remote deletes. sincronizar starts a sync and then joins the
 * private Job it leaves in trabajoPendiente, so each test reads results only after the run has
 * finished. alCambiar hooks a snapshot listener on a cloud query to inject a local write while a
 * sync is still under way, which tests races that a sequential test cannot reach.
 */
package com.lannedor.sufinca.lotes

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.data.LoteEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs each sync now (sincronizarAhora) and waits for it to end. */
internal fun sincronizar(vararg sincronizadores: Any) = sincronizadores.forEach { s ->
    s.javaClass.getMethod("sincronizarAhora").invoke(s)
    // trabajoPendiente is private, so it is opened by reflection and cast to the Job that
    // sincronizarAhora left there.
    val trabajo = s.javaClass.getDeclaredField("trabajoPendiente").apply { isAccessible = true }
    // Joining blocks until this sync ends, so the syncs given run strictly one after another in
    // argument order.
    runBlocking { (trabajo.get(s) as Job).join() }
}

/** Points a sync at [nube] (a cloud that can't be reached, or the stand-in again). */
internal fun usarNube(sincronizador: Any, nube: FirebaseFirestore) =
    sincronizador.javaClass.getDeclaredField("db").apply { isAccessible = true }.set(sincronizador, nube)

/**
 * Every collection() call fails with IllegalStateException from error(), so any sync pointed at
 * this instance fails at its first cloud access.
 */
internal val sinConexion = object : FirebaseFirestore() {
    override fun collection(path: String): CollectionReference = error("sin conexión")
}

internal fun nubeLotes() = FirebaseFirestore.getInstance().collection("lotes")

/** Runs [accion] once, on the writing thread (a sync's), at the first change of [consulta]'s document ids that [cuando] takes. */
internal fun alCambiar(consulta: Query, cuando: (List<String>) -> Boolean, accion: suspend () -> Unit): ListenerRegistration {
    // The hecho flag makes the action run at most once, however many snapshots arrive afterwards.
    var hecho = false
    return consulta.addSnapshotListener { snap, _ ->
        if (!hecho && cuando(snap!!.documents.map { it.id })) { hecho = true; runBlocking { accion() } }
    }
}

/** Job 13 and its rules, signed in as x@y.co. */
@RunWith(RobolectricTestRunner::class)
class SincronizadorLotesTest {
    @get:Rule val sesion = EstadoLimpio("x@y.co")
    private val app = ApplicationProvider.getApplicationContext<SuFincaApp>()
    private val dao get() = app.baseDatos.loteDao()
    private val uid get() = app.authManager.uidActual!!
    private fun locales() = runBlocking { dao.obtenerPorDueno(uid) }.associateBy { it.nombre }

    /** Plots A and B, created and synced. */
    private fun dosLotesSincronizados(): Pair<LoteEntity, LoteEntity> {
        // Both plots are saved before one sync, so they are uploaded together and come back with
        // remote ids.
        runBlocking {
            app.loteRepository.guardar("A", "Café", 1.0, null, null, "")
            app.loteRepository.guardar("B", "Café", 1.0, null, null, "")
        }
        sincronizar(app.sincronizador)
        return locales().let { it.getValue("A") to it.getValue("B") }
    }

    @Test
    fun adoptaHuerfanosSubeLosNuevosYBajaLosDeLaNube() {
        runBlocking {
            // Inserted through the DAO with no owner, so it is an orphan that the sync must adopt
            // for the signed-in user.
            dao.insertar(LoteEntity(nombre = "De antes", cultivo = "Café", hectareas = 1.0))
            app.loteRepository.guardar("Nuevo", "Maíz", 2.0, null, null, "")
        }
        nubeLotes().document("n1").set(mapOf("ownerUid" to uid, "nombre" to "De la nube", "hectareas" to 3.5, "updatedAt" to 5L))
        // Owned by another uid, so the download must skip it; only n1 becomes a local plot.
        nubeLotes().document("n2").set(mapOf("ownerUid" to "otro", "nombre" to "Ajeno", "updatedAt" to 5L))
        sincronizar(app.sincronizador)

        val lotes = locales()
        assertEquals(setOf("De antes", "Nuevo", "De la nube"), lotes.keys)
        assertTrue(runBlocking { dao.obtenerHuerfanos() }.isEmpty())
        assertEquals(3.5, lotes.getValue("De la nube").hectareas, 0.0)
        for (nombre in listOf("De antes", "Nuevo")) {
            val enNube = nubeLotes().document(lotes.getValue(nombre).idRemoto!!).get().result
            assertEquals(nombre, enNube.getString("nombre"))
            assertEquals(uid, enNube.getString("ownerUid"))
        }
    }

    @Test
    fun ganaLaUltimaEscrituraEnAmbosSentidos() {
        val (a, b) = dosLotesSincronizados()
        // A is newer in the cloud; B is edited on the phone after its cloud copy.
        nubeLotes().document(a.idRemoto!!).set(mapOf("cultivo" to "Cacao", "updatedAt" to a.updatedAt + 1), SetOptions.merge())
        // The pause makes sure B's edit gets a later timestamp than the one stored at its last
        // sync, so the phone copy counts as newer.
        Thread.sleep(2)
        runBlocking { app.loteRepository.actualizar(b.copy(cultivo = "Yuca")) }
        sincronizar(app.sincronizador)

        // A's cloud updatedAt is one more than the local value, so the cloud crop replaces the
        // phone's.
        assertEquals("Cacao", locales().getValue("A").cultivo)
        assertEquals("Yuca", nubeLotes().document(b.idRemoto!!).get().result.getString("cultivo"))
    }

    @Test
    fun losBorradosPendientesSeEnvianPrimeroYSobrevivenUnFallo() {
        runBlocking { app.loteRepository.guardar("A", "Café", 1.0, null, null, "") }
        sincronizar(app.sincronizador)
        val a = locales().getValue("A")
        runBlocking { app.loteRepository.eliminar(a) }
        val cola = app.getSharedPreferences("sufinca_sync", Context.MODE_PRIVATE)

        usarNube(app.sincronizador, sinConexion)
        sincronizar(app.sincronizador)
        // The failed sync keeps A's remote id in the plot queue, and the cloud document still
        // exists.
        assertEquals(setOf(a.idRemoto), cola.getStringSet("borrados_$uid", null))
        assertTrue(nubeLotes().document(a.idRemoto!!).get().result.exists())

        usarNube(app.sincronizador, FirebaseFirestore.getInstance())
        sincronizar(app.sincronizador)
        // After success the plot queue key is removed entirely, unlike the record queue, which is
        // left as an empty set.
        assertNull(cola.getStringSet("borrados_$uid", null))
        assertTrue(!nubeLotes().document(a.idRemoto!!).get().result.exists())
        // Sent before the download, so the plot does not come back.
        assertTrue(locales().isEmpty())
    }

    @Test
    fun unLoteNuevoDuranteLaSubidaNoLaCortaNiDuplicaOtro() {
        runBlocking { app.loteRepository.guardar("A", "Café", 1.0, null, null, "") }
        // Saves B the moment the first upload appears in the cloud, in the middle of the sync that
        // uploads A.
        val escucha = alCambiar(nubeLotes(), { it.isNotEmpty() }) { app.loteRepository.guardar("B", "Maíz", 1.0, null, null, "") }
        sincronizar(app.sincronizador)
        escucha.remove()
        sincronizar(app.sincronizador)
        // The sorted names must be exactly A and B: the late insert neither cut off A's upload nor
        // produced a second copy.
        assertEquals(listOf("A", "B"), nubeLotes().get().result.documents.map { it.getString("nombre") }.sorted())
    }

    @Test
    fun unBorradoDuranteLaSincronizacionNoSePierdeNiVuelve() {
        val (a, b) = dosLotesSincronizados()
        runBlocking { app.loteRepository.eliminar(a) }
        // B is deleted on the phone just as the sync sends A's delete, after it read the queue.
        val escucha = alCambiar(nubeLotes(), { a.idRemoto !in it }) { app.loteRepository.eliminar(b) }
        sincronizar(app.sincronizador)
        escucha.remove()
        assertTrue(locales().isEmpty())
        sincronizar(app.sincronizador)
        assertTrue(nubeLotes().get().result.documents.isEmpty())
    }

    @Test
    fun unLoteBorradoEnOtroCelularSeBorraAqui() {
        runBlocking { app.loteRepository.guardar("A", "Café", 1.0, null, null, "") }
        sincronizar(app.sincronizador)
        val a = locales().getValue("A")
        // The document is deleted directly in the cloud, as another device would do, and the next
        // sync must remove the local plot.
        nubeLotes().document(a.idRemoto!!).delete()
        sincronizar(app.sincronizador)
        assertTrue(locales().isEmpty())
        assertTrue(nubeLotes().get().result.documents.isEmpty())
    }
}
