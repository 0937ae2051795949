/*
 * Turns SDK command updates into calls on typed, empty callback methods that subclasses override.
 * onUpdate logs the command and its non-null arguments, then switches on the command constant and
 * reads a fixed layout from the argument array. For most commands, element 0 is a Boolean success
 * flag. It is followed by the result object on success, or by an Integer error code and a String
 * message on failure. Commands without a flag carry their single value in element 0.
 */
package com.galnotra.sdk.uni.inde.observer;

import android.util.Log;

import com.galnotra.sdk.uni.inde.Constants;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.User;

public class UniIndeSDKObserver extends BaseObserver {

	private static final String TAG = "UniIndeSDKObserver";
		
	/**
	 * Declared final, so subclasses react through the on... hooks and do not parse arrays
	 * themselves. Each element is cast to the type its command expects, and a value of another
	 * type raises ClassCastException.
	 */
	@Override
	public final void onUpdate(int cmd, Object[] param) {
		StringBuilder builder = new StringBuilder();
		builder.append("reveived, cmd = ").append(cmd);
		if (param != null && param.length > 0) {
			builder.append(", {");
			
			// Null arguments are left out of the log line, and each value is followed by a comma,
			// so {true, user} logs as "{true,<user>,}".
			for (Object object : param) {
				if (object != null) {
					builder.append(object.toString()).append(",");
				}
			}
			
			builder.append("}");
		}
		Log.i(TAG, builder.toString());
		switch (cmd) {
		// Success needs {true, User}. Failure needs {false, Integer code, String message}. An
		// array shorter than that is ignored, and no callback runs.
		case Constants.NotifyConstants.TYPE_LOGIN: // 登录
			if (param == null || param.length < 1){
				break;
			}
			boolean isSuccess = (Boolean)param[0];
			if(isSuccess){
				if (param == null || param.length < 2){
					break;
				}
				onLoginSuccess((User)param[1]);
			} else {
				if (param.length < 3){
					break;
				}
				onLoginFailed((Integer)param[1], (String)param[2]);
			}
			
			break;
		// Same layout as login: {true, PayRequest} on success, or {false, code, message} on
		// failure, with short arrays ignored.
		case Constants.NotifyConstants.TYPE_PAY: // 支付
			if (param == null || param.length < 1){
				break;
			}
			boolean isPaySuc = (Boolean)param[0];
			if (isPaySuc) {
				if (param.length < 2) {
					break;
				}
				this.onPaySuccess((PayRequest)param[1]);
			} else {
				if (param.length < 3) {
					break;
				}
				this.onPayFailed((Integer)param[1], (String)param[2]);
			}
			
			break;
		case Constants.NotifyConstants.TYPE_QUIT: // 退出
			if (param == null || param.length < 1) {
				break;
			}
			boolean isQuitSuccess = (Boolean)param[0];
			if (isQuitSuccess) {
				this.onQuit();
			} else {
				this.onQuitFailed((Integer)param[1], (String)param[2]);
			}
			
			break;
		case Constants.NotifyConstants.TYPE_EXIT: // 关闭
			if (param == null || param.length < 1) {
				break;
			}
			boolean isExitSuc = (Boolean)param[0];
			if (isExitSuc) {
				this.onExit();
			} else {
				this.onExitFailed((Integer)param[1], (String)param[2]);
			}
			
			break;
		case Constants.NotifyConstants.TYPE_INIT: // 初始化
			if (param == null || param.length < 1) {
				break;	
			}

			boolean isInitSuccess = (Boolean)param[0];
			if(isInitSuccess){
				this.onInitSuccess();
			} else {
				this.onInitFailed((Integer)param[1], (String)param[2]);
			}
			
			break;
		case Constants.NotifyConstants.TYPE_REQUEST_PERMISSION: // 权限申请
			if (param == null || param.length < 1) {
				break;
			}

			boolean isGrantedPermission = (Boolean)param[0];
			if (isGrantedPermission){
				this.onPermissionsRequestSuccess();
			} else {
				this.onPermissionsRequestFailed();
			}
			
			break;
		// On success, element 1 is the SkuItem array and element 2 the product id array. On
		// failure, they are the code and the message.
		case Constants.NotifyConstants.TYPE_SKUS: // 商品查询
			if (param == null || param.length < 1) {
				break;
			}

			boolean requireSkusSucc = (Boolean)param[0];
			if (requireSkusSucc) {
				this.onSkusRequestSuccess((SkuItem[])param[1], (String[])param[2]);
			} else {
				this.onSkusRequestFailed((Integer)param[1], (String) param[2]);
			}
			
			break;
		// This and the commands below have no success flag and pass one value in element 0.
		case Constants.NotifyConstants.TYPE_REDEEM: // 礼包码兑换
			if (param == null || param.length < 1) {
				break;
			}

			this.onGiftCodeRedeemed((String)param[0]);
			break;
		case Constants.NotifyConstants.TYPE_ONPURCHASERESUME: // 恢复购买
			if (param != null && param.length >= 1){
				this.onPurchaseResumedCallback((String[])param[0]);
			}
			break;
		case Constants.NotifyConstants.TYPE_SAVE: // 游戏记录
			if (param != null && param.length >= 1){
				this.onGameRecordCallback((String)param[0]);
			}
			break;
		case Constants.NotifyConstants.TYPE_PHONE_LINKED: // 绑定手机
			if (param != null && param.length >= 1){
				this.onPhoneLinked((String)param[0]);
			}
			break;
		// Element 0 is cast to Resolver<String>. The generic type is not checked at runtime, so
		// any Resolver passes the cast.
		case Constants.NotifyConstants.TYPE_REQUIRE_SCREEN_CAP: // 截屏
				if (param != null && param.length >= 1){
				this.onScreenCapture((Resolver<String>)param[0]);
			}
			break;
		default:
			break;
		}
	}

    /**
     * Default callbacks do nothing, so a subclass overrides only the events it needs.
     */
    protected void onPurchaseResumedCallback(String[] itemIds) {

    }

    protected void onGiftCodeRedeemed(String giftcode) {

    }

    protected void onInitSuccess() {

	}

	protected void onInitFailed(int errorCode, String errorMsg) {

	}
	
	protected void onPaySuccess(PayRequest request) {

	}

	protected void onPayFailed(int errorCode, String errorMsg) {

	}

	protected void onLoginSuccess(User user) {

	}
	
	protected void onLoginFailed(int errorCode, String errorMsg) {

	}

	protected void onQuit() {

	}
	
	protected void onQuitFailed(int errorCode, String errorMsg) {

	}

	protected void onExit() {

	}
	
	protected void onExitFailed(int errorCode, String errorMsg) {

	}

	protected void onPermissionsRequestSuccess() {

	}

	protected void onPermissionsRequestFailed() {

	}

	protected void onSkusRequestSuccess(SkuItem[] skuItems, String[] productIds) {

	}

	protected void onSkusRequestFailed(int errorCode, String errorMsg) {

	}

	protected void onPhoneLinked(String phone){

	}

	protected void onGameRecordCallback(String record){

	}

	protected void onScreenCapture(Resolver<String> promise) {

	}

	/**
	 * Callback handed to onScreenCapture; resolve takes any number of results.
	 */
	public interface Resolver<T> {
		void resolve(T... result);
	}

}
