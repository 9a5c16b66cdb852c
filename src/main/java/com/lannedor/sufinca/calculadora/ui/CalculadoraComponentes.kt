/*
 * Compose pieces for the dose calculator: product cards, the label's use for a crop, the computed
 * product and water totals, the choice of lote to save into, the droplet recommendation and a
 * drone picker. Each one takes data that is already computed (ProductoFitosanitario, UsoEtiqueta,
 * ResultadoCalculo, RecomendacionGota, CalculadoraUiState) and only renders it. User actions go
 * back either through CalculadoraViewModel calls (preseleccionar, limpiarSeleccion,
 * guardarCalculoEnLote) or through callbacks the caller passes in (onGuardar, onCerrar,
 * onSeleccion). The only state held here is the local open/closed flag of the drone menu.
 */
package com.lannedor.sufinca.calculadora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannedor.sufinca.calculadora.CalculadoraUiState
import com.lannedor.sufinca.calculadora.CalculadoraViewModel
import com.lannedor.sufinca.calculadora.domain.RecomendacionGota
import com.lannedor.sufinca.calculadora.domain.ResultadoCalculo
import com.lannedor.sufinca.calculadora.model.Aeronave
import com.lannedor.sufinca.calculadora.model.ProductoFitosanitario
import com.lannedor.sufinca.calculadora.model.UsoEtiqueta
import com.lannedor.sufinca.ui.theme.EcoVerdeNoche
import com.lannedor.sufinca.ui.theme.EcoVerdeOscuro
import com.lannedor.sufinca.ui.theme.SemaforoRojo

/** Deja elegido el producto que llega por la ruta (calculadora?productoId=…), si hay uno. */
fun inicializarCalculadora(modelo: CalculadoraViewModel, relato: String?) = modelo.preseleccionar(relato)

/**
 * Compact card body for a product in a list: the name in bold, then the active ingredient with its
 * concentration, then the ICA registration with its formulation.
 */
@Composable
fun ProductoItemContenido(producto: ProductoFitosanitario) {
    // Uses the same 12dp padding as the other cards in this file, so the bodies line up when they
    // are placed in similar containers.
    Column(Modifier.padding(12.dp)) {
        Text(producto.nombreComercial, color = EcoVerdeNoche, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("${producto.ingredienteActivo} ${producto.concentracion}", color = EcoVerdeOscuro, fontSize = 13.sp)
        Text("Registro ICA ${producto.registroIca} · ${producto.formulacion}", color = EcoVerdeOscuro, fontSize = 13.sp)
    }
}

/** Ficha del producto elegido, con la opción de elegir otro. */
@Composable
fun CabeceraProducto(producto: ProductoFitosanitario, modelo: CalculadoraViewModel) {
    // The 2dp spacing keeps the label lines of the data sheet tight under the 20sp name.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(producto.nombreComercial, color = EcoVerdeNoche, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        FichaLinea("Ingrediente activo", producto.ingredienteActivo)
        FichaLinea("Concentración", producto.concentracion)
        FichaLinea("Formulación", producto.formulacion)
        FichaLinea("Registro ICA", producto.registroIca)
        FichaLinea("Titular", producto.titular)
        FichaLinea("Categoría toxicológica", producto.categoriaToxicologica)
        // The label date is the only optional field on this sheet, and its line is left out when
        // the date is null. Every other field is shown even when it is empty.
        producto.fechaEtiqueta?.let { FichaLinea("Fecha de la etiqueta", it) }
        FichaLinea("Fuente", producto.fuente)
        // Tapping the button calls limpiarSeleccion on the view model; the composable keeps no
        // selection state of its own.
        TextButton(onClick = { modelo.limpiarSeleccion() }) { Text("Elegir otro producto", color = EcoVerdeOscuro) }
    }
}

/** Lo que dice la etiqueta para el uso elegido. */
@Composable
fun UsoEtiquetaCard(uso: UsoEtiqueta) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        FichaLinea("Cultivo", uso.cultivo)
        FichaLinea("Plaga", uso.plaga)
        // The dose is always shown as a min–max range with the label's unit. When min and max are
        // equal the range still shows the same number twice.
        FichaLinea("Dosis de la etiqueta", "${uso.dosisMin.formatear()}–${uso.dosisMax.formatear()} ${uso.unidadDosis}")
        // A null water volume becomes an explicit "not stated" text rather than a missing line, so
        // the farmer can see the label is silent on it.
        FichaLinea("Agua de mezcla", uso.volumenAguaLha?.let { "${it.formatear()} L/ha" } ?: "La etiqueta no la indica")
        FichaLinea("Periodo de carencia", uso.periodoCarenciaDias?.let { "$it días" } ?: "La etiqueta no lo indica")
        // Notes work differently from water and withholding period: when notes are null the whole
        // line is dropped instead of showing a placeholder.
        uso.notas?.let { FichaLinea("Notas", it) }
    }
}

/** Totales de producto y agua para el área, y el botón para guardarlos en un lote. */
@Composable
fun ResultadoContenido(res: ResultadoCalculo, onGuardar: () -> Unit) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The area is formatted with the same formatear used for the totals, so the heading and
        // the numbers below it match.
        Text("Para ${res.areaHa.formatear()} ha necesita:", color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(
            "Producto: ${res.productoMin.formatear()}–${res.productoMax.formatear()} ${res.unidadTotal}",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
        // Equal bounds show a single number, for example 200 and 200 become "200", while 150 and
        // 300 become "150–300". When both bounds are null they count as equal, agua is null, and
        // the line falls back to "según la etiqueta".
        val agua = if (res.aguaMinLitros == res.aguaMaxLitros) res.aguaMinLitros?.formatear()
        else "${res.aguaMinLitros?.formatear()}–${res.aguaMaxLitros?.formatear()}"
        Text(
            if (agua != null) "Agua de mezcla: $agua L" else "Agua de mezcla: según la etiqueta",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
        // Saving is left to the caller through onGuardar; this composable only forwards the tap.
        Button(
            onClick = onGuardar,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = EcoVerdeNoche),
        ) { Text("Guardar en un lote", color = Color.White) }
    }
}

/**
 * Renders only a "Cerrar" text button that calls onCerrar.
 */
@Composable
fun DialogoConfirmar(onCerrar: () -> Unit) {
    TextButton(onClick = onCerrar) { Text("Cerrar", color = EcoVerdeOscuro) }
}

/** Lista de lotes del usuario: tocar uno guarda allí el cálculo. */
@Composable
fun DialogoTexto(ui: CalculadoraUiState, modelo: CalculadoraViewModel, onCerrar: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("¿En qué lote lo guarda?", color = EcoVerdeNoche, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // With no lotes, only the message is shown and the forEach below draws no buttons, so
        // nothing can be saved from this list.
        if (ui.lotes.isEmpty()) {
            Text("No tiene lotes. Inicie sesión y cree un lote para guardar sus cálculos.", color = EcoVerdeOscuro)
        }
        // Each button saves first and then closes: guardarCalculoEnLote gets the lote's id before
        // onCerrar runs.
        ui.lotes.forEach { lote ->
            TextButton(
                onClick = { modelo.guardarCalculoEnLote(lote.id); onCerrar() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("${lote.nombre} · ${lote.cultivo}", color = EcoVerdeNoche) }
        }
    }
}

/**
 * Card for the droplet-size recommendation: the plain-language text, the micron range, the ASABE
 * class name with its code, an optional warning, and two notes.
 */
@Composable
fun RecomendacionContenido(rec: RecomendacionGota) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(rec.textoSimple, color = EcoVerdeNoche, fontWeight = FontWeight.SemiBold)
        FichaLinea("Tamaño de gota", "${rec.micrasMin}–${rec.micrasMax} micras")
        FichaLinea("Clase ASABE", "${rec.claseAsabe.nombre} (${rec.claseAsabe.codigo})")
        // The warning line appears only when advertencia is not null, and it is drawn in
        // SemaforoRojo so it stands apart from the green text.
        rec.advertencia?.let { Text(it, color = SemaforoRojo, fontWeight = FontWeight.SemiBold) }
        Text(rec.notaDeriva, color = EcoVerdeOscuro, fontSize = 13.sp)
        Text(rec.notaGeneral, color = EcoVerdeOscuro, fontSize = 12.sp)
    }
}

/** Campo y menú de aeronaves, dentro del ExposedDropdownMenuBox del selector. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.AeronaveMenuContenido(
    seleccionada: Aeronave?,
    expandido: Boolean,
    aeronaves: List<Aeronave>,
    onSeleccion: (String) -> Unit,
) {
    // The box flips expandido on each tap on the field, and this menu cannot set it back. Closing
    // from here (a choice or a tap outside) flips this flag instead, so every event toggles the menu.
    var cerradoAqui by remember { mutableStateOf(false) }
    // Trace: at the start both flags are false, so the menu is closed. A tap sets expandido to
    // true, and true != false opens it. Picking a drone sets cerradoAqui to true, and true != true
    // closes it. The next tap sets expandido back to false, and false != true opens it again.
    val abierto = expandido != cerradoAqui
    // The field is read-only and onValueChange ignores input, so its text changes only when
    // seleccionada changes in the caller.
    OutlinedTextField(
        value = seleccionada?.nombre ?: "Elija su dron",
        onValueChange = {},
        readOnly = true,
        singleLine = true,
        label = { Text("Aeronave (dron)") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
    )
    // Both closing paths, a dismissal or an item click, flip cerradoAqui. Setting it to a fixed
    // value would not toggle abierto back on the next event.
    ExposedDropdownMenu(expanded = abierto, onDismissRequest = { cerradoAqui = !cerradoAqui }) {
        // Drones that are not verified stay selectable but are labelled "(sin verificar)".
        // onSeleccion receives the drone's id, not the Aeronave itself.
        aeronaves.forEach { a ->
            DropdownMenuItem(
                text = { Text(if (a.verificado) a.nombre else "${a.nombre} (sin verificar)") },
                onClick = { onSeleccion(a.id); cerradoAqui = !cerradoAqui },
            )
        }
    }
}
