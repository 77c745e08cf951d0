// Stand-in for the outside core.HttpMethod: the HTTP methods a request may use.
package core

enum class HttpMethod {
    POST,
}
