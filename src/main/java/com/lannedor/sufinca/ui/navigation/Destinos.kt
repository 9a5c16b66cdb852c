package com.lannedor.sufinca.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.lannedor.sufinca.auth.ui.LoginScreen
import com.lannedor.sufinca.auth.ui.PerfilScreen
import com.lannedor.sufinca.auth.ui.RecuperarClaveScreen
import com.lannedor.sufinca.auth.ui.RegistroScreen
import com.lannedor.sufinca.doctor.ui.DoctorScreen
import com.lannedor.sufinca.fumigaciones.AplicacionesScreen
import com.lannedor.sufinca.lotes.LotesScreen
import com.lannedor.sufinca.semaforo.SemaforoScreen
import com.lannedor.sufinca.servicios.ServiciosScreen

/** Una entrada de la barra inferior. */
data class DestinoPrincipal(val ruta: String, val etiqueta: String, val icono: ImageVector)

// ── Autenticación ─────────────────────────────────────────────────────────

@Composable
fun GrafoAuthLogin(authNav: NavController) = LoginScreen(authNav)

@Composable
fun GrafoAuthRegistro(authNav: NavController) = RegistroScreen(authNav)

@Composable
fun GrafoAuthRecuperarClave(authNav: NavController) = RecuperarClaveScreen(authNav)

// ── Grafo principal ───────────────────────────────────────────────────────

/** La entrada de la pila del destino que se está pintando (NavHost la da como dueña de los ViewModel). */
@Composable
private fun entradaActual(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/** Pinta un destino cuyo cuerpo ya está escrito en Java (las clases *Route: leen los argumentos y llaman la pantalla). */
@Suppress("UNCHECKED_CAST")
@Composable
private fun AnimatedContentScope.destinoJava(cuerpo: Any) =
    (cuerpo as @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit)(entradaActual())

@Composable
fun GrafoPrincipalLotes(navController: NavController) = LotesScreen(navController)

@Composable
fun AnimatedContentScope.GrafoPrincipalLoteForm(navController: NavHostController) =
    destinoJava(LoteFormRoute(navController))

@Composable
fun AnimatedContentScope.GrafoPrincipalLoteDetalle(navController: NavHostController) =
    destinoJava(LoteDetailRoute(navController))

@Composable
fun AnimatedContentScope.GrafoPrincipalSatelite(navController: NavHostController) =
    destinoJava(SateliteRoute(navController))

@Composable
fun AnimatedContentScope.GrafoPrincipalCalculadora(navController: NavHostController) =
    destinoJava(CalculadoraRoute(navController))

@Composable
fun GrafoPrincipalDoctor(navController: NavController) = DoctorScreen(navController)

@Composable
fun GrafoPrincipalSemaforo(navController: NavController) = SemaforoScreen(navController)

@Composable
fun GrafoPrincipalServicios(navController: NavController) = ServiciosScreen(navController)

@Composable
fun GrafoPrincipalPerfil() = PerfilScreen()

@Composable
fun GrafoPrincipalAplicaciones(navController: NavController) {
    val argumentos = entradaActual().arguments
    AplicacionesScreen(navController, argumentos?.getLong("loteId") ?: -1L, argumentos?.getString("nombreLote"))
}

@Composable
fun AnimatedContentScope.GrafoPrincipalAplicacionForm(navController: NavHostController) =
    destinoJava(AplicacionFormRoute(navController))

@Composable
fun AnimatedContentScope.GrafoPrincipalSensores(navController: NavHostController) =
    destinoJava(SensoresRoute(navController))
