/*
 * Sends a bitmap to one WeChat chat. The thumbnail bytes are built on IO, then the message and
 * request are put together and sent on the main thread. The caller's bitmap is recycled here, so
 * the caller must not use it again.
 */
package app.share.image

import android.graphics.Bitmap
import android.util.Log
import cn.fee.dfs.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 协程：分享 Bitmap 到微信
 */
suspend fun shareWbBitmapToWxCoroutine(bitmap: Bitmap) {
    withContext(Dispatchers.Main) {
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
            // Recycling comes after both uses of the bitmap above.
            if (!bitmap.isRecycled) bitmap.recycle()
            message = msg
            scene = SendMessageToWX.Req.WXSceneSession  // 好友
        }
        MyApplication.getWxApi().sendReq(req)
    }
}
