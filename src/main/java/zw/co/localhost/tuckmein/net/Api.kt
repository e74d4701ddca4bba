package zw.co.localhost.tuckmein.net

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import zw.co.localhost.tuckmein.R
import zw.co.localhost.tuckmein.util.DeviceIdentity

/**
 * The one way to the backend. Every call carries the device's id in the X-Device-Id header;
 * nothing here checks pairing, so an unpaired device can still ask for its pairing code.
 */
object Api {
    private const val DEVICE_HEADER = "X-Device-Id"

    /**
     * Generated adapters serve the @JsonClass DTOs; the reflective factory goes last for the
     * local classes that have none (CartoonLocal, PendingCartoonEvent).
     */
    val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    @Volatile private var api: TuckMeInApi? = null

    /** Built once, on the base URL of R.string.backend_url. */
    fun client(context: Context): TuckMeInApi =
        api ?: synchronized(this) {
            api ?: build(context.applicationContext).also { api = it }
        }

    private fun build(app: Context): TuckMeInApi {
        val http = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder().header(DEVICE_HEADER, DeviceIdentity.get(app)).build(),
                )
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(app.getString(R.string.backend_url))
            .client(http)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(TuckMeInApi::class.java)
    }
}
