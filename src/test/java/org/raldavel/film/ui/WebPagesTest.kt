/*
 * Opens the asset WebView pages and calls their JavaScript bridge objects by reflection, as page
 * script would. The shelf test checks the film and paper JSON the bridge returns and the intents
 * its inspect calls start, down to the query parameters of the 3D page's URL. The camera-back
 * tests check the result code and the echoed frame index after done, with and without a prior
 * skip.
 */
package org.raldavel.film.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.Host
import org.raldavel.film.all
import org.raldavel.film.engine.FilmEngine
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    @Before fun host() = Host.prepare(RuntimeEnvironment.getApplication())
    private fun Activity.page() = shadowOf(window.decorView.all<WebView>().first())
    /**
     * Takes the first public method with that name, so overloads are not told apart.
     */
    private fun call(bridge: Any, name: String, vararg args: Any?) =
        bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)

    @Test fun shelfInspectStartsCartridge3D() {
        val a = Robolectric.buildActivity(ShelfActivity::class.java).setup().get()
        assertEquals("file:///android_asset/cartridge3d/shelf.html", a.page().lastLoadedUrl)
        val shelf = a.page().getJavascriptInterface("AndroidShelf")
        val items = JSONObject(call(shelf, "items") as String)
        val film = items.getJSONArray("films").getJSONObject(0).getString("id")
        assertEquals(FilmEngine.filmStocks.first(), film)
        // The papers array must list every FilmEngine paper, while the film check covers only the
        // first stock.
        assertEquals(FilmEngine.papers.size, items.getJSONArray("papers").length())
        call(shelf, "inspect", film)
        assertEquals(film, shadowOf(a).nextStartedActivity.getStringExtra(Cartridge3DActivity.EXTRA_FILM))
        val paper = FilmEngine.papers.last()
        call(shelf, "inspectPaper", paper)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Cartridge3DActivity::class.java.name, i.component!!.className)
        // Starting the 3D page from the paper intent must load a URL whose paper and title query
        // parameters come from the paper id and FilmLabel.
        val url = Uri.parse(Robolectric.buildActivity(Cartridge3DActivity::class.java, i).setup().get().page().lastLoadedUrl)
        assertEquals(paper, url.getQueryParameter("paper"))
        assertEquals(FilmLabel.of(paper).title, url.getQueryParameter("title"))
    }

    private fun back(): Pair<Activity, Any> {
        val i = Intent(RuntimeEnvironment.getApplication(), CameraBackActivity::class.java)
            .putExtra(CameraBackActivity.EXTRA_FILM, "kodak gold 200").putExtra(CameraBackActivity.EXTRA_INDEX, 3)
        val a = Robolectric.buildActivity(CameraBackActivity::class.java, i).setup().get()
        assertTrue(a.page().lastLoadedUrl.startsWith("file:///android_asset/cartridge3d/back.html?"))
        return a to a.page().getJavascriptInterface("AndroidBack")
    }

    @Test fun cameraBackDoneAndSkip() {
        val (a, b) = back()
        call(b, "done")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(3, shadowOf(a).resultIntent.getIntExtra(CameraBackActivity.EXTRA_INDEX, -1))
        val (c, d) = back()
        // skip before done must turn the result into RESULT_CANCELED while still returning index
        // 3.
        call(d, "skip"); call(d, "done")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).resultCode)
        assertEquals(3, shadowOf(c).resultIntent.getIntExtra(CameraBackActivity.EXTRA_INDEX, -1))
    }
}
