/*
 * Downloads an image URL on IO and posts it to the WeChat timeline. The thumbnail is also built on
 * IO, while the message is put together and sent on the main thread. The downloaded bitmap is
 * recycled before sending.
 */
package app.share.image

import android.util.Log
import cn.fee.dfs.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 协程：分享 URL 图片到朋友圈
 */
suspend fun shareWbPyqUrlCoroutine(shareImageUrl: String) {
    withContext(Dispatchers.Main) {
        // A null download leaves withContext early, so no request is sent.
        val bitmap = withContext(Dispatchers.IO) {
            ShareWbWBUtils.fetchBitmap(shareImageUrl)
        } ?: return@withContext

        val thumbImage = withContext(Dispatchers.IO) {
            ShareWbWBUtils.buildThumbData(bitmap, false)
        }
        Log.i("TAG", "协程测试:themData=$thumbImage")

        val imageObject = WXImageObject(bitmap)
        // A thumbnail of 0 bytes or of 40000 bytes leaves thumbData unset.
        val msg = WXMediaMessage()
        // 缩略图仅在 1..32767 字节内才设置
        if (thumbImage.size in 1..32767) msg.thumbData = thumbImage
        msg.mediaObject = imageObject

        val req = SendMessageToWX.Req().apply {
            transaction = ShareWbWBUtils.createTransaction("img")
            if (!bitmap.isRecycled) bitmap.recycle()
            message = msg
            scene = SendMessageToWX.Req.WXSceneTimeline  // 朋友圈
        }
        MyApplication.getWxApi().sendReq(req)
    }
}
