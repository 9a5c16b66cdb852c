package com.lannedor.sufinca.calculadora

import com.lannedor.sufinca.calculadora.domain.EvaluacionDosis
import com.lannedor.sufinca.calculadora.domain.RecomendacionGota
import com.lannedor.sufinca.calculadora.domain.ResultadoCalculo
import com.lannedor.sufinca.calculadora.model.Aeronave
import com.lannedor.sufinca.calculadora.model.ProductoFitosanitario
import com.lannedor.sufinca.calculadora.model.UsoEtiqueta
import com.lannedor.sufinca.data.LoteEntity

/** Estado de la calculadora. */
data class CalculadoraUiState(
    val busqueda: String = "",
    val productos: List<ProductoFitosanitario> = emptyList(),
    val producto: ProductoFitosanitario? = null,
    val uso: UsoEtiqueta? = null,
    val modoArea: ModoArea = ModoArea.HECTAREAS,
    val areaTexto: String = "",
    val plantasTexto: String = "",
    val densidadTexto: String = "",
    val dosisPlaneadaTexto: String = "",
    val resultado: ResultadoCalculo? = null,
    val evaluacion: EvaluacionDosis? = null,
    val mensajeEvaluacion: String? = null,
    val error: String? = null,
    // aeronave y recomendación de gota
    val aeronaves: List<Aeronave> = emptyList(),
    val aeronaveId: String = "dji-t55",
    val recomendacionGota: RecomendacionGota? = null,
    // lotes y aviso de guardado
    val lotes: List<LoteEntity> = emptyList(),
    val avisoGuardado: String? = null,
)
