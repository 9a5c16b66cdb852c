/*
 * Adapts the view model into a String callback that hands each capture error message to
 * onErrorCaptura.
 */
package com.lannedor.sufinca.doctor.ui

import com.lannedor.sufinca.doctor.DoctorViewModel

private class ErrorCapturaRef(private val viewModel: DoctorViewModel) : (String) -> Unit {
    override fun invoke(mensaje: String) {
        viewModel.onErrorCaptura(mensaje)
    }
}
