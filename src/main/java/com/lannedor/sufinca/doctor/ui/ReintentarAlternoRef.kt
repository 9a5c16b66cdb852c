/*
 * A no-argument callback that calls the view model's reintentar on every invocation.
 */
package com.lannedor.sufinca.doctor.ui

import com.lannedor.sufinca.doctor.DoctorViewModel

private class ReintentarAlternoRef(private val viewModel: DoctorViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.reintentar()
    }
}
