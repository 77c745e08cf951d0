/*
 * Gives any object's simple class name and its identity hash in hex.
 */
package job.core

internal fun Any.classSimpleName(): String = this::class.java.simpleName

internal fun Any.hexHash(): String = Integer.toHexString(System.identityHashCode(this))
