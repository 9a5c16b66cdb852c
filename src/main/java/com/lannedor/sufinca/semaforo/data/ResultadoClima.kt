/*
 * Holds either a DatosClima result in Ok or an error message in Error.
 */
package com.lannedor.sufinca.semaforo.data

sealed class ResultadoClima {
    data class Ok(val datos: DatosClima) : ResultadoClima()
    data class Error(val mensaje: String) : ResultadoClima()
}
