/*
 * Exercises each share entry point and checks the request that the WeChat SDK hands to WeChat's
 * entry activity. A @Before step writes a real PNG to a temporary folder and also builds a URL for
 * a file that never exists. Helpers pop the next recorded activity start and decode it into a
 * request. They then check the scene, the transaction prefix and the thumbnail size, and each test
 * checks the fields specific to its media type.
 */
package app.share.image

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import cn.fee.dfs.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.io.File

/**
 * 每个分享任务一个测试：应用按清单创建 MyApplication，请求由真实的微信 SDK 发出，
 * 从 SDK 发往微信入口 Activity 的 Intent 里读回。
 */
@RunWith(RobolectricTestRunner::class)
// 主线程 Looper 在自己的线程上运行，runBlocking 里的 Dispatchers.Main 才不会死锁
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ShareJobsTest {

    /**
     * Only compared against the fields the SDK puts into the request.
     */
    private companion object {
        const val PAGE = "http://127.0.0.1/page"
        const val VIDEO = "http://127.0.0.1/video.mp4"
    }

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, so each use reads the application Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var imageUrl: String
    private lateinit var missingUrl: String

    @Before
    fun writeImage() {
        val file = folder.newFile("photo.png")
        file.outputStream().use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Tests receive the image as a file: URI string pointing at the PNG just written.
        imageUrl = file.toURI().toString()
        // Same folder, but this file is never created, so any load from this URI fails.
        missingUrl = File(folder.root, "missing.png").toURI().toString()
    }

    /**
     * A 400×300 solid red bitmap; its content only matters in being non-empty.
     */
    private fun bitmap() = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /** 发往微信入口 Activity 的请求，没有则为 null */
    private fun sentToWx(): SendMessageToWX.Req? {
        // nextStartedActivity removes the start it returns, so repeated calls in one test see
        // successive requests, and null once none remain.
        val intent = shadowOf(app).nextStartedActivity ?: return null
        // Every request must be addressed to WeChat's entry activity, or the test fails here.
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity"), intent.component)
        return SendMessageToWX.Req(intent.extras)
    }

    private fun assertSent(scene: Int, label: String, thumb: Boolean = true): WXMediaMessage {
        // The !! makes a share that sent nothing fail here.
        val req = sentToWx()!!
        assertEquals(scene, req.scene)
        // The transaction is the failure message, so a wrong prefix shows the full value, for
        // example one starting with webpage where img was expected.
        assertTrue(req.transaction, req.transaction.startsWith(label))
        // A thumbnail counts as present only at 1 to 32767 bytes. A null thumbnail maps to 0, so
        // thumb = false passes for a missing or empty thumbnail, and a 40000-byte one would also
        // count as absent.
        assertEquals(thumb, (req.message.thumbData?.size ?: 0) in 1..32767)
        return req.message
    }

    private fun assertImageSent(scene: Int) {
        val image = assertSent(scene, "img").mediaObject as WXImageObject
        assertTrue(image.imageData.isNotEmpty())
    }

    private fun assertWebpageSent(scene: Int, thumb: Boolean = true) {
        val msg = assertSent(scene, "webpage", thumb)
        assertEquals(PAGE, (msg.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("标题", msg.title)
        assertEquals("内容", msg.description)
    }

    @Test
    fun appStartRegistersTheApiWithWeChat() {
        assertTrue(app is MyApplication)
        // single fails unless exactly one register broadcast was sent, so creating the application
        // must register exactly once.
        val register = shadowOf(app).broadcastIntents.single {
            it.action == "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER"
        }
        // The register message carries the companion's app ID, the same value onCreate passed.
        assertEquals("weixin://registerapp?appid=${MyApplication.WX_APP_ID}", register.getStringExtra("_mmessage_content"))
    }

    @Test
    fun bitmapToFriend() {
        runBlocking { shareWbBitmapToWxCoroutine(bitmap()) }
        assertImageSent(SendMessageToWX.Req.WXSceneSession)
    }

    @Test
    fun bitmapToMoments() {
        runBlocking { shareWbPyqBitmapCoroutine(bitmap()) }
        assertImageSent(SendMessageToWX.Req.WXSceneTimeline)
    }

    @Test
    fun imageUrlToFriend() {
        runBlocking { shareWbImageToWxCoroutine(imageUrl) }
        assertImageSent(SendMessageToWX.Req.WXSceneSession)
    }

    @Test
    fun imageUrlToMoments() {
        runBlocking { shareWbPyqUrlCoroutine(imageUrl) }
        assertImageSent(SendMessageToWX.Req.WXSceneTimeline)
    }

    @Test
    fun webPageToFriend() {
        runBlocking { ShareWbWBUtils.shareWBUrlToWx(imageUrl, PAGE, "标题", "内容") }
        assertWebpageSent(SendMessageToWX.Req.WXSceneSession)
    }

    @Test
    fun webPageToMoments() {
        runBlocking { ShareWbWBUtils.shareWBUrlToWxPyq(imageUrl, PAGE, "标题", "内容") }
        assertWebpageSent(SendMessageToWX.Req.WXSceneTimeline)
    }

    @Test
    fun videoToFriend() {
        runBlocking { ShareWbWBUtils.shareWBVideoToWx(imageUrl, VIDEO, "标题", "内容") }
        val msg = assertSent(SendMessageToWX.Req.WXSceneSession, "video")
        assertEquals(VIDEO, (msg.mediaObject as WXVideoObject).videoUrl)
    }

    @Test
    fun miniProgramCard() {
        runBlocking {
            ShareWbWBUtils.shareWBMiniProgram(imageUrl, PAGE, "gh_0123456789ab", "pages/index", "标题", "内容")
        }
        val card = assertSent(SendMessageToWX.Req.WXSceneSession, "miniProgram").mediaObject as WXMiniProgramObject
        assertEquals(PAGE, card.webpageUrl)
        assertEquals("gh_0123456789ab@app", card.userName)  // SDK 给原始 id 加上 @app
        assertEquals("pages/index.html", card.path)  // SDK 给页面路径加上 .html
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, card.miniprogramType)
    }

    @Test
    fun imageThatCannotBeDownloaded() {
        // 图片分享：拿不到图片就不发送
        runBlocking { shareWbImageToWxCoroutine(missingUrl) }
        // Each null check also confirms that no stray start is left queued for the next share in
        // this test.
        assertNull(sentToWx())
        runBlocking { shareWbPyqUrlCoroutine(missingUrl) }
        assertNull(sentToWx())
        // 网页、视频：照常发送，只是没有缩略图
        runBlocking { ShareWbWBUtils.shareWBUrlToWx(missingUrl, PAGE, "标题", "内容") }
        // thumb = false still requires the page URL, title and description to match.
        assertWebpageSent(SendMessageToWX.Req.WXSceneSession, thumb = false)
        runBlocking { ShareWbWBUtils.shareWBVideoToWx(missingUrl, VIDEO, "标题", "内容") }
        assertSent(SendMessageToWX.Req.WXSceneSession, "video", thumb = false)
        // 小程序卡片没有缩略图，SDK 自己拒绝发送
        runBlocking {
            ShareWbWBUtils.shareWBMiniProgram(missingUrl, PAGE, "gh_0123456789ab", "pages/index", "标题", "内容")
        }
        assertNull(sentToWx())
    }
}
