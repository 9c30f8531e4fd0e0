package app.host.artifact

object GeneratedAssessmentReportArtifactServiceClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
