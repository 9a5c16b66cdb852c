/*
 * Removes observador from ciclo when the Compose effect that returned this object is disposed,
 * which ends its lifecycle callbacks.
 */
package com.lannedor.sufinca.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        ciclo.removeObserver(observador)
    }
}
