package io.parking.core.data

import com.google.gson.annotations.SerializedName

/**
 * A link the app opens in place (remote config key in_app_links_json): the URL and its title.
 */
data class InAppLink(@SerializedName("url") val url: String, @SerializedName("title") val title: String?)
