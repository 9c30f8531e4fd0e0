/*
 * Stores byte arrays in a directory, one file per array, named by the array's lowercase SHA-256
 * hex digest, and reads them back. The file is hashed again on every store and load, so no bytes
 * are accepted or returned unless they match their name and fit within maxBytes. ensureStored
 * writes to a temp file in the same root, checks it, and moves it into place; it tolerates another
 * writer that placed the same name first. Both public calls rebuild the root through storageRoot
 * and check the digest through storagePath. I/O failures are rethrown as
 * HostArtifactStorageException.
 */
package app.host.artifact

import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/** Host-owned content-addressed immutable byte store for GS02. */
class HostContentAddressedArtifactStore(
    private val storageDirectory: String,
    private val maxBytes: Long
) {
    fun ensureStored(bytes: ByteArray, digest: String) {
        val root = storageRoot()
        val path = storagePath(root, digest)
        // An existing file is checked rather than rewritten, so a corrupt or oversized file under
        // this name makes the call fail instead of being replaced.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            verifyStoredFile(path, digest)
            return
        }
        // The temp file sits in the same directory as the target, which lets the later move be a
        // rename within one file system.
        val temp = Files.createTempFile(root, ".assessment-artifact-", ".tmp")
        try {
            Files.write(temp, bytes, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
            // The temp file is checked before the move, so bytes that do not hash to the digest
            // never appear under the digest's name.
            verifyStoredFile(temp, digest)
            try {
                Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                try {
                    // This fallback move has no REPLACE_EXISTING, so a file already at the target
                    // is kept and its arrival surfaces as FileAlreadyExistsException.
                    Files.move(temp, path)
                } catch (_: FileAlreadyExistsException) {
                    // A concurrent writer stored identical digest-addressed bytes.
                }
            } catch (_: FileAlreadyExistsException) {
                // The digest object already exists; it is verified below.
            }
            // The final path is checked whichever writer won the race, because the file there may
            // not be the one written by this call.
            verifyStoredFile(path, digest)
        } catch (exception: IOException) {
            throw HostArtifactStorageException("artifact storage write failed", exception)
        } finally {
            try {
                // After a successful move the temp file is gone and this does nothing; a delete
                // failure is swallowed so it cannot hide the result or the original error.
                Files.deleteIfExists(temp)
            } catch (_: IOException) {}
        }
    }

    fun loadStored(digest: String): ByteArray {
        val path = storagePath(storageRoot(), digest)
        verifyStoredFile(path, digest)
        try {
            return Files.readAllBytes(path)
        } catch (exception: IOException) {
            throw HostArtifactStorageException("artifact storage read failed", exception)
        }
    }

    private fun storageRoot(): Path {
        // A relative storageDirectory resolves against the process working directory.
        val configured = Paths.get(storageDirectory).toAbsolutePath().normalize()
        try {
            Files.createDirectories(configured)
            // The root is checked after createDirectories, so a symlink or non-directory already
            // at the configured path is refused.
            if (Files.isSymbolicLink(configured) || !Files.isDirectory(configured, LinkOption.NOFOLLOW_LINKS)) {
                throw HostArtifactStorageException("artifact storage root is unsafe")
            }
            // The real path is returned so that storagePath's startsWith check compares against
            // the canonical root.
            return configured.toRealPath(LinkOption.NOFOLLOW_LINKS)
        } catch (exception: IOException) {
            throw HostArtifactStorageException("artifact storage root is unavailable", exception)
        }
    }

    private fun storagePath(root: Path, digest: String): Path {
        // Only exactly 64 lowercase hex characters pass, so uppercase digests are rejected and
        // separators or ".." never reach resolve.
        if (!SHA256_HEX.matches(digest)) {
            throw HostArtifactStorageException("artifact digest is invalid")
        }
        val path = root.resolve(digest).normalize()
        if (!path.startsWith(root)) {
            throw HostArtifactStorageException("artifact storage path escaped its root")
        }
        return path
    }

    private fun verifyStoredFile(path: Path, expectedDigest: String) {
        // NOFOLLOW_LINKS plus the symlink test means only a plain file directly in the root is
        // accepted; a file above maxBytes is refused before it is hashed.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ||
            Files.isSymbolicLink(path) ||
            Files.size(path) > maxBytes) {
            throw HostArtifactStorageException("artifact storage content is unavailable")
        }
        val digest = try {
            Files.newInputStream(path, StandardOpenOption.READ).use { sha256(it) }
        } catch (exception: IOException) {
            throw HostArtifactStorageException("artifact storage content could not be verified", exception)
        }
        if (!digest.equals(expectedDigest, ignoreCase = true)) {
            throw HostArtifactStorageException("artifact storage content failed integrity verification")
        }
    }

    /**
     * The stream is hashed in 8192-byte chunks, so the whole file is never held in memory for
     * hashing.
     */
    private fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().toHex()
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g. byte -1 becomes
     * "ff". This way 32 digest bytes give the 64 characters that SHA256_HEX requires.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }

    private companion object {
        val SHA256_HEX = Regex("[a-f0-9]{64}")
    }
}
