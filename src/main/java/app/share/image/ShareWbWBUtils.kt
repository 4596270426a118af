/*
 * Shares a mini program, a web page or a video to WeChat, each with a thumbnail downloaded from an
 * image URL. Each share function fetches the thumbnail on Dispatchers.IO through loadThumbnail,
 * which downloads and decodes the image, then buildThumbData scales it and turns it into JPEG
 * bytes. The function then wraps its media object in a WXMediaMessage and puts that in a
 * SendMessageToWX.Req with a labelled transaction and a scene, then passes it to
 * MyApplication.getWxApi().sendReq. The web page and video functions send from Dispatchers.Main,
 * while shareWBMiniProgram sends on the caller's dispatcher.
 */
package app.share.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.fee.dfs.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL

object ShareWbWBUtils {

    // 缩略图最长边的像素数
    private const val THUMB_SIZE = 150

    /** 请求的 transaction：标签加当前时间 */
    fun createTransaction(label: String): String = label + System.currentTimeMillis()

    /**
     * 缩略图：按比例缩小到最长边不超过 THUMB_SIZE，压缩成 JPEG；needRecycle 时回收原图
     */
    fun buildThumbData(bitmap: Bitmap, needRecycle: Boolean): ByteArray {
        // The image is only shrunk, never enlarged: 600x300 gives min(1, 150/600) = 0.25 and
        // becomes 150x75, while 100x80 keeps scale 1.
        val scale = minOf(1f, THUMB_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
        // Very thin images would round to zero, since 3000x10 at 0.05 gives 0.5 and then 0, so
        // both sides are kept at least 1 pixel wide for createScaledBitmap.
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        val thumb = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val out = ByteArrayOutputStream()
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out)
        // When no resize is needed, createScaledBitmap can hand back the source itself, so the
        // thumb is recycled only if it is a separate bitmap. The source is left to needRecycle.
        if (thumb !== bitmap) thumb.recycle()
        if (needRecycle) bitmap.recycle()
        return out.toByteArray()
    }

    /** 下载并解码图片，失败返回 null；会阻塞，须在 IO 线程调用 */
    fun fetchBitmap(url: String): Bitmap? = try {
        // The result is null both when the download throws an IOException and when decodeStream
        // cannot decode the bytes. The stream is closed in both cases.
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        null
    }

    /** 图片地址的缩略图字节，下载失败时为空数组 */
    fun loadThumbnail(url: String): ByteArray =
        fetchBitmap(url)?.let { buildThumbData(it, true) } ?: ByteArray(0)

    suspend fun shareWBMiniProgram(
        shareImageUrl: String,
        shareUrl: String,
        miniProgramId: String,
        miniPath: String,
        shareTitle: String,
        shareContent: String
    ) {
        // The blocking download runs on the IO pool, and execution then resumes on the caller's
        // dispatcher.
        val data = withContext(Dispatchers.IO) {
            loadThumbnail(shareImageUrl)
        }

        val miniProgramObj = WXMiniProgramObject().apply {
            webpageUrl = shareUrl//低版本网页地址
            miniprogramType =
                WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE//正式版:0，测试版:1，体验版:2
            userName = miniProgramId//小程序原始id
            path = miniPath//小程序页面路径
        }
        WXMediaMessage(miniProgramObj).apply {
            title = shareTitle
            description = shareContent
            // An empty array means the download or decode failed. Data over 32767 bytes is also
            // left off, and the message is still sent without a thumbnail.
            if (data.size in 1..32767) {
                thumbData = data
            }
        }.let {
            SendMessageToWX.Req().apply {
                // The transaction is the label followed by the current time in milliseconds, so
                // requests made in the same millisecond with the same label share a value.
                transaction = createTransaction("miniProgram")
                message = it
                scene = SendMessageToWX.Req.WXSceneSession  //目前支持会话
            }.let { req ->
                MyApplication.getWxApi().sendReq(req)
            }
        }
    }

    suspend fun shareWBUrlToWx(
        shareImageUrl: String,
        shareUrl: String,
        shareTitle: String,
        shareContent: String
    ) {
        // Building and sending the request happen on the main thread, and only the download is
        // moved to IO.
        withContext(Dispatchers.Main) {
            val data = withContext(Dispatchers.IO) {
                loadThumbnail(shareImageUrl)
            }

            val webpageObj = WXWebpageObject().apply {
                webpageUrl = shareUrl
            }
            WXMediaMessage(webpageObj).apply {
                title = shareTitle
                description = shareContent
                if (data.size in 1..32767) {
                    thumbData = data
                }
            }.let {
                SendMessageToWX.Req().apply {
                    transaction = createTransaction("webpage")
                    message = it
                    scene = SendMessageToWX.Req.WXSceneSession  //目前支持会话
                }.let { req ->
                    MyApplication.getWxApi().sendReq(req)
                }
            }
        }
    }

    suspend fun shareWBUrlToWxPyq(
        shareImageUrl: String,
        shareUrl: String,
        shareTitle: String,
        shareContent: String
    ) {
        withContext(Dispatchers.Main) {
            val data = withContext(Dispatchers.IO) {
                loadThumbnail(shareImageUrl)
            }

            val webpageObj = WXWebpageObject().apply {
                webpageUrl = shareUrl
            }
            WXMediaMessage(webpageObj).apply {
                title = shareTitle
                description = shareContent
                if (data.size in 1..32767) {
                    thumbData = data
                }
            }.let {
                SendMessageToWX.Req().apply {
                    transaction = createTransaction("webpage")
                    message = it
                    // This differs from shareWBUrlToWx only in its scene, which is the timeline
                    // instead of a chat session.
                    scene = SendMessageToWX.Req.WXSceneTimeline  //目前支持朋友圈
                }.let { req ->
                    MyApplication.getWxApi().sendReq(req)
                }
            }
        }
    }

    suspend fun shareWBVideoToWx(
        shareThumbUrl: String,
        shareUrl: String,
        shareTitle: String,
        shareContent: String
    ) {
        withContext(Dispatchers.Main) {
            val data = withContext(Dispatchers.IO) {
                loadThumbnail(shareThumbUrl)
            }

            // The video is shared by its URL through WXVideoObject, and its thumbnail comes from
            // shareThumbUrl.
            WXVideoObject().apply {
                videoUrl = shareUrl
            }.let {
                WXMediaMessage(it).apply {
                    title = shareTitle
                    description = shareContent
                    if (data.size in 1..32767) {
                        thumbData = data
                    }
                }
            }.let {
                SendMessageToWX.Req().apply {
                    transaction = createTransaction("video")
                    message = it
                    scene = SendMessageToWX.Req.WXSceneSession //目前支持会话
                }.let { req ->
                    MyApplication.getWxApi().sendReq(req)
                }
            }
        }
    }

}
