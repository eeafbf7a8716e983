package chat.batiu.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioOutputsTest {
    @Test
    fun headsetAddedReachesDart() {
        val host = AppHost()
        host.launchMain()
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(host.app.getSystemService(AudioManager::class.java)).addOutputDevice(headset, true)
        shadowOf(AudioOutputsMonitor.INSTANCE.handler.looper).idle()
        host.settle()
        assertEquals(
            "batiuchat/audio_diag audioOutputsChanged {hasEarpiece=false, headsetConnected=true}",
            host.dartCalls.last(),
        )
    }
}
