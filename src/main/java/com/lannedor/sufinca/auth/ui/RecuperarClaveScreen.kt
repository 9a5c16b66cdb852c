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
 * "Olvidé mi clave": la persona escribe su correo y se le envía un enlace
 * para cambiar la clave.
 */
@Composable
fun RecuperarClaveScreen(navController: NavController) {
    val vm: AuthViewModel = viewModel()
    var email by remember { mutableStateOf("") }

    ColumnaAuth {
        TituloAuth(
            "Recuperar clave",
            "Le enviamos un correo con el enlace para cambiarla."
        )
        CampoAuth(email, { email = it }, "Correo de su cuenta", tipoTeclado = KeyboardType.Email)
        MensajeAuth(vm.error, vm.aviso)
        // While sending, the spinner replaces the buttons, so the same email cannot be requested
        // twice at once.
        if (vm.ocupada) {
            EsperandoAuth()
        } else {
            // This button stays visible after a notice appears, so the person can ask for the
            // email again.
            BotonGrande("Enviar correo", onClick = { vm.recuperarClave(email) })
            if (vm.aviso != null) {
                // Ya se mandó el correo: se ofrece un botón grande para volver a entrar.
                BotonGrande(
                    "Volver a entrar",
                    onClick = { navController.popBackStack() },
                    contorno = true
                )
            } else {
                // Both exits only pop the back stack, returning to whatever screen opened this
                // one.
                TextButton(onClick = { navController.popBackStack() }) {
                    Text("Ya me acordé, volver a entrar")
                }
            }
        }
    }
}
