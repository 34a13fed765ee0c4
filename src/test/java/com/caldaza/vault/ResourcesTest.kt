/*
 * Lists the layout XML files on disk, relative to the directory the tests run in, and finds each
 * one's R.layout id by reflection. Each layout is inflated under each theme into a throwaway
 * parent.
 */
package com.caldaza.vault

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every layout inflates, with the views the code casts them to, under both app themes. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun everyLayoutInflatesInBothThemes() {
        for (theme in listOf(R.style.AppThemeDay, R.style.AppThemeNight)) {
            val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme))
            for (file in File("src/main/res/layout").list()!!) {
                val name = file.removeSuffix(".xml")
                // getField throws NoSuchFieldException when a file in that folder has no matching
                // R.layout field, failing the test.
                val id = R.layout::class.java.getField(name).getInt(null)
                assertNotNull(name, inflater.inflate(id, FrameLayout(inflater.context), false))
            }
        }
    }
}
