package com.lannedor.sufinca.lotes

import android.content.Context
import com.lannedor.sufinca.auth.AuthManager
import com.lannedor.sufinca.auth.esperar
import com.lannedor.sufinca.data.LoteDao
import com.lannedor.sufinca.data.LoteEntity
import com.google.firebase.firestore.DocumentSnapshot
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
import kotlinx.coroutines.withContext

/**
 * Sincroniza los lotes locales (Room) con la base de datos en la nube (Firestore).
 *
 * La sincronizacion es por comparacion de marcas de tiempo ("last-write-wins"):
 *  - lo que solo existe en la nube se descarga a local;
 *  - lo que solo existe en local y todavia no se subio, se sube;
 *  - si ambos existen, gana el registro con `updatedAt` mas reciente.
 *
 * Cada lote se guarda en Firestore bajo la coleccion global `lotes`, con el
 * campo `ownerUid`.
 *
 * La sincronizacion solo corre cuando hay sesion iniciada (uid != null).
 */
class SincronizadorLotes(
    private val dao: LoteDao,
    private val auth: AuthManager,
    contexto: Context
) {

    private val db = FirebaseFirestore.getInstance()
    // Registro local de borrados pendientes, por usuario (ver marcarBorradoRemoto).
    private val prefs = contexto.applicationContext
        .getSharedPreferences("sufinca_sync", Context.MODE_PRIVATE)
    // Alcance propio para correr las sincronizaciones en segundo plano.
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val candado = Mutex()               // una sync a la vez
    private var trabajoPendiente: Job? = null   // sync diferida por cambios

    /** Sincroniza ahora mismo. */
    fun sincronizarAhora() {
        if (auth.uidActual == null) return
        // Only the latest request survives: a delayed sync still waiting is dropped, one already
        // running ends first (see sincronizarSeguro).
        trabajoPendiente?.cancel()
        trabajoPendiente = alcance.launch { sincronizarSeguro() }
    }

    /**
     * Programa una sincronizacion con un pequeno retraso para que la base en
     * la nube quede al dia. Varios cambios seguidos se agrupan en una sola
     * sincronizacion.
     */
    fun programarSincronizacion() {
        if (auth.uidActual == null) return
        trabajoPendiente?.cancel()
        trabajoPendiente = alcance.launch {
            // Each call within 3 s restarts the wait. For example, five edits 1 s apart produce
            // one sync, 3 s after the last edit.
            delay(3_000)
            sincronizarSeguro()
        }
    }

    /**
     * Recuerda el borrado de un lote ya sincronizado, para borrarlo TAMBIEN en
     * la nube. Se guarda en un registro local (por usuario) que sobrevive al
     * cierre de la app, asi el borrado pendiente no se pierde aunque no haya
     * conexion en ese momento; la proxima sincronizacion lo aplica en remoto.
     */
    fun marcarBorradoRemoto(uid: String, idRemoto: String) {
        val clave = claveBorrados(uid)
        // Locked with the sync's write of the same set, so neither overwrites the other's change.
        synchronized(prefs) {
            // This is a copy, because the set returned by getStringSet must not be modified.
            val actuales = prefs.getStringSet(clave, emptySet())?.toMutableSet() ?: mutableSetOf()
            actuales.add(idRemoto)
            prefs.edit().putStringSet(clave, actuales).apply()
        }
        programarSincronizacion()
    }

    /**
     * The key is per account, so deletions marked under one uid are never applied under another.
     */
    private fun claveBorrados(uid: String) = "borrados_$uid"

    private suspend fun sincronizarSeguro() {
        // The uid is read when the job runs, not when it was scheduled. If the session ended
        // during the delay, nothing runs.
        val uid = auth.uidActual ?: return
        // A job that starts while another sync is running waits for the lock instead of
        // overlapping with it.
        candado.withLock {
            // Any exception stops the remaining steps. Writes already made stay in place, and the
            // rest is retried on the next sync. A newer request does not cancel a started sync: cut
            // between a cloud add and saving its remote id, it would upload that plot again.
            try {
                withContext(NonCancellable) { sincronizar(uid) }
            } catch (_: Exception) {
                // Sin conexion: no pasa nada, se reintentara en proximas sync.
            }
        }
    }

    private suspend fun sincronizar(uid: String) {
        val coleccion = db.collection("lotes")

        // 0) Adoptar lotes "huerfanos": creados localmente ANTES de iniciar sesion,
        //    sin dueno. Se reasignan a la cuenta actual para que el usuario no
        //    pierda lo que capturo antes de logearse.
        val ahora = System.currentTimeMillis()
        // Stamping the current time makes the adoption the latest write in the comparisons below.
        for (huerfano in dao.obtenerHuerfanos()) {
            dao.actualizar(
                huerfano.copy(ownerUid = uid, updatedAt = ahora)
            )
        }

        // 1) Borrar en la nube los lotes que se eliminaron en local mientras
        //    habia sesion. Importante: esto se hace ANTES de bajar/subir, para
        //    que el borrado no se "deshaga" al volver a descargar de la nube.
        //    Solo se marca como resuelto si el borrado remoto tuvo exito; si
        //    falla (p. ej. sin conexion), queda en el registro para reintentar.
        val clave = claveBorrados(uid)
        val pendientesBorrar = prefs.getStringSet(clave, emptySet()) ?: emptySet()
        val resueltos = LinkedHashSet<String>()
        for (idRemoto in pendientesBorrar) {
            // Si falla, se reintentara en la proxima sync.
            if (runCatching { coleccion.document(idRemoto).delete().esperar() }.isSuccess) {
                resueltos.add(idRemoto)
            }
        }
        if (resueltos.isNotEmpty()) synchronized(prefs) {
            // Read again: a plot deleted while these were sent is queued by now and stays.
            val restantes = (prefs.getStringSet(clave, emptySet()) ?: emptySet()) - resueltos
            if (restantes.isEmpty()) prefs.edit().remove(clave).apply()
            else prefs.edit().putStringSet(clave, restantes).apply()
        }

        // 2) Leer todo lo del usuario en la nube, indexado por id del documento (idRemoto).
        val snapshot = coleccion.whereEqualTo("ownerUid", uid).get().esperar()
        val nube: MutableMap<String, DocumentSnapshot> = LinkedHashMap()
        for (doc in snapshot.documents) nube[doc.id] = doc

        // 3) Subir a la nube lo que solo existe en local o esta mas actualizado.
        val locales = dao.obtenerPorDueno(uid)
        for (local in locales) {
            val id = local.idRemoto
            if (id == null) {
                val ref = coleccion.add(local.aMapa(uid)).esperar()
                dao.actualizar(local.copy(idRemoto = ref.id))
            } else {
                val remoto = nube[id]
                // Uploaded before and gone from the cloud: deleted on another phone, so here too.
                if (remoto == null) { dao.eliminar(local); continue }
                // A cloud document without updatedAt counts as 0, so any local row with a positive
                // timestamp overwrites it. Equal timestamps write nothing, here or in step 4.
                val remotoFecha = remoto.getLong("updatedAt") ?: 0L
                if (local.updatedAt > remotoFecha) {
                    // set without merge replaces the whole document, so an optional field that is
                    // now null locally disappears from the cloud copy.
                    coleccion.document(id).set(local.aMapa(uid)).esperar()
                }
            }
        }

        // 4) Bajar a local lo que existe en la nube y es mas nuevo (o no existe en local).
        val localesActualizados = dao.obtenerPorDueno(uid)
        // After step 3 every local row has an idRemoto, because a failed add aborts the whole
        // sync. If two rows share an idRemoto, the last one listed wins.
        val porId: Map<String?, LoteEntity> = localesActualizados.associateBy { it.idRemoto }
        // Read after the rows: a plot deleted since step 2 is already queued (eliminar queues it
        // before deleting the row), so its cloud copy is not brought back.
        val borrandose = prefs.getStringSet(clave, emptySet()) ?: emptySet()

        for ((id, remoto) in nube) {
            val local = porId[id]
            val remotoFecha = remoto.getLong("updatedAt") ?: 0L
            if (local == null) {
                if (id !in borrandose) dao.insertar(remoto.aEntidad(uid, id))
            } else if (remotoFecha > local.updatedAt) {
                // La nube es mas reciente: refrescar conservando el id local.
                dao.actualizar(remoto.aEntidad(uid, id).copy(id = local.id))
            }
            // Si local es mas reciente, ya se subio en el paso 3.
        }
    }

    private fun LoteEntity.aMapa(uid: String): Map<String, Any?> {
        val m = mutableMapOf<String, Any?>(
            "ownerUid" to uid,
            "nombre" to nombre,
            "cultivo" to cultivo,
            "hectareas" to hectareas,
            "notas" to notas,
            "fechaCreacion" to fechaCreacion,
            "updatedAt" to updatedAt
        )
        latitud?.let { m["latitud"] = it }
        longitud?.let { m["longitud"] = it }
        tipoSuelo?.let { m["tipoSuelo"] = it }
        riego?.let { m["riego"] = it }
        pendiente?.let { m["pendiente"] = it }
        // A blank historial is not stored, and it reads back as "" in aEntidad.
        if (historial.isNotBlank()) m["historial"] = historial
        return m
    }

    /**
     * A missing fechaCreacion becomes the current time. A missing updatedAt becomes 0, so any
     * later local edit wins.
     */
    private fun DocumentSnapshot.aEntidad(uid: String, idDoc: String): LoteEntity {
        return LoteEntity(
            nombre = getString("nombre") ?: "",
            cultivo = getString("cultivo") ?: "",
            hectareas = getDouble("hectareas") ?: 0.0,
            latitud = getDouble("latitud"),
            longitud = getDouble("longitud"),
            notas = getString("notas") ?: "",
            tipoSuelo = getString("tipoSuelo"),
            riego = getString("riego"),
            pendiente = getString("pendiente"),
            historial = getString("historial") ?: "",
            fechaCreacion = getLong("fechaCreacion") ?: System.currentTimeMillis(),
            ownerUid = uid,
            idRemoto = idDoc,
            updatedAt = getLong("updatedAt") ?: 0L
        )
    }
}
