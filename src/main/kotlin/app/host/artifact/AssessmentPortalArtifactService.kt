/*
 * Validates uploaded portal artifact files on the Host, reserves a local row per tenant and
 * idempotency key, registers that reservation with a remote authority through the gateway, and
 * only then writes the bytes to storage and marks the row registered. Every read path (list,
 * metadata, bytes, purchase-order bytes) starts from the gateway's answer. Each one then checks
 * that answer field by field against the local row with matchesAuthority, and any disagreement
 * becomes a StorageFailure. Upload validation chains an extension-to-MIME lookup, a declared-MIME
 * comparison and a content sniff, which includes bounded ZIP inspection for Office files. All
 * state lives in the repository, the storage directory and the remote authority, and the class
 * holds none between calls.
 */
package app.host.artifact

import app.host.persistence.ArtifactRepository
import app.host.persistence.AssessmentPortalArtifact
import app.host.persistence.AssessmentPortalArtifactKind
import app.host.persistence.AssessmentPortalArtifactRegistrationStatus
import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.AssessmentPortalArtifactDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RegisterAssessmentPortalArtifactRequest
import app.shared.domain.AuthenticatedHuman

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode

import java.io.IOException
import java.security.MessageDigest
import java.sql.SQLException
import java.util.UUID
import java.util.zip.ZipInputStream

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Connects the repository, a storage rooted at portalArtifactDir and the authority gateway.
 * clockMillis supplies each timestamp this class writes: createdAtMillis on new reservations and
 * the registration time.
 */
class AssessmentPortalArtifactService(
    private val repository: ArtifactRepository,
    portalArtifactDir: String,
    private val authorityGateway: AssessmentPortalArtifactAuthorityGateway,
    private val clockMillis: () -> Long = SystemClockMillis,
) {
    /**
     * Upload size cap of 25 MiB (26,214,400 bytes), enforced in prepare and also passed to the
     * storage constructor.
     */
    val maxBytes: Long = 25L * 1024L * 1024L
    /**
     * Used both to encode error bodies and to parse uploads in isJson. encodeDefaults makes
     * ErrorResponse fields with default values appear in the body.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
    }
    private val storage = HostContentAddressedArtifactStore(portalArtifactDir, maxBytes)

    suspend fun upload(
        upload: AssessmentPortalArtifactUpload,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactUploadResult {
        // Every validation failure collapses into one generic rejection, so the caller is not told
        // which check failed.
        val prepared = prepare(upload)
            ?: return AssessmentPortalArtifactUploadResult.Rejected(
                code = "VALIDATION_ERROR",
                message = "The portal artifact file is invalid or unsupported",
            )
        // The fingerprint covers the tenant and every validated upload attribute, so a replay with
        // the same idempotency key is accepted only when all of them match the first request.
        val requestFingerprint = fingerprint(upload.tenantId, prepared)
        // An existing row for this tenant and key is reused only if it is a SOURCE artifact with
        // an identical fingerprint; otherwise a new PENDING row is created. The return inside also
        // leaves upload directly, which works because also is inline.
        val reservation = try {
            repository.artifactByIdempotency(upload.tenantId, upload.idempotencyKey)
                ?.also { existing ->
                    if (
                        existing.artifactKind != AssessmentPortalArtifactKind.SOURCE
                        || existing.requestFingerprint != requestFingerprint
                    ) {
                        return AssessmentPortalArtifactUploadResult.Conflict(
                            "Idempotency-Key was already used for different portal artifact content"
                        )
                    }
                } ?: createPending(upload, prepared, requestFingerprint)
        } catch (_: PortalArtifactIdempotencyConflictException) {
            // createPending throws this when a concurrent insert won with different content. A
            // SQLException it rethrows is not caught here and escapes upload.
            return AssessmentPortalArtifactUploadResult.Conflict(
                "Idempotency-Key was already used for different portal artifact content"
            )
        }
        // A replay of a request that already finished registration skips a second register call.
        // Instead it re-verifies the authority record and makes sure the bytes are stored.
        if (reservation.registrationStatus == AssessmentPortalArtifactRegistrationStatus.REGISTERED) {
            return registeredUpload(reservation, prepared.bytes, upload.correlationId, callerAuthorization, hostedPrincipal, staffRealm)
        }
        // A PENDING row, whether new or left over from an earlier attempt that stopped after
        // reserving, is registered with the same reservation id and idempotency key.
        // contentVersion is always 1, and matchesAuthority later requires that value in the
        // answer.
        return when (
            val registration = authorityGateway.register(
                tenantId = reservation.tenantId,
                request = RegisterAssessmentPortalArtifactRequest(
                    reservationId = reservation.artifactId,
                    storageReference = reservation.storageReference,
                    integrityDigest = reservation.sha256,
                    confidentiality = reservation.confidentiality,
                    contentVersion = 1L,
                ),
                correlationId = upload.correlationId,
                idempotencyKey = upload.idempotencyKey,
                callerAuthorization = callerAuthorization,
                hostedPrincipal = hostedPrincipal,
                staffRealm = staffRealm,
            )
        ) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                val authority = registration.value
                // The authority must echo back exactly what was reserved. A mismatch leaves the
                // row PENDING and writes no bytes.
                if (!matchesAuthority(reservation, authority)) {
                    AssessmentPortalArtifactUploadResult.StorageFailure(
                        "The Control Plane portal artifact authority did not match the Host artifact"
                    )
                } else {
                    try {
                        // Bytes are written only after the authority accepted the reservation, and
                        // the row is marked REGISTERED only after the write returns. A storage
                        // failure therefore leaves a PENDING row, which a retry with the same key
                        // picks up again at the register step.
                        storage.ensureStored(prepared.bytes, reservation.sha256)
                        // Records the authority's version and the local clock as the registration
                        // time. The returned row is then combined with the authority's status,
                        // creator and creation time in toDto.
                        val registered = repository.markAssessmentPortalArtifactRegistered(
                            reservation.artifactId,
                            authority.version,
                            clockMillis(),
                        )
                        AssessmentPortalArtifactUploadResult.Registered(registered.toDto(authority))
                    } catch (exception: HostArtifactStorageException) {
                        AssessmentPortalArtifactUploadResult.StorageFailure(
                            exception.message ?: "portal artifact storage is unavailable"
                        )
                    }
                }
            }

            // The gateway's NotFound is reported to the uploader as a 404 carrying a JSON
            // ErrorResponse body.
            AssessmentPortalArtifactGatewayResult.NotFound ->
                AssessmentPortalArtifactUploadResult.RemoteFailure(
                    status = HttpStatusCode.NotFound.value,
                    body = errorBody("NOT_FOUND", "The portal artifact authority is unavailable"),
                    contentType = ContentType.Application.Json.toString(),
                )

            is AssessmentPortalArtifactGatewayResult.Rejected -> registration.toUploadRemoteFailure()
        }
    }

    /**
     * Lists only rows returned by registeredAssessmentPortalArtifacts that also appear in the
     * authority's list.
     */
    suspend fun list(
        tenantId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactReadResult<List<AssessmentPortalArtifactDto>> =
        when (
            val response = authorityGateway.list(
                tenantId,
                correlationId,
                callerAuthorization,
                hostedPrincipal,
                staffRealm,
            )
        ) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                // Indexed by artifactId; if the authority lists one id twice, associateBy keeps
                // the later entry.
                val authorities = response.value.associateBy(AssessmentPortalArtifactAuthorityDto::artifactId)
                val registeredArtifacts = repository.registeredAssessmentPortalArtifacts(tenantId)
                // Local rows with no authority entry are skipped, and authority entries with no
                // local row never appear, so local rows A, B, C against authority entries B, C, D
                // yield B and C. A single mismatching pair aborts the whole list through the
                // non-local return rather than dropping just that row.
                val matched = registeredArtifacts.mapNotNull { artifact ->
                    val authority = authorities[artifact.artifactId] ?: return@mapNotNull null
                    if (!matchesAuthority(artifact, authority)) {
                        return AssessmentPortalArtifactReadResult.StorageFailure(
                            "The portal artifact authority does not match Host metadata"
                        )
                    }
                    artifact.toDto(authority)
                }
                AssessmentPortalArtifactReadResult.Found(matched)
            }

            // Authority NotFound makes the whole result NotFound, not an empty list.
            AssessmentPortalArtifactGatewayResult.NotFound -> AssessmentPortalArtifactReadResult.NotFound
            is AssessmentPortalArtifactGatewayResult.Rejected -> response.toReadRemoteFailure()
        }

    /**
     * Requires both the authority record and the local row. A row that exists but is still PENDING
     * or differs from the authority is reported as StorageFailure rather than NotFound.
     */
    suspend fun metadata(
        tenantId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactReadResult<AssessmentPortalArtifactDto> =
        when (
            val response = authorityGateway.get(
                tenantId,
                artifactId,
                correlationId,
                callerAuthorization,
                hostedPrincipal,
                staffRealm,
            )
        ) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                // Known to the authority but missing locally yields NotFound.
                val artifact = repository.assessmentPortalArtifact(tenantId, artifactId)
                    ?: return AssessmentPortalArtifactReadResult.NotFound
                // PENDING rows stay hidden even if the authority already lists them, because
                // upload marks a row REGISTERED only after its bytes are stored.
                if (
                    artifact.registrationStatus != AssessmentPortalArtifactRegistrationStatus.REGISTERED
                    || !matchesAuthority(artifact, response.value)
                ) {
                    AssessmentPortalArtifactReadResult.StorageFailure(
                        "The portal artifact authority does not match Host metadata"
                    )
                } else {
                    AssessmentPortalArtifactReadResult.Found(artifact.toDto(response.value))
                }
            }

            AssessmentPortalArtifactGatewayResult.NotFound -> AssessmentPortalArtifactReadResult.NotFound
            is AssessmentPortalArtifactGatewayResult.Rejected -> response.toReadRemoteFailure()
        }

    /**
     * Reuses metadata for all authority and consistency checks; only a Found result goes on to
     * load bytes.
     */
    suspend fun bytes(
        tenantId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactReadResult<AssessmentPortalArtifactBytes> =
        when (val metadata = metadata(tenantId, artifactId, correlationId, callerAuthorization, hostedPrincipal, staffRealm)) {
            is AssessmentPortalArtifactReadResult.Found -> {
                try {
                    // The row is read again, and its sha256 is the key passed to loadStored. If
                    // the row was removed between the two reads, the result is NotFound.
                    val artifact = repository.assessmentPortalArtifact(tenantId, metadata.value.artifactId)
                        ?: return AssessmentPortalArtifactReadResult.NotFound
                    AssessmentPortalArtifactReadResult.Found(
                        AssessmentPortalArtifactBytes(
                            artifact = metadata.value,
                            bytes = storage.loadStored(artifact.sha256),
                        )
                    )
                } catch (exception: HostArtifactStorageException) {
                    AssessmentPortalArtifactReadResult.StorageFailure(
                        exception.message ?: "portal artifact storage is unavailable"
                    )
                }
            }

            // RemoteFailure and StorageFailure from metadata are passed back unchanged.
            AssessmentPortalArtifactReadResult.NotFound -> AssessmentPortalArtifactReadResult.NotFound
            is AssessmentPortalArtifactReadResult.RemoteFailure,
            is AssessmentPortalArtifactReadResult.StorageFailure -> metadata
        }

    /**
     * Resolves a purchase order through the authority, whose answer names the artifact. That
     * artifact then goes through the same REGISTERED and matchesAuthority checks as metadata
     * before its bytes are loaded by sha256.
     */
    suspend fun purchaseOrderBytes(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactReadResult<AssessmentPortalArtifactBytes> =
        when (
            val response = authorityGateway.getPurchaseOrder(
                tenantId,
                orderId,
                correlationId,
                callerAuthorization,
                hostedPrincipal,
                staffRealm,
            )
        ) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                // The artifact id comes from the authority's answer, not from the caller.
                val artifact = repository.assessmentPortalArtifact(tenantId, response.value.artifactId)
                    ?: return AssessmentPortalArtifactReadResult.NotFound
                if (
                    artifact.registrationStatus != AssessmentPortalArtifactRegistrationStatus.REGISTERED
                    || !matchesAuthority(artifact, response.value)
                ) {
                    AssessmentPortalArtifactReadResult.StorageFailure(
                        "The purchase-order artifact authority does not match Host metadata"
                    )
                } else {
                    try {
                        AssessmentPortalArtifactReadResult.Found(
                            AssessmentPortalArtifactBytes(
                                artifact = artifact.toDto(response.value),
                                bytes = storage.loadStored(artifact.sha256),
                            )
                        )
                    } catch (exception: HostArtifactStorageException) {
                        AssessmentPortalArtifactReadResult.StorageFailure(
                            exception.message ?: "portal artifact storage is unavailable"
                        )
                    }
                }
            }

            AssessmentPortalArtifactGatewayResult.NotFound -> AssessmentPortalArtifactReadResult.NotFound
            is AssessmentPortalArtifactGatewayResult.Rejected -> response.toReadRemoteFailure()
        }

    /**
     * Handles a replayed upload whose row is already REGISTERED by fetching the current authority
     * record instead of registering again. It then calls ensureStored with the freshly uploaded
     * bytes and the row's digest; the matching fingerprint guarantees those bytes hash to that
     * digest.
     */
    private suspend fun registeredUpload(
        artifact: AssessmentPortalArtifact,
        bytes: ByteArray,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactUploadResult =
        when (
            val response = authorityGateway.get(
                artifact.tenantId,
                artifact.artifactId,
                correlationId,
                callerAuthorization,
                hostedPrincipal,
                staffRealm,
            )
        ) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                if (!matchesAuthority(artifact, response.value)) {
                    AssessmentPortalArtifactUploadResult.StorageFailure(
                        "The portal artifact authority does not match Host metadata"
                    )
                } else {
                    try {
                        storage.ensureStored(bytes, artifact.sha256)
                        AssessmentPortalArtifactUploadResult.Registered(artifact.toDto(response.value))
                    } catch (exception: HostArtifactStorageException) {
                        AssessmentPortalArtifactUploadResult.StorageFailure(
                            exception.message ?: "portal artifact storage is unavailable"
                        )
                    }
                }
            }

            AssessmentPortalArtifactGatewayResult.NotFound ->
                AssessmentPortalArtifactUploadResult.RemoteFailure(
                    status = HttpStatusCode.NotFound.value,
                    body = errorBody("NOT_FOUND", "The portal artifact authority is unavailable"),
                    contentType = ContentType.Application.Json.toString(),
                )

            is AssessmentPortalArtifactGatewayResult.Rejected -> response.toUploadRemoteFailure()
        }

    /**
     * Builds a PENDING reservation with a random artifact id and inserts it. The copy step is
     * needed because the storage reference is derived from the generated id, which exists only
     * after the first construction.
     */
    private fun createPending(
        upload: AssessmentPortalArtifactUpload,
        prepared: PreparedPortalArtifact,
        requestFingerprint: String,
    ): AssessmentPortalArtifact {
        val reservation = AssessmentPortalArtifact(
            artifactId = "host-portal-artifact-${UUID.randomUUID()}",
            tenantId = upload.tenantId,
            idempotencyKey = upload.idempotencyKey,
            requestFingerprint = requestFingerprint,
            fileName = prepared.fileName,
            mimeType = prepared.mimeType,
            sizeBytes = prepared.bytes.size.toLong(),
            sha256 = prepared.sha256,
            confidentiality = prepared.confidentiality,
            storageReference = "",
            registrationStatus = AssessmentPortalArtifactRegistrationStatus.PENDING,
            authorityVersion = null,
            createdAtMillis = clockMillis(),
            registeredAtMillis = null,
        ).let { artifact ->
            artifact.copy(
                storageReference = "$HOST_PORTAL_ARTIFACT_STORAGE_PREFIX${artifact.artifactId}"
            )
        }
        // A SQLException on insert is treated as a possible race with another request using the
        // same tenant and key, so the winner's row is read back. It is reused when its kind and
        // fingerprint match. If no row exists, the original exception is rethrown; a mismatch
        // becomes the conflict exception that upload turns into Conflict.
        return try {
            repository.insertAssessmentPortalArtifactPending(reservation)
            reservation
        } catch (exception: SQLException) {
            val concurrent = repository.artifactByIdempotency(upload.tenantId, upload.idempotencyKey)
                ?: throw exception
            if (
                concurrent.artifactKind != AssessmentPortalArtifactKind.SOURCE
                || concurrent.requestFingerprint != requestFingerprint
            ) {
                throw PortalArtifactIdempotencyConflictException()
            }
            concurrent
        }
    }

    /**
     * Returns null on the first failed check. Cheap field checks run before the content sniff, so
     * ZIP or JSON parsing runs only on uploads that passed everything else. The MIME type kept is
     * the one derived from the extension, not the caller's string.
     */
    private fun prepare(upload: AssessmentPortalArtifactUpload): PreparedPortalArtifact? {
        // Empty files are rejected, and the size cap is inclusive: exactly 26,214,400 bytes
        // passes, one more byte fails.
        if (
            !upload.tenantId.isIdentifier()
            || !upload.idempotencyKey.isIdempotencyKey()
            || upload.bytes.isEmpty()
            || upload.bytes.size > maxBytes
        ) {
            return null
        }
        val fileName = safeFileName(upload.fileName) ?: return null
        // Confidentiality must be one of the listed values exactly, including case.
        val confidentiality = upload.confidentiality.takeIf { it in CONFIDENTIALITY_VALUES }
            ?: return null
        // Takes the extension after the last dot, lowercased, so report.PDF gives pdf. A name
        // without a dot gives an empty string, which has no MIME entry and is rejected.
        val extension = fileName.substringAfterLast('.', "").lowercase()
        val expectedMime = MIME_BY_EXTENSION[extension] ?: return null
        // The declared type must equal the derived one once parameters are dropped. image/PNG;
        // charset=binary becomes image/png and passes for a .png file, while text/plain declared
        // for a .csv file fails.
        if (!declaredMime(upload.declaredMimeType).equals(expectedMime, ignoreCase = true)) {
            return null
        }
        // The leading bytes or structure must also agree with the type, so a renamed file with a
        // matching declared type is still rejected.
        if (!contentMatches(expectedMime, upload.bytes)) {
            return null
        }
        return PreparedPortalArtifact(
            fileName = fileName,
            mimeType = expectedMime,
            bytes = upload.bytes,
            sha256 = sha256(upload.bytes),
            confidentiality = confidentiality,
        )
    }

    /**
     * Every identity and integrity field must agree; only the digest is compared ignoring case.
     * status must be ACTIVE, contentVersion must be 1 as sent at registration, and version must be
     * positive, so a record that is inactive or has no version never matches.
     */
    private fun matchesAuthority(
        artifact: AssessmentPortalArtifact,
        authority: AssessmentPortalArtifactAuthorityDto,
    ): Boolean =
        authority.artifactId == artifact.artifactId
            && authority.storageReference == artifact.storageReference
            && authority.integrityDigest.equals(artifact.sha256, ignoreCase = true)
            && authority.confidentiality == artifact.confidentiality
            && authority.status == "ACTIVE"
            && authority.contentVersion == 1L
            && authority.version > 0

    /**
     * File facts come from the Host row, while status, creator, creation time and version come
     * from the authority record.
     */
    private fun AssessmentPortalArtifact.toDto(
        authority: AssessmentPortalArtifactAuthorityDto,
    ): AssessmentPortalArtifactDto =
        AssessmentPortalArtifactDto(
            artifactId = artifactId,
            tenantId = tenantId,
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            sha256 = sha256,
            confidentiality = confidentiality,
            status = authority.status,
            createdBy = authority.createdBy,
            createdAtMillis = authority.createdAtMillis,
            version = authority.version,
        )

    /**
     * Passes the remote status, body and content type through unchanged.
     */
    private fun AssessmentPortalArtifactGatewayResult.Rejected.toUploadRemoteFailure():
        AssessmentPortalArtifactUploadResult.RemoteFailure =
        AssessmentPortalArtifactUploadResult.RemoteFailure(status, body, contentType)

    private fun AssessmentPortalArtifactGatewayResult.Rejected.toReadRemoteFailure():
        AssessmentPortalArtifactReadResult.RemoteFailure =
        AssessmentPortalArtifactReadResult.RemoteFailure(status, body, contentType)

    /**
     * Serialises an ErrorResponse with the class's Json settings; used for the 404 bodies built
     * here.
     */
    private fun errorBody(code: String, message: String): String =
        json.encodeToString(ErrorResponse.serializer(), ErrorResponse(code, message))

    /**
     * Joins the fields with U+001F and hashes the UTF-8 result. Control characters are excluded
     * from the tenant id and file name, and the other fields come from fixed sets, digits or hex.
     * The separator therefore never occurs inside a field, and two different field lists cannot
     * produce the same joined string.
     */
    private fun fingerprint(tenantId: String, artifact: PreparedPortalArtifact): String =
        sha256(
            listOf(
                tenantId,
                artifact.fileName,
                artifact.mimeType,
                artifact.bytes.size.toString(),
                artifact.sha256,
                artifact.confidentiality,
            ).joinToString("\u001F").toByteArray(Charsets.UTF_8)
        )

    /**
     * Rejects path separators, any .. sequence and control characters in the raw value, and
     * applies the 180-character limit before trimming. The trimmed value must then match
     * SAFE_FILE_NAME. For example, Q3 report (final).pdf passes, while ../x.pdf, a..b.pdf and
     * é.pdf fail.
     */
    private fun safeFileName(value: String): String? {
        if (
            value.isBlank()
            || value.length > 180
            || value.contains('/')
            || value.contains('\\')
            || value.contains("..")
            || value.any { it.code < 0x20 || it.code == 0x7F }
        ) {
            return null
        }
        return value.trim().takeIf { it.matches(SAFE_FILE_NAME) }
    }

    /**
     * Keeps only the media type before any parameters, trimmed and lowercased.
     */
    private fun declaredMime(value: String): String =
        value.substringBefore(';').trim().lowercase()

    /**
     * Checks a PDF by its five-byte text header, a PNG against PNG_SIGNATURE, a JPEG by three
     * fixed leading bytes, DOCX and XLSX by their ZIP contents, JSON by a full parse, and text
     * types by a printable-byte ratio. Any other type returns false, so a new MIME_BY_EXTENSION
     * entry is rejected until it has a branch here.
     */
    private fun contentMatches(mimeType: String, bytes: ByteArray): Boolean =
        when (mimeType) {
            "application/pdf" -> bytes.size >= 5 && bytes.copyOfRange(0, 5).decodeToString() == "%PDF-"
            "image/png" -> bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(PNG_SIGNATURE)
            "image/jpeg" -> bytes.size >= 3
                && bytes[0] == 0xFF.toByte()
                && bytes[1] == 0xD8.toByte()
                && bytes[2] == 0xFF.toByte()
            // Both Office types need [Content_Types].xml plus their own main part, so a DOCX
            // renamed to .xlsx fails because it lacks xl/workbook.xml.
            DOCX_MIME -> containsOfficeEntry(bytes, requiredEntry = "word/document.xml")
            XLSX_MIME -> containsOfficeEntry(bytes, requiredEntry = "xl/workbook.xml")
            "application/json" -> isJson(bytes)
            "text/plain", "text/csv" -> isPrintableText(bytes)
            else -> false
        }

    // Office documents are ZIP containers. Reject any archive that exceeds bounded extraction limits.
    private fun containsOfficeEntry(bytes: ByteArray, requiredEntry: String): Boolean =
        try {
            // The flags and the running total persist across entries, so the two required names
            // may appear in any order and the total limit covers the whole archive.
            var hasContentTypes = false
            var hasRequiredEntry = false
            var totalUncompressedBytes = 0L
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // Reads at most MAX_ZIP_ENTRIES entries, so an archive whose required parts come later
            // is rejected. Bytes that are not a ZIP yield no entry and end in false.
            ZipInputStream(bytes.inputStream()).use { zip ->
                for (index in 0 until MAX_ZIP_ENTRIES) {
                    val entry = zip.nextEntry ?: break
                    // Declared sizes are checked first. A stream entry may report -1 when a size
                    // is unknown, which passes this check, so the loop below enforces the same
                    // limits on the bytes actually inflated. A declared size of 10,000,000 against
                    // 50,000 compressed gives a ratio of 200 and is rejected; integer division
                    // turns 100.9 into 100, which passes.
                    if (
                        entry.size > MAX_ZIP_ENTRY_UNCOMPRESSED_BYTES
                        || (
                            entry.compressedSize > 0
                                && entry.size > 0
                                && entry.size / entry.compressedSize > MAX_ZIP_COMPRESSION_RATIO
                        )
                    ) {
                        return false
                    }
                    hasContentTypes = hasContentTypes || entry.name == "[Content_Types].xml"
                    hasRequiredEntry = hasRequiredEntry || entry.name == requiredEntry
                    var entryUncompressedBytes = 0L
                    // Each entry is fully inflated into the shared buffer and discarded; counting
                    // real output bounds the work even when the headers are wrong.
                    while (true) {
                        val read = zip.read(buffer)
                        if (read < 0) {
                            break
                        }
                        entryUncompressedBytes += read
                        totalUncompressedBytes += read
                        // The ratio here compares bytes inflated so far with the declared
                        // compressed size, and is skipped when that size is unknown.
                        if (
                            entryUncompressedBytes > MAX_ZIP_ENTRY_UNCOMPRESSED_BYTES
                            || totalUncompressedBytes > MAX_ZIP_TOTAL_UNCOMPRESSED_BYTES
                            || (
                                entry.compressedSize > 0
                                    && entryUncompressedBytes / entry.compressedSize > MAX_ZIP_COMPRESSION_RATIO
                            )
                        ) {
                            return false
                        }
                    }
                    zip.closeEntry()
                    // Stops once both parts have been seen, after finishing the current entry;
                    // later entries are neither read nor checked.
                    if (hasContentTypes && hasRequiredEntry) {
                        return true
                    }
                }
                false
            }
        } catch (_: IOException) {
            // Malformed archives raise IOException (ZipException is a subclass) and count as not
            // matching.
            false
        }

    /**
     * Accepts any JSON value, including a bare number or string, as long as the whole text parses;
     * decodeToString replaces malformed UTF-8 instead of failing.
     */
    private fun isJson(bytes: ByteArray): Boolean =
        try {
            json.parseToJsonElement(bytes.decodeToString())
            true
        } catch (_: SerializationException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }

    /**
     * Looks only at the first 4096 bytes and requires at least 95 percent of them to be tab, LF,
     * CR or ASCII 32 to 126; each byte of a multi-byte UTF-8 character counts as non-printable.
     * With 4096 bytes sampled, 3892 printable gives 389200/4096 = 95 and passes, while 3891 gives
     * 94 and fails.
     */
    private fun isPrintableText(bytes: ByteArray): Boolean {
        val sample = minOf(bytes.size, 4096)
        // prepare already rejects empty uploads, but this guard still keeps the division below
        // from dividing by zero.
        if (sample == 0) {
            return false
        }
        val printable = (0 until sample).count { index ->
            val unsigned = bytes[index].toInt() and 0xFF
            unsigned == 9 || unsigned == 10 || unsigned == 13 || unsigned in 32..126
        }
        return printable * 100 / sample >= 95
    }

    /**
     * At most 255 characters, starting with a letter or digit and followed by letters, digits,
     * dot, underscore, colon or hyphen.
     */
    private fun String.isIdentifier(): Boolean =
        length <= 255 && matches(IDENTIFIER)

    /**
     * Free-form key: non-blank, at most 200 characters and free of control characters, with other
     * Unicode allowed.
     */
    private fun String.isIdempotencyKey(): Boolean =
        isNotBlank()
            && length <= 200
            && none { it.code < 0x20 || it.code == 0x7F }

    /**
     * Lowercase hex SHA-256, always 64 characters, used for both the content digest and the
     * fingerprint.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    /**
     * Masks each signed byte to 0..255, so negative bytes format as two hex digits; -1 becomes ff.
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Output of prepare: the trimmed file name, the MIME type derived from the extension, the
     * original bytes with their digest, and the checked confidentiality.
     */
    private data class PreparedPortalArtifact(
        val fileName: String,
        val mimeType: String,
        val bytes: ByteArray,
        val sha256: String,
        val confidentiality: String,
    )

    /**
     * Thrown only by createPending, to carry a lost insert race with different content back to
     * upload's catch.
     */
    private class PortalArtifactIdempotencyConflictException : RuntimeException()

    private companion object {
        /**
         * This prefix plus the artifactId forms each reservation's storageReference, which the
         * authority must echo back for matchesAuthority to pass.
         */
        const val HOST_PORTAL_ARTIFACT_STORAGE_PREFIX = "host-artifact://portal/"

        const val DOCX_MIME =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        const val XLSX_MIME =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        /**
         * ZIP limits: at most 512 entries, 32 MiB inflated per entry, 64 MiB across the archive,
         * and an inflated-to-compressed ratio of at most 100.
         */
        const val MAX_ZIP_ENTRIES = 512
        const val MAX_ZIP_ENTRY_UNCOMPRESSED_BYTES = 32L * 1024L * 1024L
        const val MAX_ZIP_TOTAL_UNCOMPRESSED_BYTES = 64L * 1024L * 1024L
        const val MAX_ZIP_COMPRESSION_RATIO = 100L
        /**
         * Total length 1 to 255, the same bound isIdentifier checks.
         */
        val IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,254}")
        /**
         * 1 to 180 characters, the same bound safeFileName checks before trimming.
         */
        val SAFE_FILE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9 ._()\\-]{0,179}")
        val PNG_SIGNATURE = byteArrayOf(
            0x89.toByte(), 0x50.toByte(), 0x4E.toByte(), 0x47.toByte(),
            0x0D.toByte(), 0x0A.toByte(), 0x1A.toByte(), 0x0A.toByte(),
        )
        /**
         * Compared exactly, so lowercase spellings are rejected.
         */
        val CONFIDENTIALITY_VALUES =
            setOf("INTERNAL", "CONFIDENTIAL", "HIGHLY_CONFIDENTIAL", "RESTRICTED")
        /**
         * Keys are lowercase because prepare lowercases the extension; both jpg and jpeg map to
         * image/jpeg.
         */
        val MIME_BY_EXTENSION = mapOf(
            "pdf" to "application/pdf",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "docx" to DOCX_MIME,
            "xlsx" to XLSX_MIME,
            "json" to "application/json",
            "txt" to "text/plain",
            "csv" to "text/csv",
        )
    }
}
