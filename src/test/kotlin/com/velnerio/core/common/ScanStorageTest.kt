package com.velnerio.core.common

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScanStorageTest {

    @Test
    fun exportsDirPurgesFilesOlderThanADay() {
        val storage = ScanStorage(ApplicationProvider.getApplicationContext())
        val dir = storage.exportsDir()
        val old = File(dir, "old.pdf").apply {
            writeText("x")
            setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25))
        }
        val fresh = File(dir, "fresh.pdf").apply {
            writeText("x")
            setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23))
        }

        storage.exportsDir()

        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}
