package com.lannedor.sufinca.sensores

// Resolves the key of the alert at the given index.
class AlertaItemKeyLookup(
    private val key: (AlertaSensor) -> Any?,
    private val items: List<AlertaSensor>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
