/*
 * Pairs an offer's numeric id with the event body that goes with it.
 */
package zw.co.localhost.tuckmein.cartoon

import zw.co.localhost.tuckmein.net.CartoonEventBody

data class PendingCartoonEvent(
    val offerId: Long,
    val body: CartoonEventBody,
)
