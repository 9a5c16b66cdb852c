package com.lannedor.sufinca.sensores

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Lectura en tiempo real de las lecturas guardadas en
 * `lotes/{loteRemotoId}/lecturas` (más reciente primero).
 */
class SensoresRepository {

    private val db by lazy { FirebaseFirestore.getInstance() }

    fun observarLecturas(loteRemotoId: String?, limite: Long = 48): Flow<List<LecturaSensor>> = callbackFlow {
        if (loteRemotoId.isNullOrBlank()) {
            trySend(emptyList())
            // callbackFlow throws if the block ends without awaitClose, so the empty result stays
            // open until the collector cancels.
            awaitClose { }
            return@callbackFlow
        }
        val ref = db.collection("lotes").document(loteRemotoId)
            .collection("lecturas")
            .orderBy("ts", Query.Direction.DESCENDING)
            .limit(limite)
        val reg = ref.addSnapshotListener { snap, error ->
            // A failed listen (rights, network) ends the flow with its error instead of an empty list.
            if (error != null) { close(error); return@addSnapshotListener }
            val lista = snap?.documents?.map { doc -> LecturaSensor.desdeDocumento(doc) } ?: emptyList()
            trySend(lista)
        }
        // Detaches the listener when collection stops.
        awaitClose { reg.remove() }
    }
}
