/*
 * Wraps the activity's close call as a no-argument function for use as a callback.
 */
package zw.co.localhost.tuckmein.cartoon

internal class PlayerOnClose(val activity: CartoonActivity) : () -> Unit {
    override fun invoke() {
        activity.close()
    }
}
