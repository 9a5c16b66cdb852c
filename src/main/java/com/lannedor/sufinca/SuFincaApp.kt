package com.lannedor.sufinca

import android.app.Application
import com.lannedor.sufinca.auth.AuthManager
import com.lannedor.sufinca.auth.EstadoSesion
import com.lannedor.sufinca.auth.PerfilRepository
import com.lannedor.sufinca.data.AppDatabase
import com.lannedor.sufinca.fumigaciones.AplicacionRepository
import com.lannedor.sufinca.fumigaciones.SincronizadorAplicaciones
import com.lannedor.sufinca.lotes.LoteRepository
import com.lannedor.sufinca.lotes.SincronizadorLotes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Contenedor manual de dependencias.
 * Todo se instancia en forma perezosa: no hay costo hasta el primer uso.
 */
class SuFincaApp : Application() {

    val authManager: AuthManager by lazy { AuthManager() }
    val perfilRepository: PerfilRepository by lazy { PerfilRepository() }

    // Base local y motor de sincronización con la nube.
    val baseDatos: AppDatabase by lazy { AppDatabase.obtener(this) }
    val sincronizador: SincronizadorLotes by lazy {
        SincronizadorLotes(baseDatos.loteDao(), authManager, this)
    }
    val loteRepository: LoteRepository by lazy {
        LoteRepository(baseDatos.loteDao(), authManager, sincronizador)
    }

    // Aplicaciones (fumigaciones).
    val sincronizadorAplicaciones: SincronizadorAplicaciones by lazy {
        SincronizadorAplicaciones(baseDatos.aplicacionDao(), baseDatos.loteDao(), authManager, this)
    }
    val aplicacionRepository: AplicacionRepository by lazy {
        AplicacionRepository(baseDatos.aplicacionDao(), baseDatos.loteDao(), authManager, sincronizadorAplicaciones)
    }

    /**
     * Main dispatcher with a SupervisorJob, so a failing child coroutine does not cancel the scope
     * or its sibling collectors. Nothing cancels it, so it lasts as long as the process.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // Al iniciar sesión (y al cambiar de cuenta) cargamos ese perfil desde la nube y
        // disparamos una sincronización de lotes y aplicaciones.
        alcance.launch {
            // Runs once per emitted session state, including repeated sign-ins, so each one
            // reloads the profile and starts a new sync.
            authManager.estado.collect { estado ->
                if (estado is EstadoSesion.ConSesion) {
                    val uid = estado.usuario.uid
                    // observar drops any previous listener, so an account change moves the profile
                    // to the new uid.
                    perfilRepository.observar(uid)
                    sincronizador.sincronizarAhora()
                    sincronizadorAplicaciones.sincronizarAhora()
                } else {
                    // Cargando also lands here, so the profile is cleared while the session is
                    // still resolving.
                    perfilRepository.dejarDeObservar()
                }
            }
        }
    }
}
