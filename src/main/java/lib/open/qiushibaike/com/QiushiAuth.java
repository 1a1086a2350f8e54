package lib.open.qiushibaike.com;

import android.app.Activity;
import android.content.Intent;

/** 
 * @ClassName: QiushiAuth 
 * @Description: 用户认证
 */
public class QiushiAuth {

	/**默认的重定向URL*/
    public static final String  DEFAULT_REDIRECTURL = "https://open.qiushibaike.com/sdk/default.html";
	private SsoHandler sso = null;
    private String  appId;
    private String  redirectURI;
	private Activity mActivity;
    /**
     * @Title: QiushiAuth 
     * @Description: 构造方法，初始化
     * @param appId
     * @param redirectURI
     * @param mActivity 
     */
	public QiushiAuth(String appId, String redirectURI, Activity mActivity) {
        this.appId = appId;
        this.redirectURI = redirectURI;
		this.mActivity = mActivity;
        // Created once per instance. All authorize, isSupportSSO and onActivityResult calls go
        // through this handler.
        sso = new SsoHandler(this, mActivity);
	}
	
	/**
	 * 获取用户授权
	 * @param listener 回调监听器
	 */
	public void authorize(final AuthListener listener) {
		final String[] permission = getBasePermissions();
		sso.authorize(permission,listener);
	}
	
	/**
	 * A null permission array falls back to the base permissions, {"user_info"}.
	 */
	public void authorize(final AuthListener listener,final String[] permission) {
		String[] perms = permission;
		if(perms == null){
			perms = getBasePermissions();
		}
		sso.authorize(perms,listener);
	}
	
	/**
	 * 获取登录所需权限
	 * @return 默认获取user_info用户信息
	 */
    public String[] getBasePermissions(){
        // A new array is built on each call, so a caller changing it does not affect later
        // requests.
        return new String[] {"user_info"};
    }

    public String getClientId(){
		return appId;
	}

    public String getRedirectURI() {
        return this.redirectURI;
    }

	/** 
	 * @Title: isSupportSSO 
	 * @Description: 是否支持SingleSignOn认证
	 * @return 
	 */
	public boolean isSupportSSO(){
		return sso.isSupportSSO();
	}
	
	/** 
	 * @Title: onActivityResult 
	 * @Description: activity返回之后需要调用该方法处理授权后的数据
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return 
	 */
	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Stays false when there is no handler. Otherwise it is whatever the handler reports.
		boolean bResult = false;
		if(sso != null)
			 bResult = sso.onActivityResult(requestCode, resultCode, data);
		return bResult; 
	}
	
}
