/*
 * Builds AplicacionesViewModel for one lot, passing the loteId its constructor needs. It ignores
 * modelClass, so the unchecked cast only holds when that class is requested.
 */
package com.lannedor.sufinca.fumigaciones

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AplicacionesViewModelFactory(
    private val app: Application,
    private val loteId: Long
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AplicacionesViewModel(app, loteId) as T
}
