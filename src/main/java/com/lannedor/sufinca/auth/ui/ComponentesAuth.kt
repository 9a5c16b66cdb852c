/*
 * Shared Compose pieces for the authentication screens: a scrolling, centered column plus a title,
 * a text field, a large button, message lines and a waiting indicator. Apart from the column, each
 * piece emits bare elements with no container of its own. Placed inside ColumnaAuth's content
 * lambda, they take its 12dp spacing and horizontal centering. Besides the column's scroll state
 * and the field's show/hide flag, every piece is driven only by its parameters.
 */
package com.lannedor.sufinca.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnaAuth(contenido: @Composable ColumnScope.() -> Unit) {
    // Scroll is applied before padding, so the 24dp padding scrolls with the content. spacedBy
    // with CenterVertically centers the group when it fits on screen; when it is taller, the
    // column scrolls instead.
    Column(
        modifier                = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement     = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment     = Alignment.CenterHorizontally,
        content                 = contenido
    )
}

@Composable
fun TituloAuth(titulo: String, subtitulo: String = "") {
    Text(
        text        = titulo,
        color       = MaterialTheme.colorScheme.primary,
        textAlign   = TextAlign.Center,
        style       = MaterialTheme.typography.headlineMedium
    )
    // With the default empty subtitle, no second Text is emitted, so the column adds no gap for
    // it.
    if (subtitulo.length > 0) {
        Text(
            text        = subtitulo,
            color       = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign   = TextAlign.Center,
            style       = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
fun CampoAuth(
    valor: String,
    alCambiar: (String) -> Unit,
    etiqueta: String,
    esContrasena: Boolean = false,
    tipoTeclado: KeyboardType = KeyboardType.Text,
    mayusculas: Boolean = false,
    habilitado: Boolean = true
) {
    // Starts false, so password fields open masked. It lives in remember, so it survives
    // recomposition but resets when the field leaves composition.
    var verClave by remember { mutableStateOf(false) }
    // The field is controlled by the caller: typing only calls alCambiar, and new text appears
    // only once the caller passes it back as valor. For password fields the keyboard type is
    // forced to Password, so tipoTeclado is ignored.
    OutlinedTextField(
        value           = valor,
        onValueChange   = alCambiar,
        modifier        = Modifier.fillMaxWidth(),
        enabled         = habilitado,
        textStyle       = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
        label           = { Text(etiqueta, fontSize = 16.sp) },
        trailingIcon    = if (esContrasena) {
            {
                // Flipping verClave changes this label and also drops the
                // PasswordVisualTransformation below, revealing the text.
                IconButton(onClick = { verClave = !verClave }) { Text(if (verClave) "Ocultar" else "Ver") }
            }
        } else null,
        isError          = false,
        visualTransformation = if (esContrasena && !verClave)
            PasswordVisualTransformation()
        else
            VisualTransformation.None,
        keyboardOptions  = KeyboardOptions(
            capitalization  = if (mayusculas)
                KeyboardCapitalization.Words
            else
                KeyboardCapitalization.None,
            keyboardType    = if (esContrasena)
                KeyboardType.Password
            else
                tipoTeclado
        ),
        singleLine       = true
    )
}

@Composable
fun BotonGrande(
    texto: String,
    onClick: () -> Unit,
    habilitado: Boolean = true,
    contorno: Boolean = false
) {
    // Both variants share the full width, the 56dp height and the 18sp label; contorno only
    // chooses the outlined style over the filled one.
    if (contorno)
        OutlinedButton(
            onClick   = onClick,
            modifier  = Modifier.fillMaxWidth().height(56.dp),
            enabled   = habilitado
        ) { Text(texto, fontSize = 18.sp) }
    else
        Button(
            onClick   = onClick,
            modifier  = Modifier.fillMaxWidth().height(56.dp),
            enabled   = habilitado
        ) { Text(texto, fontSize = 18.sp) }
}

@Composable
fun MensajeAuth(mensajeError: String?, mensajeExito: String?) {
    // The two messages are independent: if both are non-null, both render, error first. An empty
    // but non-null string still emits an empty Text that takes a spacing slot.
    if (mensajeError != null)
        Text(
            text        = mensajeError,
            modifier    = Modifier.fillMaxWidth(),
            color       = MaterialTheme.colorScheme.error,
            fontSize    = 16.sp,
            textAlign   = TextAlign.Center
        )
    if (mensajeExito != null)
        Text(
            text        = mensajeExito,
            modifier    = Modifier.fillMaxWidth(),
            color       = MaterialTheme.colorScheme.primary,
            fontSize    = 16.sp,
            textAlign   = TextAlign.Center
        )
}

/**
 * Emits the spinner and the text as two siblings; inside ColumnaAuth they stack centered with 12dp
 * between them.
 */
@Composable
fun EsperandoAuth() {
    CircularProgressIndicator(
        modifier  = Modifier.padding(8.dp),
        color     = MaterialTheme.colorScheme.primary
    )
    Text(
        "Espere un momento...",
        color    = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 16.sp
    )
}
