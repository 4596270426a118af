/*
 * Shares an image URL with one WeChat chat by downloading it on IO and passing the bitmap on.
 */
package app.share.image

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 协程：分享图片到微信好友
 */
suspend fun shareWbImageToWxCoroutine(shareImageUrl: String) {
    withContext(Dispatchers.Main) {
        sendImageToWx(shareImageUrl)
    }
}

/**
 * 分享 URL 图片到微信好友：在 IO 上下载，没有得到图片则不发送
 */
suspend fun sendImageToWx(shareImageUrl: String) {
    val bitmap = withContext(Dispatchers.IO) {
        ShareWbWBUtils.fetchBitmap(shareImageUrl)
    } ?: return
    shareWbBitmapToWxCoroutine(bitmap)
}
