/*
 * Runs one image share through the real share function, then reads what Robolectric recorded as
 * started activities to print the request WeChat would receive.
 */
package app.share.image

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * 示例，不是测试：Robolectric 按清单创建 MyApplication，把 -Dexample.url 给出的图片分享给微信好友，
 * 然后打印到达微信入口 Activity 的请求。命令见 README。
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ShareExample {

    @Test
    fun shareImageUrl() {
        runBlocking { shareWbImageToWxCoroutine(System.getProperty("example.url")) }
        // Robolectric records activity starts instead of launching them; this takes the next one,
        // or null when the share sent nothing.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (intent == null) {
            println("nothing reached WeChat")
            return
        }
        // Rebuilds the request from the Intent extras the SDK wrote, so the printed fields are
        // what was actually sent.
        val req = SendMessageToWX.Req(intent.extras)
        val image = req.message.mediaObject as WXImageObject
        println(
            "to ${intent.component?.flattenToShortString()}: scene=${req.scene} transaction=${req.transaction} " +
                "type=${req.message.type} image=${image.imageData.size} bytes thumbnail=${req.message.thumbData?.size} bytes"
        )
    }
}
