package zw.co.localhost.tuckmein.cartoon

/**
 * Only status changes; copy leaves the other fields as they were.
 */
private object StartLocal : (CartoonLocal) -> CartoonLocal {
    override fun invoke(it: CartoonLocal): CartoonLocal {
        return it.copy(status = "playing")
    }
}
