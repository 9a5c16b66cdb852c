package com.lannedor.sufinca.semaforo.data

/**
 * This is the base URL only; its trailing slash means appended paths need no leading slash.
 */
const val OPEN_METEO_BASE_URL = "https://api.open-meteo.com/"
