package com.lannedor.sufinca.servicios

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Lógica pura de las entregas de EcoAndes Drone: solo parsea documentos y filtra
 * por finca.
 *
 * Contrato de datos: documentos con `entidadTipo == "ENTREGA_SUFINCA"` y
 * `accion == "ENTREGAR"`. El `payloadJson` trae `fincaCodigo`, `tipo`
 * (CONTEO | INFORME | MAPA), `titulo`, `resumen` y un bloque opcional `datos`.
 */
object EntregasEcoAndes {
    const val ENTIDAD_TIPO = "ENTREGA_SUFINCA"
    const val ACCION_ENTREGAR = "ENTREGAR"

    /** Los tipos de servicio válidos. */
    val TIPOS_VALIDOS = setOf("CONTEO", "INFORME", "MAPA")

    /** Etiqueta legible del tipo. */
    fun etiquetaTipo(tipo: String): String = when (tipo) {
        "CONTEO" -> "Conteo"
        "INFORME" -> "Informe"
        "MAPA" -> "Mapa"
        else -> "Servicio"
    }

    /** Emoji del tipo. */
    fun emojiTipo(tipo: String): String = when (tipo) {
        "CONTEO" -> "🐄"
        "MAPA" -> "🗺️"
        "INFORME" -> "📄"
        else -> "✅"
    }

    /** Fecha completa en español: "12 de junio de 2026". */
    fun fechaEnPalabras(epochMillis: Long): String {
        // The Spanish locale gives Spanish month names, and UTC keeps the day in step with
        // parseIsoUtc. A new formatter per call avoids sharing SimpleDateFormat between threads.
        val fmt = SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es", "CO"))
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(epochMillis))
    }

    /** Parsea un ISO `yyyy-MM-ddTHH:mm:ss[.SSS]Z` a epoch millis; null si no pudo. */
    fun parseIsoUtc(valor: String): Long? {
        // The pattern with milliseconds is tried first. A string without milliseconds fails it at
        // the literal 'Z' and falls through to the second pattern.
        val patrones = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
        for (patron in patrones) {
            try {
                val fmt = SimpleDateFormat(patron, Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                return fmt.parse(valor)?.time
            } catch (_: Exception) {
                // probar el siguiente patrón
            }
        }
        // Neither pattern matched, so desdeDocumento falls back to creadoEnFallbackEpochMillis.
        return null
    }

    /**
     * Interpreta el payloadJson de un documento como [EntregaEcoAndes], o null si
     * no es una entrega de este contrato. `creadoEnFallbackEpochMillis` se usa
     * cuando el payload no trae fecha.
     */
    fun desdeDocumento(
        entidadTipo: String?,
        payloadJson: String?,
        entregaIdFallback: String,
        creadoEnFallbackEpochMillis: Long = 0L,
        accion: String? = null
    ): EntregaEcoAndes? {
        if (entidadTipo != ENTIDAD_TIPO) return null
        // A null accion is not checked, so documents without an action still pass.
        if (accion != null && accion != ACCION_ENTREGAR) return null
        if (payloadJson.isNullOrBlank()) return null

        // Malformed JSON, or a root that is an array or primitive, yields null instead of
        // throwing.
        val root = try {
            val el = JsonParser.parseString(payloadJson)
            if (el.isJsonObject) el.asJsonObject else null
        } catch (_: Exception) {
            null
        } ?: return null

        // Any required field that is missing, blank or not a string drops the whole document. tipo
        // must match exactly, so "conteo" is rejected.
        val fincaCodigo = root.texto("fincaCodigo")?.takeIf { it.isNotBlank() } ?: return null
        val tipo = root.texto("tipo")?.takeIf { it in TIPOS_VALIDOS } ?: return null
        val titulo = root.texto("titulo")?.takeIf { it.isNotBlank() } ?: return null
        val resumen = root.texto("resumen")?.takeIf { it.isNotBlank() } ?: return null

        // The numeric epoch wins over the ISO string, then the fallback. With the default 0 the
        // delivery sorts last.
        val creadoEn = root.numero("creadoEnEpochMillis")
            ?: root.texto("creadoEn")?.let { parseIsoUtc(it) }
            ?: creadoEnFallbackEpochMillis

        val datos = root.objeto("datos")
        // Negative counts become null. Decimals truncate, so 12.7 gives 12.
        val reses = datos?.numero("resesConfirmadas")?.takeIf { it >= 0 }?.toInt()
        val lote = datos?.texto("lote")?.takeIf { it.isNotBlank() }
        val centroLat = datos?.doble("centroLat")
        val centroLon = datos?.doble("centroLon")
        val ortomosaicoTilesUrl = datos?.texto("ortomosaicoTilesUrl")?.takeIf { it.isNotBlank() }
        val terrenoDemTilesUrl = datos?.texto("terrenoDemTilesUrl")?.takeIf { it.isNotBlank() }
        val modelo3dGlbUrl = datos?.texto("modelo3dGlbUrl")?.takeIf { it.isNotBlank() }

        // entregaId always comes from the caller, never from the payload.
        return EntregaEcoAndes(
            entregaId = entregaIdFallback,
            fincaCodigo = fincaCodigo,
            tipo = tipo,
            titulo = titulo,
            resumen = resumen,
            resesConfirmadas = reses,
            creadoEnEpochMillis = creadoEn,
            lote = lote,
            centroLat = centroLat,
            centroLon = centroLon,
            ortomosaicoTilesUrl = ortomosaicoTilesUrl,
            terrenoDemTilesUrl = terrenoDemTilesUrl,
            modelo3dGlbUrl = modelo3dGlbUrl
        )
    }

    /** Filtra por codigo_finca (normalizado) y ordena de más reciente a más antigua. */
    fun filtrarParaFinca(
        entregas: List<EntregaEcoAndes>,
        fincaCodigo: String
    ): List<EntregaEcoAndes> {
        // Both sides are trimmed and upper-cased, so " ab-1 " matches "AB-1". A blank code matches
        // nothing.
        val norm = normalizarCodigo(fincaCodigo)
        if (norm.isEmpty()) return emptyList()
        return entregas
            .filter { normalizarCodigo(it.fincaCodigo) == norm }
            .sortedByDescending { it.creadoEnEpochMillis }
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the device language.
     */
    fun normalizarCodigo(codigo: String): String = codigo.trim().uppercase(Locale.ROOT)

    /** Combina páginas, filtra por finca y ordena por fecha de entrega descendente. */
    fun acumularYFiltrar(
        paginas: List<List<EntregaEcoAndes>>,
        fincaCodigo: String
    ): List<EntregaEcoAndes> = filtrarParaFinca(paginas.flatten(), fincaCodigo)

    /** La paginación continúa solo si la última página vino llena. */
    fun debeContinuarPaginacion(tamanoUltimaPagina: Int): Boolean =
        tamanoUltimaPagina >= TAMANO_PAGINA

    /**
     * A page of 100 continues and 99 stops. An exact multiple costs one more empty fetch.
     */
    const val TAMANO_PAGINA = 100

    // ---- extractores tolerantes sobre el árbol del payload ----
    private fun JsonObject.texto(clave: String): String? =
        get(clave)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun JsonObject.numero(clave: String): Long? =
        get(clave)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asNumber?.toLong()

    private fun JsonObject.doble(clave: String): Double? =
        get(clave)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    private fun JsonObject.objeto(clave: String): JsonObject? =
        get(clave)?.takeIf { it.isJsonObject }?.asJsonObject
}
