package com.lannedor.sufinca.semaforo.data

import android.content.Context
import android.location.Geocoder
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Convierte una coordenada en un nombre de ciudad legible. */
class GeocodificacionRepository {

    /**
     * Devuelve el nombre de la ciudad más cercana al punto, o null si no
     * se pudo determinar (sin red, o el servicio no devolvió resultado).
     */
    suspend fun nombreCiudad(latitud: Double, longitud: Double, contexto: Context): String? =
        withContext(Dispatchers.IO) {
            // 1º intento: Geocoder nativo.
            geocoderNativo(latitud, longitud, contexto)
                // 2º intento: servicio HTTP (BigDataCloud).
                ?: bigDataCloud(latitud, longitud)
        }

    @Suppress("TooGenericExceptionCaught")
    @android.annotation.SuppressLint("NewApi")
    private fun geocoderNativo(lat: Double, lon: Double, ctx: Context): String? =
        try {
            // Devices without a geocoding backend return null here, which hands the lookup to the
            // HTTP fallback.
            if (!Geocoder.isPresent()) null
            else Geocoder(ctx, Locale("es", "CO")).getFromLocation(lat, lon, 1)
                ?.firstOrNull()?.let { dir ->
                    val ciudad = dir.locality ?: dir.subAdminArea ?: dir.adminArea ?: return@let null
                    // When the city itself came from adminArea, the department equals it and is
                    // dropped, so the name isn't shown twice.
                    val departamento = dir.adminArea?.takeIf { it != ciudad }
                    if (departamento != null) "$ciudad, $departamento" else ciudad
                }
        } catch (_: Exception) { null }

    @Suppress("TooGenericExceptionCaught")
    private fun bigDataCloud(lat: Double, lon: Double): String? =
        try {
            val url = URL(
                GEOCODIFICACION_BASE_URL + "data/reverse-geocode-client" +
                    "?latitude=$lat&longitude=$lon&localityLanguage=es"
            )
            (url.openConnection() as HttpURLConnection).run {
                // Disconnecting on every path releases the socket and any error stream.
                try {
                    connectTimeout = 8_000; readTimeout = 8_000; requestMethod = "GET"
                    setRequestProperty("User-Agent", "SuFinca-EcoAndes/1.0")
                    // Any status other than 200 counts as no result, so the caller gets null instead
                    // of an exception.
                    if (responseCode != 200) return null
                    val json = JSONObject(inputStream.bufferedReader().use { it.readText() })
                    // Prioridad: city; si viene vacío, locality.
                    val ciudad = json.optString("city").ifBlank { json.optString("locality") }
                        .takeIf { it.isNotBlank() } ?: return null
                    // This uses the same guard as the native path: the subdivision is appended only
                    // when present and different from the city.
                    val depto = json.optString("principalSubdivision").takeIf { it.isNotBlank() && it != ciudad }
                    if (depto != null) "$ciudad, $depto" else ciudad
                } finally { disconnect() }
            }
        } catch (_: Exception) { null }
}
