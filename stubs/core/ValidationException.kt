// Stand-in for the outside core.ValidationException: thrown on an argument that is not valid.
package core

class ValidationException(message: String?) : RuntimeException(message)
