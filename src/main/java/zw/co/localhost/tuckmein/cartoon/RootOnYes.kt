/*
 * Function object that hands a yes action to the activity's onYes handler.
 */
package zw.co.localhost.tuckmein.cartoon

internal class RootOnYes(private val activity: CartoonActivity) : () -> Unit {
    override fun invoke() = activity.onYes()
}
