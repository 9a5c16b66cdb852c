/*
 * Reads the aircraft catalog from a JSON asset once, during construction, and keeps it as
 * in-memory lists that lookups search. Exceptions while loading are caught: an asset that cannot
 * be opened gives an empty catalog, and a parse failure midway keeps the entries read before it.
 */
package com.lannedor.sufinca.calculadora.model

import android.content.Context
import org.json.JSONObject

/**
 * Catálogo de aeronaves y sus rangos de tamaño de gota, leído de assets/aeronaves.json.
 */
class RepositorioAeronaves(contexto: Context) {

    /**
     * Must stay declared before verificadas, whose initializer filters this list. Property
     * initializers run in order, so that one would otherwise read it before it is set.
     */
    val aeronaves: List<Aeronave> = cargar(contexto)

    /** Solo las marcadas como verificadas. */
    val verificadas: List<Aeronave> = aeronaves.filter { it.verificado }

    /**
     * Linear search that returns the first match, or null if none matches. With duplicate ids,
     * later entries are never returned.
     */
    fun porId(id: String): Aeronave? = aeronaves.find { it.id == id }

    private fun cargar(contexto: Context): List<Aeronave> {
        val lista = mutableListOf<Aeronave>()
        val texto = try {
            contexto.assets.open("aeronaves.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // The asset is missing or unreadable: return the still-empty list.
            return lista
        }
        try {
            val raiz = JSONObject(texto)
            // A JSON object without an "aeronaves" array yields an empty catalog rather than an
            // error.
            val arr = raiz.optJSONArray("aeronaves") ?: return emptyList()
            for (i in 0 until arr.length()) {
                // A missing required key or a wrong type throws here and ends the loop. An absent
                // "verificado" simply defaults to false.
                val o = arr.getJSONObject(i)
                lista.add(
                    Aeronave(
                        id = o.getString("id"),
                        nombre = o.getString("nombre"),
                        fabricante = o.getString("fabricante"),
                        tipoAtomizador = o.getString("tipoAtomizador"),
                        micrasMin = if (o.isNull("micrasMin")) null else o.getInt("micrasMin"),
                        micrasMax = if (o.isNull("micrasMax")) null else o.getInt("micrasMax"),
                        caudalMaxLmin = if (o.isNull("caudalMaxLmin")) null else o.getDouble("caudalMaxLmin"),
                        // isNull first: optString turns a JSON null into the text "null".
                        anchoPasadaM = if (o.isNull("anchoPasadaM")) null else o.getString("anchoPasadaM").takeIf { it.isNotBlank() },
                        tanqueL = if (o.isNull("tanqueL")) null else o.getInt("tanqueL"),
                        notas = if (o.isNull("notas")) null else o.getString("notas").takeIf { it.isNotBlank() },
                        fuente = if (o.isNull("fuente")) null else o.getString("fuente").takeIf { it.isNotBlank() },
                        verificado = o.optBoolean("verificado", false),
                    )
                )
            }
        } catch (e: Exception) {
            // Se conservan las aeronaves leídas antes del error.
        }
        return lista
    }
}
