package com.lannedor.sufinca.fumigaciones

import android.content.Context
import androidx.core.content.edit
import com.lannedor.sufinca.auth.AuthManager
import com.lannedor.sufinca.data.AplicacionDao
import com.lannedor.sufinca.data.AplicacionEntity
import com.lannedor.sufinca.data.LoteDao
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Sincroniza aplicaciones (de fumigación) con Firestore.
 * Las aplicaciones viven en subcolección bajo el doc del lote: 'lotes/{loteIdRemoto}/aplicaciones/{aplicId}'.
 * Estrategia:
 *   1. Borrados encolados en SharedPreferences se envían primero.
 *   2. Push: registros dirty se suben.
 *   3. Pull: scan de cada lote del usuario.
 *   4. Last-write-wins por updatedAt.
 */
class SincronizadorAplicaciones(
    private val dao: AplicacionDao,
    private val loteDao: LoteDao,
    private val auth: AuthManager,
    contexto: Context
) {
    private val db = FirebaseFirestore.getInstance()
    private val prefs = contexto.applicationContext.getSharedPreferences(
        "sufinca_sync_aplic", Context.MODE_PRIVATE
    )
    /**
     * SupervisorJob keeps one failed run from cancelling the scope.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val candado = Mutex()
    private var trabajoPendiente: Job? = null

    fun programarSincronizacion() {
        if (auth.uidActual == null) return
        // Cancelling the pending job collapses calls made within 3 seconds into one run.
        trabajoPendiente?.cancel()
        trabajoPendiente = alcance.launch {
            delay(3000)
            sincronizarSeguro()
        }
    }

    fun sincronizarAhora() {
        if (auth.uidActual == null) return
        trabajoPendiente?.cancel()
        trabajoPendiente = alcance.launch { sincronizarSeguro() }
    }

    /** Encola un borrado remoto. Formato: "loteRemoto|aplicRemoto". */
    fun marcarBorradoRemoto(uid: String, loteRemoto: String, aplicacionRemota: String) {
        val clave = claveBorrados(uid)
        // Locked with the sync's write of the same queue, so neither overwrites the other's change.
        synchronized(prefs) {
            // Copied because the set returned by getStringSet must not be modified in place.
            val actual = prefs.getStringSet(clave, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
            actual.add("$loteRemoto|$aplicacionRemota")
            prefs.edit { putStringSet(clave, actual) }
        }
    }

    /**
     * One queue per user, so accounts on the same device don't mix deletions.
     */
    private fun claveBorrados(uid: String) = "borrados_aplic_$uid"

    private suspend fun sincronizarSeguro() {
        // The mutex keeps runs from overlapping; a failure ends this run and the next call starts
        // over. A newer request does not cancel a started run: cut between a cloud write and
        // saving its remote id, it would upload that record again.
        try { candado.withLock { withContext(NonCancellable) { sincronizar() } } } catch (e: Exception) { }
    }

    private suspend fun sincronizar() {
        val uid = auth.uidActual ?: return

        // 1) Drenar la cola de borrados
        val clave = claveBorrados(uid)
        val pendientes = prefs.getStringSet(clave, mutableSetOf())?.toList() ?: emptyList()
        val quedan = mutableSetOf<String>()
        for (item in pendientes) {
            val partes = item.split("|")
            // Entries that don't split into exactly two parts are dropped, neither retried nor
            // kept.
            if (partes.size != 2) continue
            val (loteRemoto, aplicRemoto) = partes
            try {
                db.collection("lotes").document(loteRemoto)
                    .collection("aplicaciones").document(aplicRemoto)
                    .delete().await()
            } catch (e: Exception) {
                quedan.add(item)
            }
        }
        // Only failed deletes stay, so successful ones leave the queue; the queue is read again, so
        // one added while these were sent stays too.
        synchronized(prefs) {
            val ahora = prefs.getStringSet(clave, mutableSetOf()) ?: emptySet()
            prefs.edit { putStringSet(clave, ahora - (pendientes.toSet() - quedan)) }
        }

        // 2) Push dirty
        for (apl in dao.obtenerSinSincronizar(uid)) {
            // Records whose lote has no remote id yet are skipped until the lote itself is synced.
            val loteRemoto = apl.loteIdRemoto
                ?: loteDao.obtenerPorId(apl.loteIdLocal)?.idRemoto
                ?: continue
            try {
                // document() with no argument makes a fresh id on the client, so the id is known
                // before the write and is stored as idRemoto for later pulls to match.
                val doc = db.collection("lotes").document(loteRemoto)
                    .collection("aplicaciones").document()
                val conRemoto = apl.copy(
                    idRemoto = doc.id,
                    loteIdRemoto = loteRemoto,
                    updatedAt = System.currentTimeMillis()
                )
                doc.set(conRemoto.aMapa()).await()
                // The local row gets its remote ids only after the remote write succeeds; if set
                // throws, nothing local changes.
                dao.actualizar(conRemoto)
            } catch (e: Exception) { }
        }

        // 3) Pull por cada lote del usuario
        val lotes = loteDao.obtenerPorDueno(uid)
        for (lote in lotes) {
            val loteRemoto = lote.idRemoto ?: continue

            try {
                val snap = db.collection("lotes").document(loteRemoto)
                    .collection("aplicaciones").get().await()
                // Keyed by remote id; local rows without one sit under the null key and never
                // match a document id.
                val locales = dao.obtenerPorDuenoYLote(uid, lote.id).associateBy { it.idRemoto }
                // Read after the rows: a record deleted since the snapshot is queued by now (eliminar
                // queues it before deleting the row), so its cloud copy does not come back.
                val borrandose = prefs.getStringSet(clave, mutableSetOf()) ?: emptySet()

                for (doc in snap.documents) {
                    val data = doc.data ?: continue
                    val remoto = doc.id
                    val local = locales[remoto]
                    // A missing or non-Long updatedAt counts as 0, so any local copy with a
                    // positive timestamp wins and is written over that document.
                    val updatedRemoto = (data["updatedAt"] as? Long) ?: 0L

                    if (local == null) {
                        if ("$loteRemoto|$remoto" !in borrandose) dao.insertar(docAEntidad(remoto, loteRemoto, lote.id, uid, data))
                    } else if (updatedRemoto > local.updatedAt) {
                        dao.actualizar(
                            docAEntidad(remoto, loteRemoto, lote.id, uid, data).copy(id = local.id)
                        )
                    } else if (local.updatedAt > updatedRemoto) {
                        doc.reference.set(local.copy(loteIdRemoto = loteRemoto).aMapa()).await()
                    }
                }
            } catch (e: Exception) {
                // Si algo falla, seguimos con el siguiente lote.
            }
        }
    }

    private fun docAEntidad(
        idRemoto: String,
        loteRemoto: String,
        loteLocalId: Long,
        uid: String,
        data: Map<String, Any?>
    ): AplicacionEntity {
        return AplicacionEntity(
            loteIdLocal = loteLocalId,
            loteIdRemoto = loteRemoto,
            idRemoto = idRemoto,
            fecha = (data["fecha"] as? Long) ?: System.currentTimeMillis(),
            productoId = (data["productoId"] as? String) ?: "",
            productoNombre = (data["productoNombre"] as? String) ?: "",
            dosisAplicada = (data["dosisAplicada"] as? Number)?.toDouble() ?: 0.0,
            unidadDosis = (data["unidadDosis"] as? String) ?: "",
            areaAplicadaHa = (data["areaAplicadaHa"] as? Number)?.toDouble(),
            costoTotal = (data["costoTotal"] as? Number)?.toDouble(),
            notas = (data["notas"] as? String) ?: "",
            ownerUid = uid,
            updatedAt = (data["updatedAt"] as? Long) ?: 0L,
            fechaCreacion = (data["fechaCreacion"] as? Long) ?: System.currentTimeMillis()
        )
    }
}
