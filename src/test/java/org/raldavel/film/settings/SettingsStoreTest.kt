/*
 * Checks SettingsStore against raw values written straight into the film-settings preferences:
 * migration of old installs by their stored schema number, retiring HDR, keeping the two RAW
 * toggles linked, clamping the long-edge index, applying presets, and reading the keys used at
 * start-up. Each test builds a new store over what the previous steps wrote.
 */
package org.raldavel.film.settings

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.Host
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    /**
     * JUnit makes a new instance per test, so Host.prepare runs before every test.
     */
    private val app = RuntimeEnvironment.getApplication().also { Host.prepare(it) }
    private val prefs = app.getSharedPreferences("film-settings", Context.MODE_PRIVATE)

    /**
     * With no schema stored, flash 2 must end as 0, the old process key must turn the print
     * setting off and be removed, and a stale RAW 0 must give way to the default.
     */
    @Test fun oldInstallIsMigrated() {
        prefs.edit().putFloat("app.flash", 2f).putFloat("process", 1f).putFloat("app.raw", 0f).commit()
        val store = SettingsStore(app)
        assertEquals(0f, store["app.flash"])          // old 2 → 3 → 0
        assertEquals(0f, store["app.printon"])        // process on → no print
        assertTrue(store.flag("app.raw"))             // stale RAW value dropped, default back
        assertFalse(prefs.contains("process"))
        // With schema 4 stored, the same migration maps flash 4 to 3.
        prefs.edit().putFloat("app.flash", 4f).putInt("schema", 4).commit()
        assertEquals(3f, SettingsStore(app)["app.flash"])
    }

    @Test fun hdrIsRetiredWithNoticeOnlyForUsersAtSchema8() {
        prefs.edit().putInt("schema", 8).putFloat("app.hdr", 1f).commit()
        val store = SettingsStore(app)
        // Opening a store at schema 8 with HDR on must record the retirement notice, and HDR must
        // then stay off even when it is set to 1.
        assertTrue(prefs.getBoolean(SettingsStore.HDR_RETIRED_NOTICE, false))
        store["app.hdr"] = 1f
        assertFalse(store.flag("app.hdr"))
    }

    @Test fun rawTogglesStayLinked() {
        val store = SettingsStore(app)
        store["app.raw"] = 0f
        // Turning keeprawon turns RAW on, and turning RAW off clears keepraw.
        store["app.keepraw"] = 1f
        assertTrue(store.flag("app.raw"))
        store["app.raw"] = 0f
        assertFalse(store.flag("app.keepraw"))
    }

    @Test fun longEdgeIndexIsClamped() {
        val store = SettingsStore(app)
        store["app.longedge"] = 99f
        assertEquals(Settings.longEdges.last(), store.getLongEdge())
        store["app.longedge"] = -3f
        assertEquals(Settings.longEdges.first(), store.getLongEdge())
    }

    @Test fun presetValuesAreClampedAndExcludedKeysSkipped() {
        val store = SettingsStore(app)
        val preset = Presets.Preset("x", 1L, mapOf("grain amt" to 9f, "app.format" to 40f, "app.theme" to 2f, "gone" to 1f))
        // Only 2 of the 4 keys count as applied: grain amt is clamped to its slider max and
        // app.format 40 is stored as 5, while app.theme is excluded and left at 0, and the unknown
        // key is skipped.
        assertEquals(2, Presets.apply(preset, store))
        assertEquals((Settings.byKey["grain amt"] as Setting.Slider).max, store["grain amt"])
        assertEquals(5f, store["app.format"])
        assertEquals(0f, store["app.theme"])
    }

    @Test fun keysReadAtStartResolve() {
        Robolectric.buildActivity(GuideActivity::class.java).setup()
        val store = SettingsStore(app)
        listOf("app.haptics", "app.jpegq", "app.lut", "app.luton", "app.lutstrength", "app.flash", "app.keepraw")
            .forEach { store[it] }
        val params = store.filmParams()
        assertEquals(35f, params["frame mm"])
        assertEquals(-2f, params["filter c"])
    }
}
