/*
 * Shows the sign-in form and drives it from AuthViewModel: the typed email and password stay local
 * to the composable and reach the view model only when "Entrar" is pressed, while its ocupada,
 * error and aviso values decide what is shown.
 */
package com.lannedor.sufinca.auth.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.auth.AuthViewModel

/**
 * Entrar con correo y clave, crear cuenta nueva, o "seguir sin cuenta".
 */
@Composable
fun LoginScreen(navController: NavController) {
    val vm: AuthViewModel = viewModel()
    // remember keeps the typed text across recompositions only, so it is lost if the activity is
    // recreated.
    var email by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }

    ColumnaAuth {
        TituloAuth(
            "Bienvenido a Su Finca",
            "Entre para ver sus lotes en este y en cualquier teléfono."
        )
        CampoAuth(email, { email = it }, "Correo", tipoTeclado = KeyboardType.Email)
        CampoAuth(clave, { clave = it }, "Clave", esContrasena = true)
        MensajeAuth(vm.error, vm.aviso)
        // While ocupada is true every button is replaced by the waiting indicator, so no second
        // request can be started.
        if (vm.ocupada) {
            EsperandoAuth()
        } else {
            BotonGrande("Entrar", onClick = { vm.entrar(email, clave) })
            BotonGrande(
                "Crear cuenta",
                onClick = { navController.navigate("registro") },
                contorno = true
            )
            // Takes neither field, so anything typed is ignored on this path.
            TextButton(onClick = { vm.entrarSinCuenta() }) {
                Text("Seguir sin cuenta (lee solo en este teléfono)")
            }
            // Routes are plain strings and must match those registered with the navigation graph.
            TextButton(onClick = { navController.navigate("recuperar_clave") }) {
                Text("Olvidé mi clave")
            }
        }
    }
}
