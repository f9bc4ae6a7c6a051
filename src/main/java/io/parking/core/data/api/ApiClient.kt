/*
 * create builds two OkHttp clients over one base URL. The bare one carries only the global headers
 * and serves the refresher's AuthService; the main one runs its interceptors in the order added.
 * Both Retrofits share gson and the LiveData call adapter, so AuthService gets LiveData for signIn
 * and a plain Call for refresh, which the refresher runs synchronously.
 */
package io.parking.core.data.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.TokenRepository
import okhttp3.OkHttpClient
import org.threeten.bp.OffsetDateTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the app's Retrofit: every request gets the locale and user agent, the id token, a token
 * refresh and one retry on 401-403, and error logging; bodies are JSON (Gson), services answer
 * LiveData<ApiResponse<T>>.
 */
object ApiClient {

    /** The API's JSON: times as ISO-8601 text with offset. */
    val gson: Gson = GsonBuilder().registerTypeAdapter(OffsetDateTime::class.java, object : TypeAdapter<OffsetDateTime>() {
        // A null time is written as JSON null.
        override fun write(out: JsonWriter, value: OffsetDateTime?) {
            out.value(value?.toString())
        }

        // A JSON null must be consumed with nextNull so the reader moves on; any other text that
        // is not ISO-8601 makes parse throw.
        override fun read(reader: JsonReader): OffsetDateTime? =
            if (reader.peek() == JsonToken.NULL) reader.nextNull().let { null } else OffsetDateTime.parse(reader.nextString())
    }).create()

    /** The API base URL setting (string resource api_base_url). */
    fun baseUrl(context: Context): String = context.getString(R.string.api_base_url)

    fun create(baseUrl: String, tokenRepository: TokenRepository, authEvents: AuthorizationEventProvider): Retrofit {
        // Token refreshes go through a client of their own, without the authorization interceptors.
        val authClient = OkHttpClient.Builder().addInterceptor(GlobalHeaderInterceptor()).build()
        // The refresher's service runs on authClient, so a refused refresh cannot re-enter
        // CheckAuthorizationInterceptor and start another refresh.
        val refresher = BlockingTokenRefresher(retrofit(baseUrl, authClient).create(AuthService::class.java), tokenRepository, authEvents)
        // Application interceptors run in the order added: headers, then the Authorization header,
        // then the 401-403 check, which sees the request as sent, with error logging innermost.
        val client = OkHttpClient.Builder()
            .addInterceptor(GlobalHeaderInterceptor())
            .addInterceptor(AddAuthorizationHeaderInterceptor(tokenRepository))
            .addInterceptor(CheckAuthorizationInterceptor(tokenRepository, authEvents, refresher))
            .addInterceptor(AddErrorLoggingInterceptor())
            .build()
        return retrofit(baseUrl, client)
    }

    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(LiveDataCallAdapterFactory())
        .build()
}
