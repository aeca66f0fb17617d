package com.dallator.hsuser.entity.bean

/**
 * The signed-in user. Flags are "1" or "0" strings, as the server sends them.
 */
class UserInfo {
    var userId: String? = null
    var id: String? = null
    var nickName: String? = null
    var mobilePhone: String? = null
    var portrait: String? = null
    var spreadCode: String? = null
    var isSettingJYpwd: String? = null //是否设置交易密码
    var isBDweixin: String? = null //是否绑定微信
    /**
     * Only this count is non-null with a "0" default. The other counts may be null and need a
     * fallback when shown.
     */
    var jifenAmount: String = "0" //积分
    var hongbaoAmount: String? = null //红包
    var shoucangAmount: String? = null //收藏
}
