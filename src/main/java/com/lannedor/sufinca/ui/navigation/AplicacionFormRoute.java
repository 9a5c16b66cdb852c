/*
 * Supplies the Compose content of the aplicacion form destination: invoke reads loteId and
 * aplicacionId from the back-stack entry's arguments and passes them to AplicacionFormScreen,
 * together with the controller stored at construction, inside a trace section while tracing is
 * active.
 */
package com.lannedor.sufinca.ui.navigation;

import android.os.Bundle;

import androidx.compose.animation.AnimatedContentScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavHostController;

import com.lannedor.sufinca.fumigaciones.AplicacionFormScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

final class AplicacionFormRoute implements Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> {
    private final NavHostController navController;

    AplicacionFormRoute(NavHostController navController) {
        this.navController = navController;
    }

    @Override
    public Unit invoke(AnimatedContentScope scope, NavBackStackEntry backStackEntry, Composer composer, Integer changed) {
        // Opens a named composition trace section only while tracing is active; the matching end
        // is checked again after the screen call.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                    -1283603799,
                    changed,
                    -1,
                    "com.lannedor.sufinca.ui.navigation.GrafoPrincipal.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:289)");
        }
        Bundle arguments = backStackEntry.getArguments();
        // Without an arguments Bundle, loteId becomes -1, and the screen receives that as an
        // ordinary value.
        long loteId = arguments != null ? arguments.getLong("loteId") : -1L;
        // A negative id is passed on as no id
        Long aplicacionId = null;
        if (arguments != null) {
            long valor = arguments.getLong("aplicacionId");
            // Example: a stored -1 gives null, while 0 or 7 is passed on unchanged; a missing key
            // reads as 0.
            if (valor >= 0L) {
                aplicacionId = valor;
            }
        }
        AplicacionFormScreenKt.AplicacionFormScreen(navController, loteId, aplicacionId, composer, 0, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
