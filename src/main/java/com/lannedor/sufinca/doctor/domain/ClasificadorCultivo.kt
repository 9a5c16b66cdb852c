package com.lannedor.sufinca.doctor.domain

import android.graphics.Bitmap

/** Contrato del motor de diagnóstico. */
interface ClasificadorCultivo {
    /**
     * Suspending call; implementations can move inference off the caller's thread.
     */
    suspend fun clasificar(imagen: Bitmap): ResultadoDiagnostico
}
