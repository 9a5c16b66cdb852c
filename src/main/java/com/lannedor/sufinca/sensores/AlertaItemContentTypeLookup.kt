package com.lannedor.sufinca.sensores

// Resolves the content type of the alert at the given index.
class AlertaItemContentTypeLookup(
    private val contentType: (AlertaSensor) -> Any?,
    private val items: List<AlertaSensor>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
