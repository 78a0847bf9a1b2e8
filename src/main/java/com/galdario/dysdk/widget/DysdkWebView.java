/*
 * Hosts web pages that drive native SDK features. JavaScript alert and confirm become the SDK's
 * confirm dialog, and prompt() serves as a call channel: the prompt text names an action and the
 * default value carries its arguments. The prompt handler routes each action to static bridge
 * helpers (the loading dialog and the coin-pay dialog), to Dy calls, or to an asynchronous HTTP
 * post whose reply becomes the prompt's return value. Dialogs appear only when Dy.canShow allows
 * their tag; otherwise the JavaScript call is cancelled. The activity list that openAct searches
 * must be set through setActivityJson before the page asks for it.
 */
package com.galdario.dysdk.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import unnamed.ConfirmDialogFragment;
import unnamed.ConfirmListener;
import unnamed.LoadingDialogFragment;
import unnamed.PtbPayFragment;
import unnamed.WebViewFragment;

public class DysdkWebView extends WebView {
	/**
	 * Only pages served over https whose host is exactly one of these may start downloadApk from
	 * the downLoad prompt, so subdomains do not match.
	 */
	private static final List<String> DOWNLOAD_PAGE_HOSTS = Arrays.asList("sdk.portal.example", "act.games.example");
	public Context context;
	public LoadingDialogFragment loadingFragment;
    /**
     * JSON array of activity entries, each with act_id, url, web_width and web_height, searched by
     * the openAct prompt; it stays null until setActivityJson is called.
     */
    public String activityJson;
	
	/**
	 * Only this constructor, the one used when inflating from XML, applies initSettings and
	 * installs the JavaScript dialog and prompt handlers.
	 */
	public DysdkWebView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		initSettings();
		this.setBackgroundColor(0);
		this.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return super.onConsoleMessage(consoleMessage);
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				
				ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
				if (Dy.canShow("dysdk_dialog_fragment")) {
					// The result key is ignored here, so any button closes the alert with
					// confirm(). Returning true tells the WebView the dialog is handled, and the
					// page's alert() waits until confirm or cancel is called.
					confirmDialog.setCallback(new ConfirmListener() {
						@Override
						public void onResult(String resultKey, String data) {
							result.confirm();
						}
					}, "quit");
					Bundle b = new Bundle();
					b.putString("title", "提示");
					b.putString("msg", message);
					b.putString("cancel_btn", "取消");
					b.putString("confirm_btn", "确定");
					b.putBoolean("showCheckBox", false);
					b.putString("type", "quit");
					b.putString("data", "");
					confirmDialog.setArguments(b);
					confirmDialog.show(Dy.fragmentManager, "dysdk_dialog_fragment");
				} else {
					// When the tag can't be shown, the alert is cancelled at once so the page is
					// not left waiting.
					result.cancel();
				}
				return true;
			}
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
				if (Dy.canShow("dysdk_dialog_fragment")) {
					confirmDialog.setCallback(new ConfirmListener() {
						@Override
						public void onResult(String resultKey, String data) {
							// Only the "confirm" key makes the page's confirm() return true; the
							// cancel button or any other key makes it return false.
							if("confirm".equals(resultKey)) {
								result.confirm();
							}else {
								result.cancel();
							}
						}
					}, "quit");
					Bundle b = new Bundle();
					b.putString("title", "提示");
					b.putString("msg", message);
					b.putString("cancel_btn", "取消");
					b.putString("confirm_btn", "确定");
					b.putBoolean("showCheckBox", false);
					b.putString("type", "quit");
					b.putString("data", "");
					confirmDialog.setArguments(b);
					confirmDialog.show(Dy.fragmentManager, "dysdk_dialog_fragment");
				} else {
					result.cancel();
				}
				return true;
			}

			// 网页通过 prompt 调用原生方法：message 为方法名，defaultValue 为参数
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// Handled actions answer the page through result, either at once or later from a
				// callback; names not listed fall through to the default WebView prompt handling.
				switch(message) {
					case "signin":
						// The format is "action@@@@a@@@@b". For example, "pay@@@@8@@@@100" opens
						// the coin-pay dialog with discount 8 and start money 100. Any other first
						// field is answered "ok" without further action.
						String[] sArray=defaultValue.split("@@@@");
						if (sArray[0]==null) {
							return true;
						}
						if("pay".equals(sArray[0])) {
							int discount = Integer.parseInt(sArray[1]);
							int startMoney = Integer.parseInt(sArray[2]);
							DysdkWebView.callShowPtbPay(DysdkWebView.this, discount, startMoney);
						}

						result.confirm("ok");
						return true;
					case "share":
						// The page is answered "ok" right away, before the share chooser has
						// opened.
						new Thread() {
							@Override
							public void run() {
								Intent share_intent = new Intent();
								share_intent.setAction(Intent.ACTION_SEND);
								share_intent.setType("text/plain");
								share_intent.putExtra(Intent.EXTRA_TEXT, defaultValue);
								share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								DysdkWebView.this.context.startActivity(Intent.createChooser(share_intent, "分享"));
							}
						}.start();
						result.confirm("ok");
						return true;
					case "showToast":
						Dy.showToast(DysdkWebView.this.context, defaultValue);
						result.confirm("ok");
						return true;
					case "autoLogin":
						// Login runs asynchronously and the page gets "ok" immediately. Only
						// result code 0 shows a toast, so failures produce no message.
						Dy.login(DysdkWebView.this.context, new DysdkCallbackListener() {
							@Override
							public void callback(DysdkResBean resBean) {
								if(resBean.getCode()==0) {
									Dy.showToast(DysdkWebView.this.context, "自动登陆成功，请继续操作！");
								}
							}
						});
						result.confirm("ok");
						return true;
					case "getDid":
						// The device identifier from Dy.info is returned directly as prompt()'s
						// value.
						result.confirm(Dy.info.getImeiId());
						return true;
					case "getMac":
						result.confirm(Dy.info.getMacAddr());
						return true;
					case "openAct":
						// The page is answered before the lookup, so a missing or unparsable
						// activity list is only logged and never reported back. defaultValue is
						// parsed as an integer act_id, and every entry with that id opens an
						// activity web view with its own url, width and height.
						result.confirm("ok");
						try {
							JSONArray jsonArray = new JSONArray(DysdkWebView.getActivityJson(DysdkWebView.this));
							for(int i=0;i<jsonArray.length();i++) {
								JSONObject item = jsonArray.optJSONObject(i);
								if(item.getInt("act_id")==Integer.parseInt(defaultValue)) {
									String url_act = item.getString("url");
									int width_act = item.getInt("web_width");
									int height_act = item.getInt("web_height");
									Dy.showActivityWebView(
											DysdkWebView.getActivityJson(DysdkWebView.this),
											true,
											url_act,1,
											width_act,height_act,
											1,
											1,
											null,
											false
									);
								}
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					case "showLoading":
						DysdkWebView.callShowLoading(DysdkWebView.this);
						result.confirm("ok");
						return true;
					case "hideLoading":
						DysdkWebView.callHideLoading(DysdkWebView.this);
						result.confirm("ok");
						return true;
					case "httpPost":
						// The format is "path@@@query". "p@@@a=1" posts "&a=1" to p, while "p"
						// alone posts "&". The prompt is answered later from the HTTP callback,
						// with the returned data on code 0 or "err" otherwise.
						String[] posturl = defaultValue.split("@@@");
						if (posturl[0] == null) {
							return true;
						}
						String path = posturl[0];
						String params = "";
						if(posturl.length>1) {
							params = "&"+posturl[1];
						}else {
							params = "&";
						}
						DysdkHttpHelper.getInstance().post(path, params, new DysdkHttpCallbackListener() {
							@Override
							public void callback(DysdkHttpBean resBean) {
								if(resBean.getCode() == 0) {
									result.confirm(resBean.getReturnData());
								}else {
									result.confirm("err");
								}
							}
						});
						return true;
					case "downLoad":
						// Only the platform's own https pages may start a package download.
						Uri page = Uri.parse(url);
						if (!"https".equals(page.getScheme()) || !DOWNLOAD_PAGE_HOSTS.contains(page.getHost())) {
							result.cancel();
							return true;
						}
						// The format is "downloadUrl@@@name"; the name stays empty when there is
						// no separator.
						String[] downStr = defaultValue.split("@@@");
						String downloadUrl = downStr[0];
						String downloadName = "";
						if (downStr.length>1){
							downloadName = downStr[1];
						}
						Dy.downloadApk(
								DysdkWebView.this.context,
								downloadUrl,downloadName
						);
						result.confirm("ok");
						return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
	}

    /**
     * Static bridge used by the prompt handler; it returns null until setActivityJson has run.
     */
    public static String getActivityJson(DysdkWebView view){
        return view.activityJson;
    }
	
	/**
	 * The fragment argument is not used; only the JSON string is stored.
	 */
	public void setActivityJson(WebViewFragment fragment, String jsonStr){
		this.activityJson = jsonStr;
	}

	/**
	 * This constructor skips initSettings and the JavaScript handlers, so pages in it get no
	 * prompt bridge.
	 */
	public DysdkWebView(Context context) {
		super(context);
		this.setBackgroundColor(85621);
	}
	
	public final void initSettings() {
		WebSettings mWebSettings = this.getSettings();
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);  //提高渲染优先级
		// JavaScript must be enabled for alert, confirm and the prompt bridge to reach the
		// handlers above.
		mWebSettings.setJavaScriptEnabled(true);
	    mWebSettings.setSavePassword(false);
	    mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	    mWebSettings.setMinimumFontSize(mWebSettings.getMinimumFontSize());
	    
	    //禁用文件访问  防止地方黑客偷走本地文件
	    mWebSettings.setAllowFileAccess(false);
	 
	    //设置文字大小
		mWebSettings.setTextSize(WebSettings.TextSize.NORMAL);
		
		//缓存相关
		mWebSettings.setAppCacheEnabled(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setGeolocationEnabled(true);
        // 设置缓大小
        mWebSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setDomStorageEnabled(true);
        
        mWebSettings.setAppCacheMaxSize(Long.MAX_VALUE);

        // This later call overrides the earlier setAllowFileAccess(false), so file access is left
        // enabled.
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDefaultTextEncodingName("UTF-8");

        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
    }

    public static void callShowLoading(DysdkWebView view) {
        view.showLoading();
    }
    /**
     * The loading dialog is created once and reused, and it is shown only when Dy.canShow allows
     * its tag.
     */
    public final void showLoading() {
        if (loadingFragment == null) {
            loadingFragment = new LoadingDialogFragment();
        }
        if (Dy.canShow("dysdk_loading_fragment")) {
            loadingFragment.show(Dy.fragmentManager, "dysdk_loading_fragment");
        }
    }

    public static void callHideLoading(DysdkWebView view) {
        view.hideLoading();
    }
    public final void hideLoading() {
        // isAdded keeps dismiss from running on a dialog that was never shown or is already
        // removed.
        if (loadingFragment != null && loadingFragment.isAdded()) {
            loadingFragment.dismiss();
        }
    }

    public static void callShowPtbPay(DysdkWebView view, int discount, int startMoney) {
        view.showPtbPay(discount, startMoney);
    }
    /**
     * Arguments go under "dis" and "start_money"; when Dy.canShow refuses the tag, nothing is
     * shown.
     */
    public final void showPtbPay(int discount, int startMoney) {
        PtbPayFragment ptbPayFragment = new PtbPayFragment();
        if (Dy.canShow("dysdk_ptb_pay_fragment")) {
            Bundle b = new Bundle();
            b.putInt("dis", discount);
            b.putInt("start_money", startMoney);
            ptbPayFragment.setArguments(b);
            ptbPayFragment.show(Dy.fragmentManager, "dysdk_ptb_pay_fragment");
        }
    }
}
