/*
 * Models a start-up payload: the status block inherited from BaseEntity plus a required
 * AppStarInfo whose settings are all nullable strings.
 */
package com.dallator.hsuser.entity

class AppStartEntity : BaseEntity() {
    /**
     * Being lateinit, reading data before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: AppStarInfo

    class AppStarInfo {
        var kefu400: String? = null
        var userServiceAgreement: String? = null //协议
        var kefuTousu: String? = null
        var kefuWeiXin: String? = null //客服编号
        var imgUrl: String? = null
        var info: String? = null
        var url: String? = null
        var version: String? = null //app 版本
        /**
         * Held as text, so callers compare the string rather than read a boolean.
         */
        var forceVersion: String? = null //是否强制升级
        var appDownload: String? = null //下载app 地址
        var usePrivatePolicy: String? = null //使用协议和隐私政策
        var aboutHsb: String? = null //关于和善币
        var aboutIntegral: String? = null //关于记分
        var shareSloganUser: String? = null //分享语
    }
}
