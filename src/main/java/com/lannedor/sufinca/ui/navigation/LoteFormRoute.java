/*
 * Supplies the Compose content of the lote form destination: invoke turns the loteId argument into
 * a nullable id and passes it to LoteFormScreen, together with the controller stored at
 * construction, wrapped in a trace section while composition tracing is active.
 */
package com.lannedor.sufinca.ui.navigation;

import android.os.Bundle;

import androidx.compose.animation.AnimatedContentScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavHostController;

import com.lannedor.sufinca.lotes.LoteFormScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

final class LoteFormRoute implements Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> {
    private final NavHostController navController;

    LoteFormRoute(NavHostController navController) {
        this.navController = navController;
    }

    @Override
    public Unit invoke(AnimatedContentScope scope, NavBackStackEntry backStackEntry, Composer composer, Integer changed) {
        // Start and end of the trace section are each guarded by the tracing check.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                    -1291504173,
                    changed,
                    -1,
                    "com.lannedor.sufinca.ui.navigation.GrafoPrincipal.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:206)");
        }
        Bundle arguments = backStackEntry.getArguments();
        // A negative id is passed on as no id
        Long loteId = null;
        // Without a Bundle, loteId stays null; with a Bundle, a missing key reads as 0 and is
        // kept.
        if (arguments != null) {
            long valor = arguments.getLong("loteId");
            // Example: -1 gives null, while 0 and 12 are passed on unchanged.
            if (valor >= 0L) {
                loteId = valor;
            }
        }
        LoteFormScreenKt.LoteFormScreen(navController, loteId, composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
