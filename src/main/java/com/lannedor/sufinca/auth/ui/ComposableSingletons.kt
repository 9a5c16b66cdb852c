package com.lannedor.sufinca.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * A single stored instance, so every read of lambda_1 returns the same lambda object.
 */
object `ComposableSingletons$RegistroScreenKt` {
    // Content of the "Ya tengo cuenta" text button on the registration screen
    internal val lambda_1: @Composable RowScope.() -> Unit = RegistroScreenKtLambda1
}
