/*
 * Renders the account screen from an AuthViewModel. It reads the profile flow and the view model's
 * flags (anonymous, busy, verified, error, notice), and sends user actions back through its
 * methods. Text fields live in local Compose state seeded from the profile, so typing changes
 * nothing in the view model until a button is pressed. Anonymous users get a form that passes an
 * email and two passwords to guardarEnCuenta, while email accounts see their verification status
 * with resend and check actions. Both kinds then share the profile fields, messages, the save
 * button and a confirmed logout.
 */
package com.lannedor.sufinca.auth.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lannedor.sufinca.auth.AuthViewModel

/***
 * La pantalla donde el agricultor ve y edita sus datos, y una cuenta
 * anónima se pasa a una cuenta con correo.
 */
@Composable
fun PerfilScreen() {
    val vm: AuthViewModel = viewModel()
    // collectAsState recomposes the screen on every emission of the profile flow; perfil may be
    // null, and each field below falls back to an empty string in that case.
    val perfil by vm.perfil.collectAsState()

    // Keyed on perfil, so each new profile value re-seeds these five fields and throws away any
    // unsaved typing. For example, if nombre was edited to "Ana" and the profile then emits with
    // nombre "Luis", the field shows "Luis" again.
    var nombre by remember(perfil) { mutableStateOf(perfil?.nombre ?: "") }
    var finca by remember(perfil) { mutableStateOf(perfil?.nombreFinca ?: "") }
    var municipio by remember(perfil) {
        mutableStateOf(perfil?.municipio ?: "")
    }
    var telefono by remember(perfil) {
        mutableStateOf(perfil?.telefono ?: "")
    }
    var codigoFinca by remember(perfil) {
        mutableStateOf(perfil?.codigoFinca ?: "")
    }
    // These three are not keyed, so the upgrade email and passwords survive profile emissions and
    // last until the screen leaves composition.
    var emailNuevo by remember { mutableStateOf("") }
    var claveNueva by remember { mutableStateOf("") }
    var claveNueva2 by remember { mutableStateOf("") }
    // Drives the logout confirmation dialog; false means no dialog is shown.
    var confirmarSalida by remember { mutableStateOf(false) }

    ColumnaAuth {
        TituloAuth("Mi cuenta")

        // Read on each recomposition, so the screen switches from the upgrade form to the
        // verification panel as soon as the view model reports the account is no longer anonymous.
        if (vm.esAnonimo) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            ) {
                Text(
                    text = "Para no perder sus mapas si cambia de celular, " +
                            "promueva su cuenta a un correo.",
                    modifier = Modifier.padding(14.dp),
                    fontSize = 16.sp,
                )
            }
            CampoAuth(
                valor = emailNuevo,
                alCambiar = { emailNuevo = it },
                etiqueta = "Correo para su cuenta",
                tipoTeclado = KeyboardType.Email,
            )
            CampoAuth(
                valor = claveNueva,
                alCambiar = { claveNueva = it },
                etiqueta = "Clave (mínimo 6 letras o números)",
                esContrasena = true,
            )
            CampoAuth(
                valor = claveNueva2,
                alCambiar = { claveNueva2 = it },
                etiqueta = "Repita la clave",
                esContrasena = true,
            )
            // The button is removed rather than disabled while a request runs, so it cannot be
            // pressed twice. Both password entries go to guardarEnCuenta as typed, and this screen
            // does not compare them itself.
            if (!vm.ocupada) {
                BotonGrande(
                    texto = "Guardar mis datos",
                    onClick = {
                        vm.guardarEnCuenta(
                            emailNuevo, claveNueva, claveNueva2,
                        )
                    },
                )
            }
        } else {
            // Cuenta con correo: mostrar estado y oferta de reenvío.
            vm.emailActual?.let { email ->
                Text(
                    text = email,
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The status shown is whatever the view model currently holds; the screen only asks it
            // to re-check through actualizarEstadoCorreo below.
            if (vm.correoVerificado) {
                Text(
                    text = "Correo verificado ✓",
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.primary,
                )
            } else {
                Text(
                    text = "Correo sin verificar",
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.error,
                )
                // Resend and the check button are hidden together while the view model is busy.
                if (!vm.ocupada) {
                    BotonGrande(
                        texto = "Reenviar correo",
                        onClick = { vm.reenviarVerificacion() },
                        contorno = true,
                    )
                    TextButton(onClick = { vm.actualizarEstadoCorreo() }) {
                        Text("Ya verifiqué mi correo", fontSize = 16.sp)
                    }
                }
            }
        }

        // Datos comunes a todo tipo de cuenta.
        CampoAuth(nombre, { nombre = it }, "Su nombre", mayusculas = true)
        CampoAuth(finca, { finca = it }, "Nombre de la finca", mayusculas = true)
        CampoAuth(municipio, { municipio = it }, "Municipio", mayusculas = true)
        CampoAuth(
            telefono, { telefono = it }, "Teléfono (opcional)",
            tipoTeclado = KeyboardType.Phone,
        )
        CampoAuth(
            codigoFinca, { codigoFinca = it },
            "Código de finca (el que le entrega EcoAndes)",
            mayusculas = true,
        )
        Text(
            text = "Con este código usted ve en «Servicios» los trabajos que " +
                    "EcoAndes Drone hace en su finca: conteos, informes y " +
                    "mapas. Si no lo tiene, pídalo a EcoAndes.",
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The view model's error and notice texts are shown here, between the shared fields and
        // the buttons, for both account kinds.
        MensajeAuth(vm.error, vm.aviso)

        // While busy, a waiting indicator replaces the save button, the logout button and the
        // dialog all at once.
        if (vm.ocupada) {
            EsperandoAuth()
        } else {
            // The five local field values go to guardarPerfil exactly as typed, including empty
            // strings for blank fields.
            BotonGrande(
                texto = "Guardar datos",
                onClick = {
                    vm.guardarPerfil(
                        nombre, finca, municipio, telefono, codigoFinca,
                    )
                },
            )
            TextButton(onClick = { confirmarSalida = true }) {
                Text("Cerrar sesión", fontSize = 16.sp)
            }
            // The dialog sits inside the not-busy branch, so it vanishes while a request runs.
            // confirmarSalida keeps its value, though, so the dialog reappears once ocupada turns
            // false.
            if (confirmarSalida) {
                // Dismissing or cancelling only clears the flag. Confirming clears it first and
                // then calls cerrarSesion, so the dialog does not stay open if the screen keeps
                // composing after logout.
                AlertDialog(
                    onDismissRequest = { confirmarSalida = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                confirmarSalida = false
                                vm.cerrarSesion()
                            }
                        ) {
                            Text("Sí, cerrar sesión", fontSize = 16.sp)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmarSalida = false }) {
                            Text("Cancelar", fontSize = 16.sp)
                        }
                    },
                    title = {
                        Text(
                            text = "¿Cerrar sesión?",
                            fontWeight = FontWeight.Bold,
                        )
                    },
                    text = {
                        Text(
                            text = "¿Seguro que desea salir de su cuenta?",
                            fontSize = 16.sp,
                        )
                    },
                )
            }
        }
    }
}
