package pageview

/**
 * What a caller says about a pageview; [sourceProperties] come from the source library,
 * [properties] from the app.
 */
data class PageviewProperties(
    val sourceProperties: Map<String, Any> = emptyMap(),
    val properties: Map<String, Any> = emptyMap(),
    val title: String? = null,
    val viewName: String? = null,
    val url: String? = null,
)
