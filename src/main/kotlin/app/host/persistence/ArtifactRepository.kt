/*
 * Stores and reads artifact records in SQL tables through plain JDBC statements, each method
 * taking its own connection from `db.withConnection`. Assessment portal artifacts are kept as flat
 * columns and rebuilt by `toAssessmentPortalArtifact`. Specifications, rendered artifacts,
 * reviews, quality scores, releases, gold standards and feedback are stored as a full JSON
 * document beside a few copied key columns, and loads decode only that JSON. Lookups scoped to a
 * tenant filter on `tenant_id`, and the `*ReferenceMetadata` reads use only the plain columns. A
 * portal artifact is inserted first and later moved from PENDING to REGISTERED by
 * `markAssessmentPortalArtifactRegistered`.
 */
package app.host.persistence

import app.shared.domain.ArtifactFeedback
import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReleaseRecord
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.GoldStandardEntry
import app.shared.domain.RenderedArtifact
import java.sql.ResultSet
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * JSON-document persistence for artifact entities. The full typed object is
 * stored in the `*_json` column; the other columns hold the indexed fields.
 */
class ArtifactRepository(private val db: Database) {

    /**
     * One shared codec for every JSON column. `encodeDefaults` writes fields that hold their
     * default value, so the stored document is complete. `ignoreUnknownKeys` lets rows that carry
     * extra keys still decode into the current classes instead of failing.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Writes one flat row with no JSON column. The registration status is taken from the artifact
     * as given, so a caller that later uses `markAssessmentPortalArtifactRegistered` must insert
     * it as PENDING. The returned Int is the count from `executeUpdate`.
     */
    fun insertAssessmentPortalArtifactPending(
        artifact: AssessmentPortalArtifact,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO assessment_portal_artifact(
    artifact_id, tenant_id, assessment_id, service_order_id, report_id, report_attempt_id,
    idempotency_key, request_fingerprint, file_name, mime_type,
    size_bytes, sha256, confidentiality, storage_reference, registration_status,
    artifact_kind, authority_version, created_at_millis, registered_at_millis
) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, artifact.artifactId)
            ps.setString(2, artifact.tenantId)
            ps.setString(3, artifact.assessmentId)
            ps.setString(4, artifact.serviceOrderId)
            ps.setString(5, artifact.reportId)
            ps.setString(6, artifact.reportAttemptId)
            ps.setString(7, artifact.idempotencyKey)
            ps.setString(8, artifact.requestFingerprint)
            ps.setString(9, artifact.fileName)
            ps.setString(10, artifact.mimeType)
            ps.setLong(11, artifact.sizeBytes)
            ps.setString(12, artifact.sha256)
            ps.setString(13, artifact.confidentiality)
            ps.setString(14, artifact.storageReference)
            // Enum values are stored by `name` and read back with `valueOf` in
            // `toAssessmentPortalArtifact`, so renaming a constant makes existing rows fail to
            // load.
            ps.setString(15, artifact.registrationStatus.name)
            ps.setString(16, artifact.artifactKind.name)
            // `setLong` returns Unit, which is non-null, so the elvis branch runs only when the
            // value is null. It then writes SQL NULL, which the mapper turns back into null
            // through `wasNull`.
            artifact.authorityVersion?.let { ps.setLong(17, it) } ?: ps.setNull(17, java.sql.Types.BIGINT)
            ps.setLong(18, artifact.createdAtMillis)
            artifact.registeredAtMillis?.let { ps.setLong(19, it) } ?: ps.setNull(19, java.sql.Types.BIGINT)
            ps.executeUpdate()
        }
    }

    /**
     * A blank tenant or artifact id returns null without opening a connection. Only rows of kind
     * SOURCE match, so generated reports and service deliverables that share the id are not
     * returned here.
     */
    fun assessmentPortalArtifact(
        tenantId: String,
        artifactId: String,
    ): AssessmentPortalArtifact? = if (tenantId.isBlank() || artifactId.isBlank()) null else db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM assessment_portal_artifact
WHERE tenant_id = ? AND artifact_id = ? AND artifact_kind = 'SOURCE'"""
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, artifactId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                rs.toAssessmentPortalArtifact()
            }
        }
    }

    /**
     * Finds a SOURCE upload that was already stored under this tenant and idempotency key, so a
     * repeated request can be matched to its first row. Blank inputs return null without a query.
     */
    fun assessmentPortalArtifactByIdempotency(
        tenantId: String,
        idempotencyKey: String,
    ): AssessmentPortalArtifact? = if (tenantId.isBlank() || idempotencyKey.isBlank()) null else db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM assessment_portal_artifact
WHERE tenant_id = ? AND idempotency_key = ? AND artifact_kind = 'SOURCE'"""
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, idempotencyKey)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                rs.toAssessmentPortalArtifact()
            }
        }
    }

    /**
     * Unlike `assessmentPortalArtifactByIdempotency`, this has no `artifact_kind` filter, so a
     * generated report or deliverable stored under the same key is also returned.
     */
    fun artifactByIdempotency(
        tenantId: String,
        idempotencyKey: String,
    ): AssessmentPortalArtifact? = if (tenantId.isBlank() || idempotencyKey.isBlank()) null else db.withConnection { connection ->
        connection.prepareStatement(
            "SELECT * FROM assessment_portal_artifact WHERE tenant_id = ? AND idempotency_key = ?"
        ).use { statement ->
            statement.setString(1, tenantId)
            statement.setString(2, idempotencyKey)
            statement.executeQuery().use { results ->
                if (!results.next()) {
                    return@use null
                }
                results.toAssessmentPortalArtifact()
            }
        }
    }

    /**
     * Matches only rows of kind SOREN_SERVICE_DELIVERABLE that belong to both the tenant and the
     * given service order. A blank value for any of the three ids returns null.
     */
    fun sorenServiceDeliverable(
        tenantId: String,
        orderId: String,
        artifactId: String,
    ): AssessmentPortalArtifact? = if (tenantId.isBlank() || orderId.isBlank() || artifactId.isBlank()) null else db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT * FROM assessment_portal_artifact
WHERE tenant_id = ? AND service_order_id = ? AND artifact_id = ?
  AND artifact_kind = 'SOREN_SERVICE_DELIVERABLE'"""
        ).use { statement ->
            statement.setString(1, tenantId)
            statement.setString(2, orderId)
            statement.setString(3, artifactId)
            statement.executeQuery().use { results ->
                if (!results.next()) {
                    return@use null
                }
                results.toAssessmentPortalArtifact()
            }
        }
    }

    /**
     * Lists only REGISTERED SOURCE artifacts of one tenant; a blank tenant gives an empty list.
     * The `artifact_id` tie-break keeps the order stable: two rows with `created_at_millis` 1000
     * and ids "a" and "b" always come back as "a", then "b".
     */
    fun registeredAssessmentPortalArtifacts(
        tenantId: String,
    ): List<AssessmentPortalArtifact> = if (tenantId.isBlank()) emptyList() else db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM assessment_portal_artifact
WHERE tenant_id = ? AND registration_status = 'REGISTERED' AND artifact_kind = 'SOURCE'
ORDER BY created_at_millis ASC, artifact_id ASC"""
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(rs.toAssessmentPortalArtifact())
                    }
                }
            }
        }
    }

    /**
     * Two steps. First a conditional UPDATE touches the row only while it is PENDING. Then a
     * re-read confirms the outcome. If the row was already REGISTERED, the update changes nothing
     * and the stored row is returned with its earlier `authority_version` and
     * `registered_at_millis`, not the values passed in. The method is not scoped by tenant.
     */
    fun markAssessmentPortalArtifactRegistered(
        artifactId: String,
        authorityVersion: Long,
        registeredAtMillis: Long,
    ): AssessmentPortalArtifact = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE assessment_portal_artifact
SET registration_status = 'REGISTERED',
    authority_version = ?,
    registered_at_millis = ?
WHERE artifact_id = ? AND registration_status = 'PENDING'"""
        ).use { ps ->
            ps.setLong(1, authorityVersion)
            ps.setLong(2, registeredAtMillis)
            ps.setString(3, artifactId)
            // The update count is ignored; the re-read below decides success, so a call on a row
            // that was already registered does not fail.
            ps.executeUpdate()
        }
        c.prepareStatement("SELECT * FROM assessment_portal_artifact WHERE artifact_id = ?").use { ps ->
            ps.setString(1, artifactId)
            ps.executeQuery().use { rs ->
                check(rs.next()) { "assessment portal artifact disappeared during registration" }
                val artifact = rs.toAssessmentPortalArtifact()
                // Fails for a row whose status is neither PENDING nor REGISTERED, because the
                // UPDATE left it unchanged.
                check(artifact.registrationStatus == AssessmentPortalArtifactRegistrationStatus.REGISTERED) {
                    "assessment portal artifact registration is not complete"
                }
                artifact
            }
        }
    }

    /**
     * All five ids must be non-blank and must match together. Only the four generated report kinds
     * (HTML or PDF, draft or final) match, so a SOURCE row with the same id is not returned.
     */
    fun generatedReportArtifact(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        reportAttemptId: String,
        artifactId: String,
    ): AssessmentPortalArtifact? = if (
        tenantId.isBlank() || assessmentId.isBlank() || reportId.isBlank() || reportAttemptId.isBlank() || artifactId.isBlank()
    ) null else db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM assessment_portal_artifact
WHERE tenant_id = ? AND assessment_id = ? AND report_id = ? AND report_attempt_id = ?
  AND artifact_id = ?
  AND artifact_kind IN (
    'GENERATED_REPORT_HTML',
    'GENERATED_REPORT_PDF',
    'GENERATED_FINAL_REPORT_HTML',
    'GENERATED_FINAL_REPORT_PDF'
  )"""
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, assessmentId)
            ps.setString(3, reportId)
            ps.setString(4, reportAttemptId)
            ps.setString(5, artifactId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                rs.toAssessmentPortalArtifact()
            }
        }
    }

    /**
     * Idempotency lookup limited to the same four generated report kinds. A SOURCE row that shares
     * the key is ignored, unlike in `artifactByIdempotency`.
     */
    fun generatedReportArtifactByIdempotency(
        tenantId: String,
        idempotencyKey: String,
    ): AssessmentPortalArtifact? = if (tenantId.isBlank() || idempotencyKey.isBlank()) null else db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM assessment_portal_artifact
WHERE tenant_id = ? AND idempotency_key = ?
  AND artifact_kind IN (
    'GENERATED_REPORT_HTML',
    'GENERATED_REPORT_PDF',
    'GENERATED_FINAL_REPORT_HTML',
    'GENERATED_FINAL_REPORT_PDF'
  )"""
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, idempotencyKey)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                rs.toAssessmentPortalArtifact()
            }
        }
    }

    /**
     * The key columns are copied from the object and the whole object is also serialised. Both
     * come from the same `spec`, so they agree when written.
     */
    fun insertSpecification(spec: ArtifactSpecification): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO artifact_specification(specification_id, tenant_id, artifact_class,
               audience, created_by, created_at, specification_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, spec.specificationId)
            ps.setString(2, spec.tenantId)
            ps.setString(3, spec.artifactClass)
            ps.setString(4, spec.audience.name)
            ps.setString(5, spec.createdBy)
            // `Instant.toString` writes ISO-8601 text, which `specificationReferenceMetadata`
            // reads back with `Instant.parse`.
            ps.setString(6, spec.createdAt.toString())
            ps.setString(7, json.encodeToString(ArtifactSpecification.serializer(), spec))
            ps.executeUpdate()
        }
    }

    /**
     * Has no blank-input guard, unlike the metadata read; a blank id simply matches no row and
     * gives null.
     */
    fun loadSpecification(tenantId: String, specificationId: String): ArtifactSpecification? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT specification_json FROM artifact_specification WHERE tenant_id = ? AND specification_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, specificationId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                // The object is rebuilt only from the JSON column; the separate indexed columns
                // are not consulted.
                json.decodeFromString(ArtifactSpecification.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Metadata-only read; the specification JSON payload is not loaded.
     */
    fun specificationReferenceMetadata(
        tenantId: String,
        specificationId: String,
    ): ArtifactSpecificationReferenceMetadata? =
        if (tenantId.isBlank() || specificationId.isBlank()) {
            null
        } else {
            // Builds the result from plain columns. `audience` stays the stored enum name as a
            // String rather than being converted. `Instant.parse` throws if `created_at` is not
            // valid ISO-8601 text.
            db.withConnection { c ->
            c.prepareStatement(
                """SELECT specification_id, tenant_id, artifact_class, audience, created_by, created_at
                   FROM artifact_specification
                   WHERE tenant_id = ? AND specification_id = ?"""
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, specificationId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@use null
                    ArtifactSpecificationReferenceMetadata(
                        specificationId = rs.getString("specification_id"),
                        tenantId = rs.getString("tenant_id"),
                        artifactClass = rs.getString("artifact_class"),
                        audience = rs.getString("audience"),
                        createdBy = rs.getString("created_by"),
                        createdAt = Instant.parse(rs.getString("created_at")),
                    )
                }
            }
        }
        }

    /**
     * Same layout as `insertSpecification`: key columns for lookups, plus the whole object in
     * `artifact_json`. `specification_id` links the row back to its specification.
     */
    fun insertRenderedArtifact(artifact: RenderedArtifact): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO rendered_artifact(rendered_artifact_id, specification_id, tenant_id,
               renderer_id, content_hash, rendered_at, artifact_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, artifact.renderedArtifactId)
            ps.setString(2, artifact.specificationId)
            ps.setString(3, artifact.tenantId)
            ps.setString(4, artifact.rendererId)
            ps.setString(5, artifact.contentHash)
            ps.setString(6, artifact.renderedAt.toString())
            ps.setString(7, json.encodeToString(RenderedArtifact.serializer(), artifact))
            ps.executeUpdate()
        }
    }

    /**
     * Decodes the full stored artifact for one tenant. Returns null when no row matches, including
     * for blank ids.
     */
    fun loadRenderedArtifact(tenantId: String, renderedArtifactId: String): RenderedArtifact? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT artifact_json FROM rendered_artifact WHERE tenant_id = ? AND rendered_artifact_id = ?"
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, renderedArtifactId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@use null
                    json.decodeFromString(RenderedArtifact.serializer(), rs.getString(1))
                }
            }
        }

    /**
     * Reads the link to the specification, the renderer and the content hash from plain columns.
     * The content hash is returned as stored, with no check against any content. A blank id
     * returns null without a query.
     */
    fun renderedArtifactReferenceMetadata(
        tenantId: String,
        renderedArtifactId: String,
    ): RenderedArtifactReferenceMetadata? =
        if (tenantId.isBlank() || renderedArtifactId.isBlank()) {
            null
        } else {
            db.withConnection { c ->
            c.prepareStatement(
                """SELECT rendered_artifact_id, specification_id, tenant_id, renderer_id, content_hash, rendered_at
                   FROM rendered_artifact
                   WHERE tenant_id = ? AND rendered_artifact_id = ?"""
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, renderedArtifactId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@use null
                    RenderedArtifactReferenceMetadata(
                        renderedArtifactId = rs.getString("rendered_artifact_id"),
                        specificationId = rs.getString("specification_id"),
                        tenantId = rs.getString("tenant_id"),
                        rendererId = rs.getString("renderer_id"),
                        contentHash = rs.getString("content_hash"),
                        renderedAt = Instant.parse(rs.getString("rendered_at")),
                    )
                }
            }
        }
        }

    /**
     * `creator_id` is stored next to `reviewer_id` as separate columns, so both can be queried
     * without decoding `review_json`.
     */
    fun insertReview(review: ArtifactReviewReport): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO artifact_review(review_id, rendered_artifact_id, tenant_id, reviewer_id,
               creator_id, reviewed_at, review_json) VALUES(?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, review.reviewId)
            ps.setString(2, review.renderedArtifactId)
            ps.setString(3, review.tenantId)
            ps.setString(4, review.reviewerId)
            ps.setString(5, review.creatorId)
            ps.setString(6, review.reviewedAt.toString())
            ps.setString(7, json.encodeToString(ArtifactReviewReport.serializer(), review))
            ps.executeUpdate()
        }
    }

    /**
     * Returns every review of one rendered artifact in a tenant, oldest first, by comparing the
     * stored `reviewed_at` text. An empty list means no reviews.
     */
    fun loadReviews(tenantId: String, renderedArtifactId: String): List<ArtifactReviewReport> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT review_json FROM artifact_review WHERE tenant_id = ? AND rendered_artifact_id = ? ORDER BY reviewed_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, renderedArtifactId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(ArtifactReviewReport.serializer(), rs.getString(1)))
                }
            }
        }
    }

    /**
     * `policy_version` and `aggregate` are stored as integer columns alongside the full score
     * JSON.
     */
    fun insertQualityScore(score: ArtifactQualityScore): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO artifact_quality_score(score_id, rendered_artifact_id, tenant_id,
               policy_id, policy_version, aggregate, scored_at, score_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, score.scoreId)
            ps.setString(2, score.renderedArtifactId)
            ps.setString(3, score.tenantId)
            ps.setString(4, score.policyId)
            ps.setInt(5, score.policyVersion)
            ps.setInt(6, score.aggregate)
            ps.setString(7, score.scoredAt.toString())
            ps.setString(8, json.encodeToString(ArtifactQualityScore.serializer(), score))
            ps.executeUpdate()
        }
    }

    /**
     * Only the newest row by `scored_at` is decoded. If two scores share the same `scored_at`
     * text, the query does not decide which one is returned.
     */
    fun loadLatestQualityScore(tenantId: String, renderedArtifactId: String): ArtifactQualityScore? =
        db.withConnection { c ->
            c.prepareStatement(
                """SELECT score_json FROM artifact_quality_score
               WHERE tenant_id = ? AND rendered_artifact_id = ?
               ORDER BY scored_at DESC LIMIT 1"""
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, renderedArtifactId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@use null
                    json.decodeFromString(ArtifactQualityScore.serializer(), rs.getString(1))
                }
            }
        }

    /**
     * `decision` is stored by enum name and `aggregate_score` as an integer, so releases can be
     * filtered without reading the JSON.
     */
    fun insertRelease(release: ArtifactReleaseRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO artifact_release(release_id, rendered_artifact_id, tenant_id, decision,
               aggregate_score, decided_by, decided_at, release_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, release.releaseId)
            ps.setString(2, release.renderedArtifactId)
            ps.setString(3, release.tenantId)
            ps.setString(4, release.decision.name)
            ps.setInt(5, release.aggregateScore)
            ps.setString(6, release.decidedBy)
            ps.setString(7, release.decidedAt.toString())
            ps.setString(8, json.encodeToString(ArtifactReleaseRecord.serializer(), release))
            ps.executeUpdate()
        }
    }

    /**
     * Returns the whole decision history, oldest first by `decided_at` text, not only the latest
     * release.
     */
    fun loadReleases(tenantId: String, renderedArtifactId: String): List<ArtifactReleaseRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT release_json FROM artifact_release WHERE tenant_id = ? AND rendered_artifact_id = ? ORDER BY decided_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, renderedArtifactId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(ArtifactReleaseRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    /**
     * Gold standard rows are keyed by id and version, with no tenant column, so they are shared
     * across tenants.
     */
    fun insertGoldStandard(entry: GoldStandardEntry): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO gold_standard(gold_standard_id, version, artifact_class, status,
               created_at, entry_json) VALUES(?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, entry.goldStandardId)
            ps.setInt(2, entry.version)
            ps.setString(3, entry.artifactClass)
            ps.setString(4, entry.status.name)
            ps.setString(5, entry.createdAt.toString())
            ps.setString(6, json.encodeToString(GoldStandardEntry.serializer(), entry))
            ps.executeUpdate()
        }
    }

    /**
     * Only `status` and `entry_json` are rewritten. `artifact_class` and `created_at` keep their
     * inserted values even if the entry now differs. Returns 0 when that id and version do not
     * exist; nothing is inserted.
     */
    fun updateGoldStandard(entry: GoldStandardEntry): Int = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE gold_standard SET status = ?, entry_json = ?
               WHERE gold_standard_id = ? AND version = ?"""
        ).use { ps ->
            ps.setString(1, entry.status.name)
            ps.setString(2, json.encodeToString(GoldStandardEntry.serializer(), entry))
            ps.setString(3, entry.goldStandardId)
            ps.setInt(4, entry.version)
            ps.executeUpdate()
        }
    }

    /**
     * Loads one exact version; null when that pair is absent.
     */
    fun loadGoldStandard(goldStandardId: String, version: Int): GoldStandardEntry? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT entry_json FROM gold_standard WHERE gold_standard_id = ? AND version = ?"
        ).use { ps ->
            ps.setString(1, goldStandardId)
            ps.setInt(2, version)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                json.decodeFromString(GoldStandardEntry.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Returns every stored version of one gold standard, ordered by the numeric `version`, so
     * version 2 comes before version 10.
     */
    fun loadGoldStandardVersions(goldStandardId: String): List<GoldStandardEntry> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT entry_json FROM gold_standard WHERE gold_standard_id = ? ORDER BY version ASC"
        ).use { ps ->
            ps.setString(1, goldStandardId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(GoldStandardEntry.serializer(), rs.getString(1))) }
            }
        }
    }

    /**
     * `source` is stored by enum name so feedback can be grouped by origin without decoding
     * `feedback_json`.
     */
    fun insertFeedback(feedback: ArtifactFeedback): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO artifact_feedback(feedback_id, tenant_id, rendered_artifact_id, source,
               created_at, feedback_json) VALUES(?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, feedback.feedbackId)
            ps.setString(2, feedback.tenantId)
            ps.setString(3, feedback.renderedArtifactId)
            ps.setString(4, feedback.source.name)
            ps.setString(5, feedback.createdAt.toString())
            ps.setString(6, json.encodeToString(ArtifactFeedback.serializer(), feedback))
            ps.executeUpdate()
        }
    }

    /**
     * Returns all feedback for one rendered artifact in a tenant, oldest first by `created_at`
     * text.
     */
    fun loadFeedback(tenantId: String, renderedArtifactId: String): List<ArtifactFeedback> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT feedback_json FROM artifact_feedback WHERE tenant_id = ? AND rendered_artifact_id = ? ORDER BY created_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, renderedArtifactId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ArtifactFeedback.serializer(), rs.getString(1))) }
            }
        }
    }

    /**
     * Maps the current row by column name. `valueOf` throws IllegalArgumentException for a kind or
     * status name the enums do not have. `getLong` yields 0 for SQL NULL, and `wasNull` reports on
     * the column read last, so each `takeIf` must stay right after its own `getLong` to turn NULL
     * back into null.
     */
    private fun ResultSet.toAssessmentPortalArtifact() = AssessmentPortalArtifact(
        artifactId = getString("artifact_id"),
        tenantId = getString("tenant_id"),
        assessmentId = getString("assessment_id"),
        serviceOrderId = getString("service_order_id"),
        reportId = getString("report_id"),
        reportAttemptId = getString("report_attempt_id"),
        idempotencyKey = getString("idempotency_key"),
        requestFingerprint = getString("request_fingerprint"),
        fileName = getString("file_name"),
        mimeType = getString("mime_type"),
        sizeBytes = getLong("size_bytes"),
        sha256 = getString("sha256"),
        confidentiality = getString("confidentiality"),
        storageReference = getString("storage_reference"),
        artifactKind = AssessmentPortalArtifactKind.valueOf(getString("artifact_kind")),
        registrationStatus = AssessmentPortalArtifactRegistrationStatus.valueOf(getString("registration_status")),
        authorityVersion = getLong("authority_version").takeIf { !wasNull() },
        createdAtMillis = getLong("created_at_millis"),
        registeredAtMillis = getLong("registered_at_millis").takeIf { !wasNull() },
    )
}
