package app.share.image

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 协程：分享图片到微信好友
 */
suspend fun shareWbImageToWxCoroutine(shareImageUrl: String) {
    // Switch to Main so sendImageToWx always runs on the main thread, whatever the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        sendImageToWx(shareImageUrl)
    }
}
