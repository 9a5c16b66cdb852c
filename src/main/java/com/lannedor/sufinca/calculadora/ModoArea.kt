package com.lannedor.sufinca.calculadora

/** Modo de entrada del área a aplicar. */
enum class ModoArea { HECTAREAS, PLANTAS }
