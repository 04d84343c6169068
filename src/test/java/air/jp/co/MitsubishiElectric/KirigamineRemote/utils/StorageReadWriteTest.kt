package air.jp.co.MitsubishiElectric.KirigamineRemote.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageReadWriteTest {
    @Test
    fun writesLandInTheOrderCalledAndReadsSeeThem() {
        val app = RuntimeEnvironment.getApplication()
        // Used at once after it is made, as the geofence log is.
        val log = StorageReadWrite(app, "geoFenceLog")
        log.writeFile("old\n", true)
        log.clearFile()
        log.writeFile("a\n", true)
        log.writeFile("b\n", true)
        assertEquals("a\nb\n", log.readFile())

        // Two max-line writes close together: the second sees the first's line, and the newest three stay.
        log.writeFile("c\n", 3)
        log.writeFile("d\n", 3)
        assertEquals("b\nc\nd\n", StorageReadWrite(app, "geoFenceLog").readFile())
    }
}
