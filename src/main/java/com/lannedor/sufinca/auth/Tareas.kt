package com.lannedor.sufinca.auth

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

/** Espera (sin bloquear) a que termine una tarea de Firebase y entrega su resultado o su excepción. */
suspend fun <T> Task<T>.esperar(): T = await()
