/*
 * Tests the Room database, and the repositories built on it, under Robolectric with a signed-in
 * user. The first test writes a version-1 file by hand and lets AppDatabase.obtener migrate it. It
 * checks that the old row survives and that spray records are deleted along with their plot. The
 * second test inserts plots and records owned by the user, by another owner and by no one. It
 * checks which rows each DAO query and repository returns or changes for the current uid, and that
 * after sign-out the repositories show nothing and refuse to save.
 */
package com.lannedor.sufinca.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.SuFincaApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    @get:Rule val sesion = EstadoLimpio("x@y.co")
    private val app = ApplicationProvider.getApplicationContext<SuFincaApp>()

    @Test
    fun migraUnaBaseDeLaVersion1ALa4() {
        // The file is created at the database path under this name before obtener runs, so obtener
        // opens an existing file.
        val archivo = app.getDatabasePath("sufinca_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(archivo, null).use { v1 ->
            v1.execSQL("CREATE TABLE lotes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, nombre TEXT NOT NULL, " +
                "cultivo TEXT NOT NULL, hectareas REAL NOT NULL, latitud REAL, longitud REAL, notas TEXT NOT NULL, " +
                "fechaCreacion INTEGER NOT NULL)")
            v1.execSQL("INSERT INTO lotes (nombre, cultivo, hectareas, notas, fechaCreacion) VALUES (?, ?, ?, ?, ?)",
                arrayOf("Viejo", "Café", 1.5, "", 1000L))
            // Version 1 makes Room migrate the file upward instead of treating it as a new
            // database.
            v1.version = 1
        }
        val bd = AppDatabase.obtener(app)
        // The migrated row has no owner, so it is found among the orphans. Its updatedAt is filled
        // from fechaCreacion, 1000.
        val viejo = runBlocking { bd.loteDao().obtenerHuerfanos() }.single()
        assertEquals(LoteEntity(viejo.id, "Viejo", "Café", 1.5, notas = "", fechaCreacion = 1000L, updatedAt = 1000L), viejo)
        // Version 4's table of spray records is there, tied to its plot.
        runBlocking { bd.aplicacionDao().insertar(AplicacionEntity(loteIdLocal = viejo.id, productoNombre = "X")) }
        // Deleting the plot also removes its spray record, so the query below comes back empty.
        runBlocking { bd.loteDao().eliminar(viejo) }
        assertTrue(runBlocking { bd.aplicacionDao().observarPorLote(viejo.id).first() }.isEmpty())
    }

    @Test
    fun losDaosYRepositoriosFiltranPorDueno() {
        val uid = app.authManager.uidActual!!
        val lotes = app.baseDatos.loteDao()
        val aplicaciones = app.baseDatos.aplicacionDao()
        val (mio, ajeno, huerfano) = runBlocking {
            // Destructuring gives the ids of the plots owned by the user, by "otro" and by no one.
            // For the ownerless plot, nombre becomes the text "null".
            listOf(uid, "otro", null).map { lotes.insertar(LoteEntity(nombre = "$it", cultivo = "", hectareas = 1.0, ownerUid = it)) }
        }
        val propia = runBlocking {
            // There are two records on the user's plot, one for each uid, and first() keeps the
            // user's record id.
            listOf(uid, "otro").map { aplicaciones.insertar(AplicacionEntity(loteIdLocal = mio, ownerUid = it)) }.first()
        }
        runBlocking {
            assertEquals(listOf(mio), lotes.obtenerPorDueno(uid).map { it.id })
            assertEquals(listOf(mio), lotes.observarPorDueno(uid).first().map { it.id })
            assertEquals(listOf(huerfano), lotes.obtenerHuerfanos().map { it.id })
            // observarPorIdYDueno also returns the ownerless plot for this user, but returns null
            // for another owner's plot.
            assertEquals(huerfano, lotes.observarPorIdYDueno(huerfano, uid).first()?.id)
            assertNull(lotes.observarPorIdYDueno(ajeno, uid).first())
            assertEquals(listOf(propia), aplicaciones.obtenerSinSincronizar(uid).map { it.id })
            assertEquals(listOf(propia), aplicaciones.obtenerPorDuenoYLote(uid, mio).map { it.id })

            val repo = app.loteRepository
            assertEquals(listOf(mio), repo.lotes.first().map { it.id })
            assertNull(repo.observarLote(ajeno).first())
            val otro = lotes.obtenerPorId(ajeno)!!
            // Updating and then deleting another owner's plot through the repository leaves it as
            // it was, which the equality check confirms.
            repo.actualizar(otro.copy(nombre = "cambiado"))
            repo.eliminar(otro)
            assertEquals(otro, lotes.obtenerPorId(ajeno))
            assertEquals(listOf(propia), app.aplicacionRepository.observarPorLote(mio).first().map { it.id })

            // After sign-out, the repositories show nothing, and guardar returns -1 instead of an
            // id.
            FirebaseAuth.getInstance().signOut()
            assertTrue(repo.lotes.first().isEmpty())
            assertEquals(-1L, repo.guardar("Sin sesión", "", 1.0, null, null, ""))
            assertTrue(app.aplicacionRepository.observarPorLote(mio).first().isEmpty())
            assertEquals(-1L, app.aplicacionRepository.guardar(mio, 0L, "x", "X", 1.0, "L/ha", null, null, ""))
        }
    }
}
