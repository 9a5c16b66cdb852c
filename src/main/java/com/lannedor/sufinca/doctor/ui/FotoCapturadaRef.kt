/*
 * Adapts the view model into a Bitmap callback, so each captured photo goes to onFotoCapturada.
 */
package com.lannedor.sufinca.doctor.ui

import android.graphics.Bitmap
import com.lannedor.sufinca.doctor.DoctorViewModel

private class FotoCapturadaRef(private val viewModel: DoctorViewModel) : (Bitmap) -> Unit {
    override fun invoke(foto: Bitmap) {
        viewModel.onFotoCapturada(foto)
    }
}
