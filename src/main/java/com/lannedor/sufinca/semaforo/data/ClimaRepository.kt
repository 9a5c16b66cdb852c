package com.lannedor.sufinca.semaforo.data

import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Datos meteorológicos para los semáforos que requieren clima
 * (viento / lluvia / temperatura), obtenidos de Open-Meteo sin clave.
 *
 * Los errores nunca se devuelven crudos: se traducen a mensajes en lenguaje
 * llano que sugieren el modo manual.
 */
class ClimaRepository {

    /** Lo que Open-Meteo devuelve en "current" (solo los campos que usamos). */
    private data class Current(
        val temperature_2m: Double?,
        val relative_humidity_2m: Double?,
        val precipitation: Double?,
        val wind_speed_10m: Double?
    )

    /** Probabilidad de precipitación por hora (para "lluvia próximas horas"). */
    private data class Hourly(
        val precipitation_probability: List<Double?>?
    )

    /**
     * Gson matches JSON keys to field names, so the snake_case names in these classes must equal
     * Open-Meteo's keys. A renamed field stays null, which then reads as "no data".
     */
    private data class OpenMeteoResponse(
        val current: Current?,
        val hourly: Hourly?
    )

    private interface OpenMeteoApi {

        /**
         * Pedimos solo los campos necesarios para no traer datos de más:
         * - current: temperatura, humedad, viento y precipitación en curso.
         * - hourly (6 horas): probabilidad de precipitación.
         */
        @GET("v1/forecast")
        suspend fun pronostico(
            @Query("latitude") lat: Double,
            @Query("longitude") lon: Double,
            @Query("current") current: String =
                "temperature_2m,relative_humidity_2m,wind_speed_10m,precipitation",
            @Query("hourly") hourly: String = "precipitation_probability",
            @Query("forecast_hours") forecastHours: Int = 6,
            @Query("timezone") timezone: String = "auto"
        ): OpenMeteoResponse
    }

    /**
     * Retrofit is built on the first call. The base URL must end in "/" so that the relative
     * "v1/forecast" path is appended to it.
     */
    private val api: OpenMeteoApi by lazy {
        Retrofit.Builder()
            .baseUrl(OPEN_METEO_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OpenMeteoApi::class.java)
    }

    /**
     * Obtiene datos actuales + probabilidad de lluvia de las próximas horas
     * para las coordenadas. Devuelve [ResultadoClima.Error] con un texto
     * listo para mostrar si no se pueden obtener, nunca lanza excepciones
     * crudas al call site.
     */
    suspend fun obtenerClima(lat: Double, lon: Double): ResultadoClima =
        withContext(Dispatchers.IO) {
            try {
                val response = api.pronostico(lat, lon)
                val current = response.current
                    ?: return@withContext ResultadoClima.Error(
                        "El servicio del clima no devolvió datos actuales. " +
                                "Intente de nuevo o use el modo manual."
                    )

                // Without wind or temperature, an Error is returned rather than a default value.
                val wind = current.wind_speed_10m
                    ?: return@withContext ResultadoClima.Error(
                        "El servicio del clima no devolvió el viento. " +
                                "Intente de nuevo o use el modo manual."
                    )
                val temp = current.temperature_2m
                    ?: return@withContext ResultadoClima.Error(
                        "El servicio del clima no devolvió la temperatura. " +
                                "Intente de nuevo o use el modo manual."
                    )
                // Humidity and precipitation fall back to 0.0 instead of failing, unlike wind and
                // temperature. A missing precipitation value therefore reads as "not raining".
                val humidity = current.relative_humidity_2m ?: 0.0
                val precipNow = current.precipitation ?: 0.0
                val lluviaEnCurso = precipNow > 0.0

                val probabilidades = response.hourly?.precipitation_probability
                    ?: emptyList()
                // take(6) matches forecast_hours = 6. A null probability counts as 0, and an empty
                // or missing list yields false. For example, [10, null, 55] gives true.
                val lluviaProximasHoras = probabilidades
                    .take(6)
                    .any { (it ?: 0.0) >= 50.0 } // probabilidad >= 50 % en alguna de las próximas horas

                ResultadoClima.Ok(
                    DatosClima(
                        vientoKmh = wind,
                        temperaturaC = temp,
                        humedadRel = humidity,
                        lluviaEnCurso = lluviaEnCurso,
                        lluviaProximaHoras = lluviaProximasHoras
                    )
                )
            } catch (e: UnknownHostException) {
                // This catch must stay before the IOException one, because UnknownHostException is
                // an IOException. Reordering would send the offline case to the generic network
                // message.
                ResultadoClima.Error(
                    "Sin conexión a internet. El semáforo puede evaluarse " +
                            "manualmente: ingrese el viento, la temperatura y la " +
                            "humedad a mano más abajo."
                )
            } catch (e: IOException) {
                ResultadoClima.Error(
                    "No se pudo contactar el servicio del clima " +
                            "(${e.message ?: "error de red"}). Revise su conexión " +
                            "o use el modo manual."
                )
            } catch (e: HttpException) {
                // HTTP 429 gets its own message because it means the free-tier rate limit was hit,
                // and waiting helps.
                val detalle = if (e.code() == 429) {
                    "se superó el límite de consultas del servicio gratuito. " +
                            "Espere unos minutos o use el modo manual."
                } else {
                    "el servidor del clima respondió con error ${e.code()}."
                }
                ResultadoClima.Error("No se pudo obtener el clima: $detalle")
            } catch (e: Exception) {
                ResultadoClima.Error(
                    "Ocurrió un error inesperado consultando el clima " +
                            "(${e.message ?: "desconocido"}). Use el modo manual."
                )
            }
        }
}
