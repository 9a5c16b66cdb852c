/*
 * Picks the app's root screen from the session state held by the application's auth manager: a
 * loading screen, the auth graph, or the main graph with a bottom bar. Each graph keeps its own
 * NavController, so the auth screens and the main screens never share a back stack. The main graph
 * hides the bottom bar off the top-level routes and starts both synchronizers on every resume. The
 * helper extensions build concrete routes that must match the patterns registered in the main
 * NavHost, and the bar items use the same route strings as `DestinosPrincipales`.
 */
package com.lannedor.sufinca.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Agriculture
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Traffic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.auth.EstadoSesion

// Destinos que muestran la barra inferior.
private val DestinosPrincipales = listOf(
    DestinoPrincipal("lotes", "Lotes", Icons.Filled.Agriculture),
    DestinoPrincipal("calculadora", "Calculadora", Icons.Filled.Calculate),
    DestinoPrincipal("doctor", "Doctor", Icons.Filled.CameraAlt),
    DestinoPrincipal("semaforo", "Sem\u00e1foro", Icons.Filled.Traffic),
    DestinoPrincipal("servicios", "Servicios", Icons.Filled.Handshake),
    DestinoPrincipal("perfil", "Mi cuenta", Icons.Filled.Person)
)

/**
 * Árbol de navegación raíz. Observa `AuthManager.estado` y elige una de
 * tres ramas: carga, autenticación o grafo principal con barra inferior.
 */
@Composable
fun AppNav() {
    // 1) La Application se obtiene del Context de la composición.
    val context = LocalContext.current
    // The cast only works if the manifest's application class is `SuFincaApp`; any other
    // Application type throws ClassCastException here.
    val app = context.applicationContext as SuFincaApp

    // 2) Observa el estado de sesión y decide qué grafo raíz pintar.
    val estadoSesion by app.authManager.estado.collectAsState()

    // Each branch remembers its own NavController inside the composition, so when the state
    // changes (for example from ConSesion to SinSesion) the old graph leaves composition and its
    // back stack is dropped rather than kept.
    when (estadoSesion) {
        EstadoSesion.Cargando -> {
            PantallaCargando()
        }
        EstadoSesion.SinSesion -> {
            GrafoAuth()
        }
        is EstadoSesion.ConSesion -> {
            GrafoPrincipal(app)
        }
    }
}

@Composable
private fun PantallaCargando() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Su Finca",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary
            )
            // The top padding puts space between the title and the spinner, because the column
            // uses Arrangement.Top with no spacing of its own.
            CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp))
        }
    }
}

@Composable
private fun GrafoAuth() {
    // Auth: login -> registro / recuperar
    val authNav = rememberNavController()
    // `authNav` is handed to each auth screen so that login, registration and password recovery
    // move only within this small graph.
    NavHost(navController = authNav, startDestination = "login", builder = {
        composable("login") { GrafoAuthLogin(authNav) }
        composable("registro") { GrafoAuthRegistro(authNav) }
        composable("recuperar_clave") { GrafoAuthRecuperarClave(authNav) }
    })
}

@Composable
private fun GrafoPrincipal(app: SuFincaApp) {
    // Principal: Scaffold con bottom nav y NavHost interno
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // `destination.route` is the registered pattern, not the URL with values filled in. For
    // example, every lot detail reports "lote_detalle/{loteId}", which matches no entry, so the
    // bar is hidden there.
    val showBottomBar = DestinosPrincipales.any { it.ruta == currentRoute }
    // Sincronización automática al volver al primer plano (resume).
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is registered again if the owner changes. onDispose
    // removes it when the main graph leaves composition, and after that a logged-out user triggers
    // no syncs.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                // A LifecycleRegistry replays events up to the current state for a newly added
                // observer, so entering this graph while already resumed also runs both syncs
                // once, not only later returns to the foreground.
                app.sincronizador.sincronizarAhora()
                app.sincronizadorAplicaciones.sincronizarAhora()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar {
                    GrafoPrincipalBarra(
                        currentRoute = currentRoute,
                        navController = navController
                    )
                }
            }
        }
    ) { innerPadding ->
        NavHost(navController = navController, startDestination = "lotes", modifier = Modifier.padding(innerPadding), builder = {
            composable("lotes") { GrafoPrincipalLotes(navController) }
            composable("lote_form?loteId={loteId}",
                arguments = listOf(navArgument("loteId") {
                    // With the default, "lote_form" can be opened with no query at all, and the
                    // destination then reads loteId as -1.
                    type = NavType.LongType; defaultValue = -1L
                })) {
                GrafoPrincipalLoteForm(navController)
            }
            composable("lote_detalle/{loteId}",
                arguments = listOf(navArgument("loteId") {
                    // The path argument has no default, so the route only matches when a numeric
                    // loteId is present, as `irALoteDetalle` builds it.
                    type = NavType.LongType
                })) {
                GrafoPrincipalLoteDetalle(navController)
            }
            composable("satelite/{loteId}",
                arguments = listOf(navArgument("loteId") {
                    type = NavType.LongType
                })) {
                GrafoPrincipalSatelite(navController)
            }
            // Calculadora acepta un `productoId` opcional para precargar el producto.
            composable("calculadora?productoId={productoId}",
                arguments = listOf(navArgument("productoId") {
                    // A nullable string with a null default lets plain "calculadora" match this
                    // pattern, and `productoId` is then null.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                })) {
                GrafoPrincipalCalculadora(navController)
            }
            composable("doctor") { GrafoPrincipalDoctor(navController) }
            composable("semaforo") { GrafoPrincipalSemaforo(navController) }
            composable("servicios") { GrafoPrincipalServicios(navController) }
            composable("perfil") { GrafoPrincipalPerfil() }
            composable("aplicaciones/{loteId}?nombreLote={nombreLote}",
                arguments = listOf(
                    navArgument("loteId") { type = NavType.LongType },
                    navArgument("nombreLote") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) {
                // `loteId` is required in the path, while `nombreLote` is an optional query value
                // that stays null when it is omitted.
                GrafoPrincipalAplicaciones(navController)
            }
            composable("aplicacion_form?loteId={loteId}&aplicacionId={aplicacionId}",
                arguments = listOf(
                    navArgument("loteId") { type = NavType.LongType; defaultValue = -1L },
                    navArgument("aplicacionId") { type = NavType.LongType; defaultValue = -1L }
                )) {
                // Both query arguments default to -1, so "aplicacion_form?loteId=7" opens with
                // aplicacionId -1.
                GrafoPrincipalAplicacionForm(navController)
            }
            composable("sensores/{loteId}?nombreLote={nombreLote}",
                arguments = listOf(
                    navArgument("loteId") { type = NavType.LongType },
                    navArgument("nombreLote") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) {
                GrafoPrincipalSensores(navController)
            }
        })
    }
}

// ---------------------------------------------------------------------
// Helpers de navegación (extensiones cómodas para pasar IDs)
// ---------------------------------------------------------------------

fun NavController.irALoteDetalle(loteId: Long) {
    // Fills the `{loteId}` path pattern; for example, 42 becomes "lote_detalle/42".
    navigate("lote_detalle/$loteId")
}

fun NavController.irASatelite(loteId: Long) {
    // Produces "satelite/<id>", which matches the `{loteId}` LongType route registered in
    // GrafoPrincipal.
    navigate("satelite/$loteId")
}

fun NavController.irACalculadora(productoId: String? = null) {
    // The value is inserted as is; for example, "abc" gives "calculadora?productoId=abc", and null
    // leaves out the query so the argument stays null.
    val ruta = if (productoId != null) "calculadora?productoId=$productoId"
    else "calculadora"
    navigate(ruta)
}

/** La barra inferior: una entrada por destino principal, marcada cuando la ruta actual es la suya. */
@Composable
fun RowScope.GrafoPrincipalBarra(currentRoute: String?, navController: NavController) {
    // Items are drawn in list order, and each is selected only when its route string exactly
    // equals the current route.
    DestinosPrincipales.forEach { destino ->
        NavigationBarItem(
            selected = currentRoute == destino.ruta,
            onClick = {
                navController.navigate(destino.ruta) {
                    // Pops every entry above "lotes" but keeps "lotes" itself. For example, with
                    // lotes → lote_detalle/5 on the stack, tapping Doctor leaves lotes → doctor,
                    // so switching tabs never piles up screens.
                    popUpTo("lotes")
                    // Tapping the tab that is already on top reuses that entry instead of pushing
                    // a second copy.
                    launchSingleTop = true
                }
            },
            icon = { Icon(destino.icono, contentDescription = null) },
            label = { Text(destino.etiqueta) }
        )
    }
}
