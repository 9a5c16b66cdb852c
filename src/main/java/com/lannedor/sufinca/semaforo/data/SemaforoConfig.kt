package com.lannedor.sufinca.semaforo.data

/**
 * This is the base URL only; its trailing slash means appended paths need no leading slash.
 * The system properties "sufinca.openMeteoUrl" and "sufinca.geocodificacionUrl" point the app at
 * other servers (runs and tests on this machine); without them the real services are used.
 */
val OPEN_METEO_BASE_URL: String
    get() = System.getProperty("sufinca.openMeteoUrl", "https://api.open-meteo.com/")

/** Base URL of the reverse-geocoding service (BigDataCloud), same form as above. */
val GEOCODIFICACION_BASE_URL: String
    get() = System.getProperty("sufinca.geocodificacionUrl", "https://api.bigdatacloud.net/")
