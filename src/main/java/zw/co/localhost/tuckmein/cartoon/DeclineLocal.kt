package zw.co.localhost.tuckmein.cartoon

/**
 * One shared stateless instance is enough, as only its input is read.
 */
private object DeclineLocal : (CartoonLocal) -> CartoonLocal {
    override fun invoke(it: CartoonLocal): CartoonLocal {
        return it.copy(status = "declined")
    }
}
