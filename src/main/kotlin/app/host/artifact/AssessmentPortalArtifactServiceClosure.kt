package app.host.artifact

object AssessmentPortalArtifactServiceClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
