// Stand-in for the outside integration that is told of tracked pageviews. The integration isn't
// here, so it takes the call and does nothing with it.
package integration

open class ContentsquareIntegrationProvider {
    open fun onPageviewTracked() = Unit
}
