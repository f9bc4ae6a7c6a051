package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit endpoints for signing in and refreshing: signIn answers LiveData through the app's call
 * adapter, and refresh answers a plain Call that can be run synchronously.
 */
interface AuthService {

    /** How the user signs in: the login id is a phone number or an e-mail address. */
    enum class Method { PHONE, EMAIL }

    /**
     * Gson writes method as its enum name, PHONE or EMAIL.
     */
    class SignIn(val username: String, val password: String, val method: Method)

    class Refresh(@SerializedName("refresh_token") val refreshToken: String)

    class Tokens(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("id_token") val idToken: String,
        @SerializedName("refresh_token") val refreshToken: String
    )

    /**
     * The paths start with a slash, so Retrofit resolves them against the base URL's host and
     * drops any path the base URL has.
     */
    @POST("/v1/auth/token")
    fun signIn(@Body body: SignIn): LiveData<ApiResponse<Tokens>>

    @POST("/v1/auth/refresh")
    fun refresh(@Body body: Refresh): Call<Tokens>
}
