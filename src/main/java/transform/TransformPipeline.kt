package transform

/**
 * Runs the transforms registered for a recorded update. None are registered, so processing leaves
 * the update as it is.
 */
class TransformPipeline {
    /**
     * Returns Unit and never alters or rejects the context.
     */
    fun process(transformContext: TransformContext) = Unit
}
