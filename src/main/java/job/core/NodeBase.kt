package job.core

/**
 * Base of the nodes that a [Job] holds.
 */
public abstract class NodeBase
