package com.lannedor.sufinca.servicios

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.edit
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import kotlinx.coroutines.tasks.await

/**
 * Entregas de EcoAndes: el código de finca y la última lista buena de cada finca quedan en el
 * teléfono; las entregas se leen de la nube por páginas.
 */
class ServiciosEcoAndesRepository(contexto: Context) {

    private val appContext = contexto.applicationContext
    private val prefs = appContext.getSharedPreferences("servicios_ecoandes", Context.MODE_PRIVATE)

    fun codigoGuardado(): String = prefs.getString(CLAVE_CODIGO, "") ?: ""

    fun guardarCodigo(codigo: String) = prefs.edit { putString(CLAVE_CODIGO, codigo) }

    /** La última lista leída de la nube para esa finca (vacía si nunca se leyó). */
    fun leerCache(codigo: String): List<EntregaEcoAndes> {
        val json = prefs.getString(claveCache(codigo), null) ?: return emptyList()
        return Gson().fromJson(json, Array<EntregaEcoAndes>::class.java).toList()
    }

    /**
     * Lee todas las entregas de la colección, página por página (en el orden de los ids de
     * documento), y deja las de esta finca, la más reciente primero. Guarda el resultado como
     * copia. Lanza la excepción de Firestore si la lectura falla.
     */
    suspend fun leerDeLaNube(codigo: String): List<EntregaEcoAndes> {
        val consulta = FirebaseFirestore.getInstance().collection(COLECCION)
            .whereEqualTo("entidadTipo", EntregasEcoAndes.ENTIDAD_TIPO)
            .limit(EntregasEcoAndes.TAMANO_PAGINA.toLong())
        val paginas = mutableListOf<List<EntregaEcoAndes>>()
        var ultimo: DocumentSnapshot? = null
        do {
            val documentos = (if (ultimo == null) consulta else consulta.startAfter(ultimo)).get().await().documents
            paginas += documentos.mapNotNull { doc ->
                EntregasEcoAndes.desdeDocumento(
                    doc.getString("entidadTipo"), doc.getString("payloadJson"), doc.id,
                    doc.getLong("creadoEn") ?: 0L, doc.getString("accion")
                )
            }
            ultimo = documentos.lastOrNull()
        } while (EntregasEcoAndes.debeContinuarPaginacion(documentos.size))
        val entregas = EntregasEcoAndes.acumularYFiltrar(paginas, codigo)
        prefs.edit { putString(claveCache(codigo), Gson().toJson(entregas)) }
        return entregas
    }

    /** true si la red activa tiene internet comprobado por el sistema. */
    fun hayInternetValidado(): Boolean {
        val conectividad = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capacidades = conectividad.getNetworkCapabilities(conectividad.activeNetwork) ?: return false
        return capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun claveCache(codigo: String) = "cache_" + EntregasEcoAndes.normalizarCodigo(codigo)

    companion object {
        /** Colección donde EcoAndes publica sus documentos (ver el contrato en [EntregasEcoAndes]). */
        const val COLECCION = "entregas_ecoandes"
        private const val CLAVE_CODIGO = "codigo_finca"
    }
}
