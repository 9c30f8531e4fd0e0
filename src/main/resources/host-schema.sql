CREATE TABLE IF NOT EXISTS assessment_portal_artifact (
    artifact_id TEXT PRIMARY KEY,
    tenant_id TEXT NOT NULL,
    assessment_id TEXT,
    service_order_id TEXT,
    report_id TEXT,
    report_attempt_id TEXT,
    idempotency_key TEXT NOT NULL,
    request_fingerprint TEXT NOT NULL,
    file_name TEXT NOT NULL,
    mime_type TEXT NOT NULL,
    size_bytes INTEGER NOT NULL,
    sha256 TEXT NOT NULL,
    confidentiality TEXT NOT NULL,
    storage_reference TEXT NOT NULL,
    registration_status TEXT NOT NULL,
    artifact_kind TEXT NOT NULL,
    authority_version INTEGER,
    created_at_millis INTEGER NOT NULL,
    registered_at_millis INTEGER,
    UNIQUE (tenant_id, idempotency_key)
);

CREATE TABLE IF NOT EXISTS artifact_specification (
    specification_id TEXT PRIMARY KEY,
    tenant_id TEXT NOT NULL,
    artifact_class TEXT NOT NULL,
    audience TEXT NOT NULL,
    created_by TEXT NOT NULL,
    created_at TEXT NOT NULL,
    specification_json TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS rendered_artifact (
    rendered_artifact_id TEXT PRIMARY KEY,
    specification_id TEXT NOT NULL,
    tenant_id TEXT NOT NULL,
    renderer_id TEXT NOT NULL,
    content_hash TEXT NOT NULL,
    rendered_at TEXT NOT NULL,
    artifact_json TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS artifact_review (
    review_id TEXT PRIMARY KEY,
    rendered_artifact_id TEXT NOT NULL,
    tenant_id TEXT NOT NULL,
    reviewer_id TEXT NOT NULL,
    creator_id TEXT NOT NULL,
    reviewed_at TEXT NOT NULL,
    review_json TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS artifact_quality_score (
    score_id TEXT PRIMARY KEY,
    rendered_artifact_id TEXT NOT NULL,
    tenant_id TEXT NOT NULL,
    policy_id TEXT NOT NULL,
    policy_version INTEGER NOT NULL,
    aggregate INTEGER NOT NULL,
    scored_at TEXT NOT NULL,
    score_json TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS artifact_release (
    release_id TEXT PRIMARY KEY,
    rendered_artifact_id TEXT NOT NULL,
    tenant_id TEXT NOT NULL,
    decision TEXT NOT NULL,
    aggregate_score INTEGER NOT NULL,
    decided_by TEXT NOT NULL,
    decided_at TEXT NOT NULL,
    release_json TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS gold_standard (
    gold_standard_id TEXT NOT NULL,
    version INTEGER NOT NULL,
    artifact_class TEXT NOT NULL,
    status TEXT NOT NULL,
    created_at TEXT NOT NULL,
    entry_json TEXT NOT NULL,
    PRIMARY KEY (gold_standard_id, version)
);

CREATE TABLE IF NOT EXISTS artifact_feedback (
    feedback_id TEXT PRIMARY KEY,
    tenant_id TEXT NOT NULL,
    rendered_artifact_id TEXT NOT NULL,
    source TEXT NOT NULL,
    created_at TEXT NOT NULL,
    feedback_json TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS attachment (
    id TEXT PRIMARY KEY,
    conversation_id TEXT NOT NULL,
    message_id TEXT,
    kind TEXT NOT NULL,
    file_name TEXT NOT NULL,
    stored_name TEXT NOT NULL,
    mime_type TEXT NOT NULL,
    size_bytes INTEGER NOT NULL,
    sha256 TEXT NOT NULL,
    width INTEGER,
    height INTEGER,
    has_thumbnail INTEGER NOT NULL,
    state TEXT NOT NULL,
    vision_analysis_status TEXT NOT NULL,
    vision_model_id TEXT,
    vision_model_name TEXT,
    vision_is_local INTEGER,
    failure_reason TEXT,
    uploader_id TEXT NOT NULL,
    created_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS chat_document (
    id TEXT PRIMARY KEY,
    owner_id TEXT NOT NULL,
    idempotency_key TEXT NOT NULL,
    request_fingerprint TEXT NOT NULL,
    payload TEXT NOT NULL,
    created_at TEXT NOT NULL,
    UNIQUE (owner_id, idempotency_key)
);
