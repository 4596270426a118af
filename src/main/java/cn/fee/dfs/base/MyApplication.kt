/*
 * Holds one process-wide WeChat API in the companion object; onCreate must create it and register
 * the app ID before any share reads it.
 */
package cn.fee.dfs.base

import android.app.Application
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 应用入口：启动时创建微信 API 并注册到微信，所有分享都通过 getWxApi() 使用它
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // 不校验微信签名，请求直接发往微信的入口 Activity
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false)
        wxApi.registerApp(WX_APP_ID)
    }

    companion object {
        // 微信开放平台分配给本应用的 AppID
        const val WX_APP_ID = "wx0123456789abcdef"

        private lateinit var wxApi: IWXAPI

        /**
         * Throws if read before onCreate has filled the lateinit field.
         */
        fun getWxApi(): IWXAPI = wxApi
    }
}
