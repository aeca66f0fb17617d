/*
 * Runs the app's server requests off the caller's thread. Each request method wraps its arguments
 * in a Runnable task and hands it to one shared cached thread pool, then returns at once, so
 * results arrive only through the Cback given. handleResult is the shared last step that turns a
 * parsed response entity into onSuccess or onErr based on its status block. WechatLogin shows the
 * whole path inline: build the parameters, send a GET, parse the reply with Gson, then call
 * handleResult on the pool thread, so its callback does not run on the calling thread.
 */
package com.dallator.hsuser.net

import com.google.gson.Gson
import com.dallator.hsuser.entity.AlipayEntity
import com.dallator.hsuser.entity.AppStartEntity
import com.dallator.hsuser.entity.AreaEntity
import com.dallator.hsuser.entity.AvailableRedPacketEntity
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.CategoryListEntity
import com.dallator.hsuser.entity.CreateOrderEntity
import com.dallator.hsuser.entity.HotListKeyEntity
import com.dallator.hsuser.entity.IconEntity
import com.dallator.hsuser.entity.IntegralConfigEntity
import com.dallator.hsuser.entity.IntegralInfoEntity
import com.dallator.hsuser.entity.IntegralListEntity
import com.dallator.hsuser.entity.IntegralTransferUserEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.entity.LoginTokenEntity
import com.dallator.hsuser.entity.OrderDetailEntity
import com.dallator.hsuser.entity.OrderItemEntity
import com.dallator.hsuser.entity.OssArgsOutEntity
import com.dallator.hsuser.entity.RSAEntity
import com.dallator.hsuser.entity.RedPacketEventEntity
import com.dallator.hsuser.entity.RedPacketListItemEntity
import com.dallator.hsuser.entity.ShopDetailEntity
import com.dallator.hsuser.entity.ShopListEntity
import com.dallator.hsuser.entity.ShopRedDetailEntity
import com.dallator.hsuser.entity.TansferRateEntity
import com.dallator.hsuser.entity.UseIntegralEntity
import com.dallator.hsuser.entity.UserExistEntity
import com.dallator.hsuser.entity.ValidateTradePswEntity
import com.dallator.hsuser.entity.WeiXinBeanEntity
import com.dallator.hsuser.entity.WxPayEntity
import com.dallator.hsuser.entity.bean.WXuserInfo
import com.dallator.hsuser.entity.bean.WeiXinToken
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.utils.CommonUtils
import org.json.JSONObject
import java.util.concurrent.Executors

object Api {
    /**
     * A cached pool makes a new thread whenever no idle one is free and reuses idle ones, with no
     * upper limit. Calls made back to back may therefore run at the same time and finish in any
     * order, so callers must not rely on one request's callback arriving before another's.
     */
    private val threadPool = Executors.newCachedThreadPool()
     /**
      * Checks in a fixed order: a missing status block gives onErr("404"), succeed equal to "1"
      * gives onSuccess, and anything else gives onErr with the server's code or "-100". For
      * example, a status with succeed "0", errorCode null and errorDesc "bad code" reaches
      * onErr("-100", "bad code"). Exactly one callback method is called per entity.
      */
     fun <T : BaseEntity> handleResult(entity: T, callBack: Cback<T>) {
		val status = entity.status
		 if (status != null) {
			// This is a string comparison, so null, "0", "true" or a numeric 1 that Gson left
			// unset all count as failure.
			if (status.succeed == "1") {
				callBack.onSuccess(entity)
			} else {
                // A failure with a null or empty code is reported as "-100", so onErr always gets
                // a non-empty code, and a null description becomes "".
                if (status.errorCode.isNullOrEmpty()) {
                    callBack.onErr("-100",status.errorDesc?:"")
                }else{
                    // The !! follows the isNullOrEmpty check above, and an empty description is
                    // passed on as "" just like a null one.
                    callBack.onErr(status.errorCode!!,if (status.errorDesc.isNullOrEmpty())"" else status.errorDesc!!)
                }
			}
		}else {
			// Reached when the response parsed but carried no status object, for example a body
			// with a different shape. The code "404" and the fixed message are set here and do not
			// come from the HTTP status.
			callBack.onErr("404", "服务器偷懒啦")
		}

	}





    /**
     * The expression body returns execute's Unit. spreadCode, openid and unionId default to null
     * and reach the task in the same order as this signature.
     */
    fun accountLogin(
        userAccount: String,
        code: String,
        spreadCode: String?=null,
        openid: String?=null,
        unionId: String?=null,
        callBack: Cback<LoginTokenEntity>
    ) =threadPool.execute(
        AccountLoginTask(userAccount, code, spreadCode, openid, unionId, callBack))

    fun getUerInfo(cback: Cback<LoginEntity>){
        threadPool.execute(GetUserInfoTask(cback))
    }

    fun termiReport(addr: String?=null, latitude: Double?=null, longitude: Double?=null, cback: Cback<BaseEntity>){
        threadPool.execute(TermiReportTask(addr, latitude, longitude, cback))
    }

    fun getSms(mobile: String, smsTypeEnum: String, cback: Cback<BaseEntity>){
        threadPool.execute(GetSmsTask(mobile,smsTypeEnum,cback))
    }

    fun findUserByMobile(mobile: String, cback: Cback<UserExistEntity>){
        threadPool.execute(FindUserByMobileTask(mobile,cback))
    }

    fun findUserNameByMobile(mobile: String, cback: Cback<IntegralTransferUserEntity>){
        threadPool.execute(FindUserNameByMobileTask(mobile, cback))
    }

    fun WechatLoginToken(appid: String, secret: String, code: String,grant_type:String, cback: Cback<WeiXinToken>){
        threadPool.execute(WechatLoginTokenTask(appid,secret,code,grant_type,cback))
    }

    fun WechatLogin(openid: String, unionId: String,loginState: Boolean, cback: Cback<WeiXinBeanEntity>){
        // Unlike the other methods, this task is written inline as an anonymous Runnable, so its
        // whole request path can be read here.
        threadPool.execute(object :Runnable{
            override fun run() {
                // The endpoint is a full literal address fixed in this method.
                val url = "https://userapi.backend.example/front/thirdPartyUser/wxchatAPPAuthorize"

                // 初始化一個JSONObject
                val json= JSONObject()
                // The server's parameter names are the keys openId, unionId and loginState. They
                // differ from the Kotlin names, so renaming a parameter here does not change the
                // request.
                json.put("openId",openid)
                json.put("unionId",unionId)
                json.put("loginState",loginState)


                // The JSONObject is turned into a map by CommonUtils.jsonToMap and sent through
                // OkHttpKit.connGet, which returns the reply as a JSONObject. Nothing here catches
                // a failure of this call, so an exception on this line ends the task without
                // reaching either callback.
                val data: JSONObject = OkHttpKit.connGet(url, CommonUtils.jsonToMap(json))
                val gson = Gson()
                // The reply is turned back into a string so that Gson can map it onto
                // WeiXinBeanEntity. Fields missing from the reply stay at their defaults, and a
                // missing status later turns into the "404" error in handleResult.
                val entity = gson.fromJson(data.toString(), WeiXinBeanEntity::class.java)
                handleResult(entity,cback)

            }

        })
    }

    fun relieveWechatBinding(cback: Cback<BaseEntity>){
        threadPool.execute(RelieveWechatBindingTask(cback))
    }

    fun weixinInfor(access_token: String, openid: String, cback: Cback<WXuserInfo>){
        threadPool.execute(WeixinInforTask(access_token,openid,cback))
    }

    fun weixinBind(openId: String, mobile: String, verifyCode: String, deviceType: String, mobileCode: String,spreadCode: String, lastCoord: String?=null, lastAddr: String?=null, cback: Cback<WeiXinBeanEntity>){
        // The task takes spreadCode after lastCoord and lastAddr, which is a different order from
        // this method's parameters, so keep both in step when either changes.
        threadPool.execute(WeixinBindTask(openId,mobile,verifyCode,deviceType,mobileCode,lastCoord,lastAddr,spreadCode,cback))
    }

    fun getOSStoken(phone: String, cback: Cback<OssArgsOutEntity>){
        threadPool.execute(OssTokenTask(phone,cback))
    }

    fun getIntegralCenterList(number: Int,type:String, cback: Cback<IntegralListEntity>){
        threadPool.execute(IntegralCenterListTask(number,cback))
    }

    fun  getRsa(cback: Cback<RSAEntity>){
        threadPool.execute(GetRsaTask(cback))
    }

    fun logout(mobileCode: String, cback: Cback<BaseEntity>){
        threadPool.execute(LogoutTask(cback))
    }

    fun setUserInfo(id: String?=null, userName: String?=null, userPortrait: String?=null, cback: Cback<BaseEntity>){
        threadPool.execute(SetUserInfoTask(userName, userPortrait,cback))
    }

    fun modifyUserPhoneNumber(phoneNumber: String, smsCode: String, cback: Cback<BaseEntity>){
        threadPool.execute(ModifyUserPhoneNumberTask(phoneNumber,smsCode,cback))
    }

    fun verifyMsgCode(smsCode: String, phoneNumber: String, smsTypeEnum: String, cback: Cback<BaseEntity>){
        threadPool.execute(VerifyMsgCodeTask(smsCode,phoneNumber,smsTypeEnum,cback))
    }

    fun upDateTradePsword(tradePassword: String, cback: Cback<BaseEntity>){
        threadPool.execute(UpDateTradePswordTask(tradePassword,cback))
    }

    fun validateTradePsword(phoneNumber: String, tradePassword: String, cback: Cback<ValidateTradePswEntity>){
        threadPool.execute(ValidateTradePswordTask(phoneNumber,tradePassword,cback))
    }

    fun getOrderList(current: Int, size: Int, consumerId: String?=null, status: String?=null, cback: Cback<OrderItemEntity>){
        threadPool.execute(OrderListTask(current,size,status,cback))
    }

    fun getOrderById(id: String, cback: Cback<OrderDetailEntity>){
        threadPool.execute(OrderByIdTask(id, cback))
    }

    fun getWalletInfo(cback: Cback<IntegralInfoEntity>){
        threadPool.execute(GetWalletInfoTask(cback))
    }

    fun transferIntegral(amount: Double, receivePhone: String, passwd: String, mark: String?=null, cback: Cback<BaseEntity>){
        threadPool.execute(TransferIntegralTask(amount,receivePhone, passwd,mark,cback))
    }

    fun getWalletList(current: Int, size: Int,plusOrMinus: Int, cback: Cback<IntegralListEntity>){
        threadPool.execute(GetWalletListTask(current,size,plusOrMinus,cback))
    }

    /**
     * This overload needs current and size, while the one below has defaults for every argument
     * but the callback. A call that names only cback resolves to the one below, which also expects
     * a different callback entity.
     */
    fun getRedPacketList(
        current: Int,
        size: Int,
        merchantId: String? = null,
        customerId: String? = null,
        status: String? = null,
        dateStatus: String? = null,
        cback: Cback<RedPacketListItemEntity>
    ){
        threadPool.execute(GetRedPacketListTask(current,size,merchantId,customerId,status,dateStatus,cback))
    }

    fun getRedPacketList(merchantId: String? = null,shopId: String? = null,status: String? = null,dateStatus: String? = null, cback: Cback<AvailableRedPacketEntity>){
        threadPool.execute(GetAvailableRedPacketListTask(shopId,status,dateStatus,cback))
    }

    fun getAppStatData(cback: Cback<AppStartEntity>){
        threadPool.execute(AppStatDataTask(cback))
    }

    fun getTansferRate(cback: Cback<TansferRateEntity>){
        threadPool.execute(GetTransferRateTask(cback))
    }

    fun getIconByType(iconType: String, cback: Cback<IconEntity>){
        threadPool.execute(IconByTypeTask(iconType,cback))
    }

    fun generate(amount: String, shopId: String, redPacketItemId: String? = null,cback: Cback<CreateOrderEntity>){
        threadPool.execute(GenerateOrderTask(amount,shopId,redPacketItemId,cback))
    }

    fun getShopList(lat: String? = null,lon: String? = null,range: String? = null, cback: Cback<ShopListEntity>){
        threadPool.execute(GetShopListTask(lat,lon,range, cback))
    }

    fun getSearchShopList(lat: String? = null,lon: String? = null,name: String?, cback: Cback<ShopListEntity>){
        threadPool.execute(GetSearchShopListTask(lat,lon,name,cback))
    }

    /**
     * This overload and the range one above differ only in the type of the third parameter. A call that
     * passes lat, lon and cback by name alone matches both and will not compile, so pass range or
     * recommendEnabled explicitly.
     */
    fun getShopList(lat: String? = null,lon: String? = null,recommendEnabled: Boolean? = null, cback: Cback<ShopListEntity>){
        threadPool.execute(GetShopListByRecommendTask(lat,lon,recommendEnabled,cback))
    }

    fun getShopList(pageNo: Int,areaId: String? = null,industryId: String? = null,boutiqueEnabled: Boolean? = null,recommendEnabled: Boolean? = null,redPacketEnabled: Boolean? = null, cback: Cback<ShopListEntity>){
        // The task receives boutiqueEnabled before industryId, the reverse of this signature's
        // order, so an edit to either list must keep the positions matched.
        threadPool.execute(GetShopListFilteredTask(pageNo,areaId,boutiqueEnabled,industryId,recommendEnabled,redPacketEnabled,cback))
    }

    fun hotListKey(cback: Cback<HotListKeyEntity>){
        threadPool.execute(GetHotListKeyTask(cback))
    }

    fun getRedDetail(shopId: String? = null, cback: Cback<ShopRedDetailEntity>){
        threadPool.execute(GetRedDetailTask(shopId,cback))
    }

    /**
     * Adds a shop to the user's collection. shopCancel below takes the same single shopId, and
     * getShopconllection pages through the collected shops.
     */
    fun conllection(shopId: String? = null, cback: Cback<BaseEntity>){
        threadPool.execute(ShopCollectionTask(shopId,cback))
    }

    fun shopCancel(shopId: String? = null, cback: Cback<BaseEntity>){
        threadPool.execute(ShopCancelTask(shopId,cback))
    }

    fun getDetail(id: String? = null,lat: String? = null, lon: String? = null, cback: Cback<ShopDetailEntity>){
        threadPool.execute(ShopDetailTask(id,lat,lon,cback))
    }

    fun getShopconllection(current: Int,size: Int,cback: Cback<ShopListEntity>){
        threadPool.execute(GetShopCollectionTask(current,size,cback))
    }

    fun integralConfig(cback: Cback<IntegralConfigEntity>){
        threadPool.execute(IntegralConfigTask(cback))
    }

    /**
     * All three values are optional strings, so an order id, an amount and a password are passed
     * through as given, without any check in this method.
     */
    fun useIntegral(ordersId: String? = null, integral: String? = null, passwd: String? = null,cback: Cback<UseIntegralEntity>){
        threadPool.execute(UseIntegralTask(ordersId,integral,passwd,cback))
    }

    fun redPacketEvent(lat: String? = null, lon: String? = null, cback: Cback<RedPacketEventEntity>){
        threadPool.execute(RedPacketEventTask(lat,lon,cback))
    }

    fun getCategoryList(pId: String? = null, cback: Cback<CategoryListEntity>){
        threadPool.execute(CategoryListTask(pId,cback))
    }

    fun getAreaList(parent: String? = null, cback: Cback<AreaEntity>){
        threadPool.execute(AreaListTask(parent,cback))
    }

    /**
     * Both callbacks default to null, and the task takes them with wxPay first and aliPay second,
     * the reverse of this signature. Passing them by name avoids mixing them up, although their
     * different entity types also stop a swap at compile time.
     */
    fun paySucceed(orderId: String? = null,payType: String? = null,aliPay:Cback<AlipayEntity>? = null,wxPay:Cback<WxPayEntity>? = null){
        threadPool.execute(PaySucceedTask(orderId,payType,wxPay,aliPay))
    }


}
