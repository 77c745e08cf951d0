package app.bridge

/**
 * Thrown by HeapBridge.invokeBridgeMethod for a method name it does not know.
 */
class UnknownMethodException : Exception()
