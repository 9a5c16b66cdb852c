/*
 * Loads the bundled `productos_ica.json` asset once, when the repository is constructed, and keeps
 * only verified products that have at least one label use. Both `porId` and `buscar` read the
 * resulting read-only `productos` list. Search compares text after lowercasing and stripping
 * Spanish accents on both sides.
 */
package com.lannedor.sufinca.calculadora.model

import android.content.Context
import org.json.JSONObject

/**
 * Lee el catálogo ICA local y busca por nombre (comercial, activo) o por cultivo/plaga.
 * Solo se exponen productos con `verificado: true`.
 */
class RepositorioProductos(contexto: Context) {

    /**
     * Filled during construction, so the blocking asset read and JSON parse run on whichever
     * thread creates the repository.
     */
    val productos: List<ProductoFitosanitario> = cargar(contexto)

    /**
     * If two products share an id, the one earlier in the file wins.
     */
    fun porId(id: String): ProductoFitosanitario? = productos.firstOrNull { it.id == id }

    /** Coincide por nombre comercial, ingrediente activo o por cualquier cultivo/plaga de sus usos. */
    fun buscar(texto: String): List<ProductoFitosanitario> {
        val q = normalizar(texto.trim())
        // A blank or whitespace-only query returns the full catalog rather than nothing.
        if (q.isEmpty()) return productos
        return productos.filter { p ->
            normalizar(p.nombreComercial).contains(q) ||
                normalizar(p.ingredienteActivo).contains(q) ||
                p.usos.any { normalizar(it.cultivo).contains(q) || normalizar(it.plaga).contains(q) }
        }
    }

    /**
     * Lowercasing happens first, so uppercase accented letters are also folded. For example, "Ñame
     * Ácido" becomes "name acido". Accents not listed here, such as 'à', stay unchanged.
     */
    private fun normalizar(s: String): String =
        s.lowercase()
            .replace('á', 'a').replace('é', 'e').replace('í', 'i')
            .replace('ó', 'o').replace('ú', 'u').replace('ü', 'u').replace('ñ', 'n')

    private fun cargar(contexto: Context): List<ProductoFitosanitario> {
        val texto = try {
            contexto.assets.open("productos_ica.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // Any failure opening or reading the asset yields an empty catalog.
            return emptyList()
        }
        // Si falla a mitad del análisis se conservan los productos ya leídos.
        val out = mutableListOf<ProductoFitosanitario>()
        return try {
            val raiz = JSONObject(texto)
            // Without a "productos" array, the result is empty.
            val arr = raiz.optJSONArray("productos") ?: return emptyList()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A missing "verificado" key counts as false, so the product is skipped.
                if (!o.optBoolean("verificado", false)) continue
                // Products without a "usos" array are skipped, as are those whose array is empty
                // (see the `usos.isEmpty()` check below).
                val usosArr = o.optJSONArray("usos") ?: continue
                val usos = mutableListOf<UsoEtiqueta>()
                for (j in 0 until usosArr.length()) {
                    val u = usosArr.getJSONObject(j)
                    // A missing required key such as "cultivo" or "dosisMin" makes
                    // `getString`/`getDouble` throw. That stops the whole loop, so every later
                    // product is dropped too. Optional numbers become null when absent or JSON
                    // null.
                    usos.add(
                        UsoEtiqueta(
                            cultivo = u.getString("cultivo"),
                            plaga = u.getString("plaga"),
                            dosisMin = u.getDouble("dosisMin"),
                            dosisMax = u.getDouble("dosisMax"),
                            unidadDosis = u.getString("unidadDosis"),
                            volumenAguaLha = if (u.isNull("volumenAguaL_ha")) null else u.getDouble("volumenAguaL_ha"),
                            periodoCarenciaDias = if (u.isNull("periodoCarenciaDias")) null else u.getInt("periodoCarenciaDias"),
                            // opt gives JSONObject.NULL for a JSON null, which optString would turn into "null".
                            notas = (u.opt("notas") as? String)?.takeIf { it.isNotBlank() }
                        )
                    )
                }
                if (usos.isEmpty()) continue
                // `verificado` is set to true because unverified entries were already skipped. A
                // blank `fechaEtiqueta` is stored as null.
                out.add(
                    ProductoFitosanitario(
                        id = o.getString("id"),
                        nombreComercial = o.getString("nombreComercial"),
                        ingredienteActivo = o.getString("ingredienteActivo"),
                        concentracion = o.getString("concentracion"),
                        formulacion = o.getString("formulacion"),
                        registroIca = o.getString("registroIca"),
                        titular = o.getString("titular"),
                        categoriaToxicologica = o.getString("categoriaToxicologica"),
                        usos = usos,
                        fechaEtiqueta = o.optString("fechaEtiqueta", null).takeIf { !it.isNullOrBlank() },
                        fuente = o.getString("fuente"),
                        verificado = true
                    )
                )
            }
            out
        } catch (e: Exception) {
            out
        }
    }
}
