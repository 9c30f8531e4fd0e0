package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSpecification
import app.shared.domain.TenantContext

/**
 * ROLE: host service boundary (driven port) — render a
 *   content model into one downloadable artifact.
 * NOTES: the format-specific implementation lives behind this port.
 *   Renderers are identified and versioned.
 */
interface ArtifactRenderer {
    /** The renderer implementation version. */
    val rendererVersion: String

    /** The renderer identity. */
    val rendererId: String

    /**
     * Render [content] to [spec]'s concrete format.
     *
     * @param ctx the request [TenantContext].
     * @param spec the artifact specification (carries the concrete format).
     * @param content the content-generator output.
     * @return a renderer-produced [RenderOutput].
     */
    fun render(ctx: TenantContext, spec: ArtifactSpecification, content: ArtifactContentModel): RenderOutput
}
