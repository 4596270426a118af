package app.share.image

import cn.fee.dfs.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each method loads a thumbnail off the main thread, builds one kind of WeChat message and sends
 * it through the app's shared API.
 */
object ShareWbWBUtils {

    /**
     * Unlike the other methods, this one does not switch to Main, so sendReq runs on the caller's
     * dispatcher after the IO load returns.
     */
    suspend fun shareWBMiniProgram(
        shareImageUrl: String,
        shareUrl: String,
        miniProgramId: String,
        miniPath: String,
        shareTitle: String,
        shareContent: String
    ) {
        val data = withContext(Dispatchers.IO) {
            loadThumbnail(shareImageUrl)
        }

        val miniProgramObj = WXMiniProgramObject().apply {
            // shareUrl is set as webpageUrl alongside the mini program id and path.
            webpageUrl = shareUrl//低版本网页地址
            miniprogramType =
                WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE//正式版:0，测试版:1，体验版:2
            userName = miniProgramId//小程序原始id
            path = miniPath//小程序页面路径
        }
        WXMediaMessage(miniProgramObj).apply {
            title = shareTitle
            description = shareContent
            // Thumbnail is attached only when it holds 1 to 32767 bytes. An empty or larger result
            // sends the card without a thumbnail instead of failing.
            if (data.size in 1..32767) {
                thumbData = data
            }
        }.let {
            SendMessageToWX.Req().apply {
                // Each share kind passes its own label to createTransaction.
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
        // Message building and sendReq run on Main. Only the thumbnail load moves to IO.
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
                    // Timeline posts to Moments, while every other method here uses the session
                    // scene.
                    scene = SendMessageToWX.Req.WXSceneTimeline  //目前支持朋友圈
                }.let { req ->
                    MyApplication.getWxApi().sendReq(req)
                }
            }
        }
    }

    /**
     * shareThumbUrl feeds only the thumbnail. shareUrl becomes the video URL.
     */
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
