package md

import androidx.annotation.Keep

/**
 * A track of the app's track API; id is the track's id there.
 */
@Keep
data class TrackModel(
    val id: String
)
