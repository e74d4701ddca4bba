package zw.co.localhost.tuckmein.cartoon

/**
 * Callback that closes the owning activity when invoked.
 */
internal class CartoonActivityPlayer_Function0(val receiver: CartoonActivity) : () -> Unit {
    override fun invoke() {
        receiver.close()
    }
}
