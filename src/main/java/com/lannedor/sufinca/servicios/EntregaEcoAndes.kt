package com.lannedor.sufinca.servicios

/** Una entrega de EcoAndes Drone a una finca, tal como la arma [EntregasEcoAndes.desdeDocumento]. */
data class EntregaEcoAndes(
    val entregaId: String,
    val fincaCodigo: String,
    /** CONTEO | INFORME | MAPA. */
    val tipo: String,
    val titulo: String,
    val resumen: String,
    val resesConfirmadas: Int?,
    val creadoEnEpochMillis: Long,
    val lote: String?,
    val centroLat: Double?,
    val centroLon: Double?,
    val ortomosaicoTilesUrl: String?,
    val terrenoDemTilesUrl: String?,
    val modelo3dGlbUrl: String?
)
