package app.host.artifact

import app.shared.domain.RasterisedPage
import app.shared.domain.RenderedArtifact
import app.shared.domain.TenantContext

/**
 * ROLE: driven port — rasterise a rendered document into page images so the
 *   layout can be reviewed / compared visually.
 */
interface ArtifactRasterizer {
    /**
     * @param ctx the request [TenantContext].
     * @param rendered the render artifact.
     * @param documentRef the opaque reference to the renderer output.
     * @return the rasterised pages.
     */
    fun rasterize(ctx: TenantContext, rendered: RenderedArtifact, documentRef: String): List<RasterisedPage>
}
