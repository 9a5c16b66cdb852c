/*
 * Supplies the Compose content of the calculator destination: invoke takes the optional productoId
 * from the back-stack entry's arguments and passes it to CalculadoraScreen, together with the
 * controller stored at construction, inside a trace section while composition tracing runs.
 */
package com.lannedor.sufinca.ui.navigation;

import android.os.Bundle;

import androidx.compose.animation.AnimatedContentScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavHostController;

import com.lannedor.sufinca.calculadora.ui.CalculadoraScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

final class CalculadoraRoute implements Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> {
    private final NavHostController navController;

    CalculadoraRoute(NavHostController navController) {
        this.navController = navController;
    }

    @Override
    public Unit invoke(AnimatedContentScope scope, NavBackStackEntry backStackEntry, Composer composer, Integer changed) {
        // Trace start and trace end are each guarded by the same tracing check.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                    1922083990,
                    changed,
                    -1,
                    "com.lannedor.sufinca.ui.navigation.GrafoPrincipal.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:236)");
        }
        Bundle arguments = backStackEntry.getArguments();
        // productoId is null both when there is no Bundle and when the key is absent, because
        // Bundle.getString returns null for a missing key.
        String productoId = arguments != null ? arguments.getString("productoId") : null;
        CalculadoraScreenKt.CalculadoraScreen(navController, productoId, composer, 0, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
