package com.lannedor.sufinca.satelite

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Quita el observador del ciclo de vida al desechar el efecto. */
class CicloObservadorDisposable(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the observer
     * never outlives the effect.
     */
    override fun dispose() {
        ciclo.removeObserver(observador)
    }
}
