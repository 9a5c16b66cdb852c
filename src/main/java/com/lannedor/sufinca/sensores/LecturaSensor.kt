package com.lannedor.sufinca.sensores

import com.google.firebase.firestore.DocumentSnapshot

// ── Modelo de dominio ────────────────────────────────────────────────────

/**
 * Se construye a mano a partir del mapa del documento, tomando solo los
 * campos con el tipo esperado y usando valores por defecto para el resto.
 */
data class LecturaSensor(
    val id: String = "",
    val loteId: String = "",
    val ts: Long = 0L,
    val tempAmb: Double? = null,
    val humAmb: Double? = null,
    val humSuelo: Double? = null,
    val bateria: Double? = null,
    val dispositivoId: String = "",
) {
    companion object {
        fun desdeDocumento(doc: DocumentSnapshot): LecturaSensor {
            val data = doc.data ?: emptyMap()
            // Firestore stores whole numbers as Long and others as Double; accepting any Number
            // keeps both, and other types become null.
            fun num(key: String): Double? = (data[key] as? Number)?.toDouble()
            // Fields with an unexpected type fall back to "", 0 or null instead of throwing.
            return LecturaSensor(
                id = doc.id,
                loteId = data["loteId"] as? String ?: "",
                ts = (data["ts"] as? Number)?.toLong() ?: 0L,
                tempAmb = num("tempAmb"),
                humAmb = num("humAmb"),
                humSuelo = num("humSuelo"),
                bateria = num("bateria"),
                dispositivoId = data["dispositivoId"] as? String ?: "",
            )
        }
    }
}
