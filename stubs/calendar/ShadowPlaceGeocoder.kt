/*
 * Stand-in for the platform geocoder: a Robolectric shadow of Geocoder that is present and finds a
 * place by its name, case-insensitively, in the table stubs/calendar/places.tsv (name, latitude,
 * longitude); an unknown name finds nothing.
 */
package stubs.calendar

import android.location.Address
import android.location.Geocoder
import java.io.File
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class ShadowPlaceGeocoder {
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> =
        places.filter { it.first.equals(name.trim(), ignoreCase = true) }.take(max).map { (place, lat, lon) ->
            Address(Locale.getDefault()).apply { featureName = place; locality = place; latitude = lat; longitude = lon }
        }

    companion object {
        @Implementation @JvmStatic
        fun isPresent() = true

        /** The table, from stubs/ under the working directory, or else from the class path. */
        private val places: List<Triple<String, Double, Double>> by lazy {
            val text = File("stubs/calendar/places.tsv").takeIf { it.isFile }?.readText()
                ?: ShadowPlaceGeocoder::class.java.getResourceAsStream("/calendar/places.tsv")!!.use { String(it.readBytes()) }
            text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                line.split('\t').let { Triple(it[0].trim(), it[1].trim().toDouble(), it[2].trim().toDouble()) }
            }
        }
    }
}
