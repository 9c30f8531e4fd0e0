package app.host.artifact

/** Thrown when the host artifact store cannot write, read or verify stored bytes. */
class HostArtifactStorageException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
