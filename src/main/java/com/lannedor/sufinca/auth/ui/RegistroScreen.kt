/*
 * Collects a name, an email and the password twice for a new account, and hands them to the auth
 * view model when the button is tapped. The four fields are local Compose state, while the view
 * model's error, notice and busy values decide the message line and whether the buttons or the
 * waiting indicator are shown.
 */
package com.lannedor.sufinca.auth.ui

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

@Composable
fun RegistroScreen(navController: NavController) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so its error,
    // notice and busy state outlive recomposition.
    val vm: AuthViewModel = viewModel()
    // remember keeps the typed text across recompositions of this screen.
    var nombre by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var clave2 by remember { mutableStateOf("") }

    ColumnaAuth {
        TituloAuth("Crear cuenta", "Es gratis. Sus lotes se guardan en la nube.")
        CampoAuth(nombre, { nombre = it }, "Su nombre", mayusculas = true)
        CampoAuth(email, { email = it }, "Correo", tipoTeclado = KeyboardType.Email)
        CampoAuth(clave, { clave = it }, "Clave (mínimo 6 letras o números)", esContrasena = true)
        CampoAuth(clave2, { clave2 = it }, "Repita la clave", esContrasena = true)
        MensajeAuth(vm.error, vm.aviso)
        // While a request is running, show the progress indicator instead of the buttons
        if (vm.ocupada) EsperandoAuth()
        else {
            // All four raw field values go to the view model unchanged, and this screen does no
            // checking of its own.
            BotonGrande("Crear mi cuenta", { vm.crearCuenta(nombre, email, clave, clave2) })
            // Popping the back stack returns to the destination below this screen.
            TextButton(onClick = { navController.popBackStack() }, content = ContenidoRegistro.yaTengoCuenta)
        }
    }
}
