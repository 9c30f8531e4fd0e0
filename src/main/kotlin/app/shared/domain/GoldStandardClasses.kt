package app.shared.domain

/** The artifact classes that have gold standards: id to display name. */
object GoldStandardClasses {
    /**
     * Only GS-02 is listed, so a lookup for any other class id returns null.
     */
    val NAMES: Map<String, String> = mapOf(
        "GS-02" to "GS-02 financial summary",
    )
}
