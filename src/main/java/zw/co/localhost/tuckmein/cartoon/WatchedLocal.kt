package zw.co.localhost.tuckmein.cartoon

private class WatchedLocal(
    private val removed: Boolean,
    private val activity: CartoonActivity,
) : (CartoonLocal) -> CartoonLocal {
    override fun invoke(it: CartoonLocal): CartoonLocal {
        // Position is set equal to duration; only a removed item loses its uri.
        return it.copy(
            status = if (removed) "removed" else "watched",
            uri = if (removed) null else it.uri,
            durationMs = activity.durationMs,
            positionMs = activity.durationMs,
            exits = activity.exits,
            ended = true,
        )
    }
}
