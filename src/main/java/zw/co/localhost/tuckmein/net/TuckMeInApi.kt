package zw.co.localhost.tuckmein.net

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's calls. A non-2xx answer throws retrofit2.HttpException, which callers read for
 * its status code.
 */
interface TuckMeInApi {
    /** Issues (or repeats) this device's pairing code. */
    @POST("api/pair")
    suspend fun requestPairing(): PairResponse

    @GET("api/pair/status")
    suspend fun pairingStatus(): PairResponse

    /** Everything the parent has set for this device, and its queued commands. */
    @GET("api/pull")
    suspend fun pull(): PullResponse

    @POST("api/fcm")
    suspend fun registerFcm(@Body body: FcmTokenBody)

    @POST("api/tamper")
    suspend fun reportTamper(@Body body: TamperEventBody)

    @POST("api/time-requests")
    suspend fun requestMoreTime(@Body body: TimeRequestBody)

    @POST("api/installed-apps")
    suspend fun uploadInstalledApps(@Body body: InstalledAppsBody)

    @POST("api/enroll")
    suspend fun enroll(@Body body: EnrollBody): EnrollResponse

    /** A null [since] is left out, asking for the whole history. */
    @GET("api/chat/{sessionId}")
    suspend fun chatPoll(@Path("sessionId") sessionId: Long, @Query("since") since: Long?): ChatPollResponse

    @POST("api/chat/{sessionId}/messages")
    suspend fun chatSend(@Path("sessionId") sessionId: Long, @Body body: ChatSendBody): ChatMessageDto

    @POST("api/chat/{sessionId}/close")
    suspend fun chatClose(@Path("sessionId") sessionId: Long)

    @POST("api/chat/viewed")
    suspend fun chatViewed(@Body body: ChatViewedBody)

    @POST("api/cartoons/{offerId}/events")
    suspend fun cartoonEvent(@Path("offerId") offerId: Long, @Body body: CartoonEventBody)

    /** The body is the attempt's stored JSON, sent as it is. */
    @POST("api/quiz/attempts")
    suspend fun postQuizAttempt(@Body body: RequestBody)
}
