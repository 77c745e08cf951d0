/*
 * Pairs a State with its Outcomes; the default copies the shared default State.
 */
package recording

data class UpdateResults(
        val current: State,
        val outcomes: Outcomes
){
    companion object {

        val defaultResults = UpdateResults(
                State.getDefault().copy(),
                Outcomes())
    }
}
