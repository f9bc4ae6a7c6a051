/*
 * Retrofit endpoint that returns every legal document in one list, and the data class each list
 * item is parsed into.
 */
package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET

/** A legal document: type "Terms of Service" or "Privacy Policy", content in HTML. */
data class TermsAndConditions(val type: String, val content: String?)

interface TermsService {
    @GET("/v1/terms")
    fun getDocuments(): LiveData<ApiResponse<List<TermsAndConditions>>>
}
