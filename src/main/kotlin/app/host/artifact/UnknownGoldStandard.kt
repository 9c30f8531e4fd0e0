package app.host.artifact

/** Thrown for a gold standard id and version that is not known. */
class UnknownGoldStandard(
    id: String,
    version: Int,
) : IllegalArgumentException("unknown gold standard: $id@$version")
