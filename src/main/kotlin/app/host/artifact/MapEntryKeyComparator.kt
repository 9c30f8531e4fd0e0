/*
 * Orders map entries by their string keys alone; values never affect order.
 */
package app.host.artifact

class MapEntryKeyComparator : Comparator<Map.Entry<String, Any?>> {
    override fun compare(
        a: Map.Entry<String, Any?>,
        b: Map.Entry<String, Any?>,
    ): Int = compareValues(a.key, b.key)
}
