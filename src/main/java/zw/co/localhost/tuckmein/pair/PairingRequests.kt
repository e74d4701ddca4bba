package zw.co.localhost.tuckmein.pair

import android.content.Context
import zw.co.localhost.tuckmein.net.Api
import zw.co.localhost.tuckmein.net.PairResponse

/** Asks the backend for this device's pairing code; a failure (backend down) is a failed Result. */
suspend fun requestPairing(context: Context): Result<PairResponse> =
    runCatching { Api.client(context).requestPairing() }

/** Whether the parent app has entered this device's code yet. */
suspend fun requestStatus(context: Context): Result<PairResponse> =
    runCatching { Api.client(context).pairingStatus() }
