/*
 * Checks how the product and aircraft catalogues load from bundled JSON assets. contextoConAssets
 * builds a context whose assets come from a temporary zip read as an APK, so each test can hand
 * the repositories exact JSON, or no file at all. The JSON is assembled from small template
 * functions. The asserted lists show that a product is kept only when it is marked verified and
 * has at least one use. They also show that loading stops at the first entry that cannot be
 * parsed, and that a missing file yields empty lists.
 */
package com.lannedor.sufinca.calculadora

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import com.lannedor.sufinca.calculadora.model.RepositorioAeronaves
import com.lannedor.sufinca.calculadora.model.RepositorioProductos
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A context (its own application context) whose assets are just [archivos], stored uncompressed as openFd needs. */
internal fun contextoConAssets(vararg archivos: Pair<String, ByteArray>): Context {
    // deleteOnExit removes the temporary file only when the JVM exits, so these files remain for
    // the rest of the test run.
    val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
    ZipOutputStream(apk.outputStream()).use { zip ->
        for ((nombre, datos) in archivos) {
            zip.putNextEntry(ZipEntry("assets/$nombre").apply {
                // A STORED entry needs its size and CRC set before writing, because the stream
                // cannot compute them for uncompressed data.
                method = ZipEntry.STORED; size = datos.size.toLong(); crc = CRC32().apply { update(datos) }.value
            })
            zip.write(datos)
        }
    }
    // The asset manager reads the zip as an APK, which is why every entry is placed under assets/.
    val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
    return object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        override fun getAssets() = assets
        // Returning the wrapper itself means code that switches to the application context still
        // sees these assets rather than the real app's.
        override fun getApplicationContext() = this
    }
}

@RunWith(RobolectricTestRunner::class)
class CatalogosTest {
    /**
     * The dose is inserted as raw JSON text, so passing a quoted word turns dosisMin into a string
     * and makes that use unreadable.
     */
    private fun uso(dosis: String = "1") =
        """{"cultivo":"Papa","plaga":"Gota","dosisMin":$dosis,"dosisMax":2,"unidadDosis":"kg/ha","volumenAguaL_ha":null,"periodoCarenciaDias":null,"notas":null}"""
    private fun producto(id: String, resto: String) =
        """{"id":"$id","nombreComercial":"N","ingredienteActivo":"I","concentracion":"C","formulacion":"F","registroIca":"1","titular":"T","categoriaToxicologica":"III","fuente":"E",$resto}"""

    @Test
    fun productosSoloVerificadosConUsosYHastaElPrimerUsoIlegible() {
        val json = listOf(
            producto("bueno", """"verificado":true,"usos":[${uso()}]"""),
            producto("sin-verificar", """"verificado":false,"usos":[${uso()}]"""),
            producto("sin-marca", """"usos":[${uso()}]"""),
            producto("usos-vacios", """"verificado":true,"usos":[]"""),
            producto("sin-usos", """"verificado":true"""),
            producto("otro-bueno", """"verificado":true,"usos":[${uso()}]"""),
            producto("dosis-rota", """"verificado":true,"usos":[${uso("\"mucho\"")}]"""),
            producto("perdido", """"verificado":true,"usos":[${uso()}]"""),
        ).joinToString(",", """{"productos":[""", "]}")
        val repo = RepositorioProductos(contextoConAssets("productos_ica.json" to json.toByteArray()))
        // "bueno" is kept. "sin-verificar", "sin-marca" (no flag), "usos-vacios" and "sin-usos"
        // are dropped, and "otro-bueno" is kept. "dosis-rota" then stops the load, so "perdido" is
        // never read even though it is valid.
        assertEquals(listOf("bueno", "otro-bueno"), repo.productos.map { it.id })
        val u = repo.productos[0].usos.single()
        // JSON nulls come through as null fields.
        assertEquals(listOf(null, null, null), listOf(u.volumenAguaLha, u.periodoCarenciaDias, u.notas))
        // Called with no files, the context has no catalogue asset at all.
        assertEquals(0, RepositorioProductos(contextoConAssets()).productos.size) // no file
    }

    @Test
    fun aeronavesHastaLaPrimeraIlegible() {
        fun aeronave(id: String, resto: String) =
            """{"id":"$id","fabricante":"F","tipoAtomizador":"T","micrasMin":null,"micrasMax":null,"caudalMaxLmin":null,"tanqueL":null$resto}"""
        val json = listOf(
            aeronave("a", ""","nombre":"A","notas":"  ","verificado":true""").replace(""""micrasMin":null""", """"micrasMin":50"""),
            aeronave("b", ""","nombre":"B""""),
            aeronave("c", ""),
            aeronave("d", ""","nombre":"D""""),
        ).joinToString(",", """{"aeronaves":[""", "]}")
        val repo = RepositorioAeronaves(contextoConAssets("aeronaves.json" to json.toByteArray()))
        assertEquals(listOf("a" to true, "b" to false), repo.aeronaves.map { it.id to it.verificado })
        // Blank notes come back as null, and anchoPasadaM, absent from the JSON, is null.
        assertEquals(listOf(50, null, null, null), repo.porId("a")!!.let { listOf(it.micrasMin, it.micrasMax, it.notas, it.anchoPasadaM) })
        // Only the aircraft explicitly marked verified appear in verificadas.
        assertEquals(listOf("a"), repo.verificadas.map { it.id })
        assertNull(repo.porId("c"))
        assertEquals(0, RepositorioAeronaves(contextoConAssets()).aeronaves.size)
    }
}
