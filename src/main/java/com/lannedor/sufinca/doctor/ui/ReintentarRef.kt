/*
 * Wraps the view model as a plain no-argument function whose every call runs reintentar.
 */
package com.lannedor.sufinca.doctor.ui

import com.lannedor.sufinca.doctor.DoctorViewModel

private class ReintentarRef(private val viewModel: DoctorViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.reintentar()
    }
}
