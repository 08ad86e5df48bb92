/*
 * Boots a Cordova web app that lives in the app's private data directory, showing a splash screen
 * while the app is prepared and updated. On first run, or when a preference flag is unset, the
 * bundled lib.zip and MeiyikeApp.zip assets are unpacked. Then, if a network is available, the
 * local version from Info.txt is compared with server metadata fetched on a worker thread, and a
 * newer version triggers a diff-zip download that is merged over the local app. Worker threads
 * report back only through the handler, which runs each step on the main thread, and every path
 * ends in loadApp. Once the page reports it has finished, the splash fades out and any push
 * message in the intent is fired into the page as a document event.
 */
package com.solmetro.app;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solmetro.app.util.AppMeta;
import com.solmetro.app.util.FileUtil;
import com.solmetro.app.util.HttpUtil;
import com.solmetro.app.util.MessageHandlerService;
import com.solmetro.meiyike.R;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CordovaActivity;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
	/**
	 * Directory that receives diff.zip and its extracted diff folder; it is emptied before each
	 * download and again after a successful merge.
	 */
	private String downloadStoragePath;
	/**
	 * Root under which lib.zip is unpacked and the web app lives in the MeiyikeApp subfolder;
	 * whether this directory exists decides if first-run unpacking happens.
	 */
	private String appRootPath;
	/**
	 * Social-sharing service whose SSO handler receives activity results in onActivityResult.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * Handler message codes; APPSTART and PAGELOAD_FINISHED are sent by this class, while the
	 * download thread reports with the literal codes 2, 3 and 4.
	 */
	private final int APPSTART = 9999;
	private final int DOWNLOAD_SUCCESS = 9998;
	private final int DOWNLOAD_FAILED = 9997;//下载失败-网络
	private final int PAGELOAD_FINISHED = 9996;
	/**
	 * Set once the splash has been hidden after page load; until then push messages are not
	 * forwarded to the page.
	 */
	private boolean appReady;
	private DownloadManager downloadmanager = null;
	private ImageView bg;
	private ProgressBar pb;
	private RelativeLayout splash;
	private TextView hint;
	private NotificationManager mNotificationManager;
	private boolean hasMessage;
	
	/**
	 * Runs on the main thread and serializes the startup steps: worker threads post their results
	 * here, so the progress bar, hint text and toasts are only changed from handleMessage.
	 */
	private Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch(msg.what){
	            case APPSTART://准备启动应用    
	            	prepareAppPackage();
	            	break;
	            case DOWNLOAD_FAILED://下载失败
            		Toast.makeText(MainActivity.this, "加载失败,请检查网络环境", Toast.LENGTH_SHORT).show();
            		pb.setVisibility(View.GONE);
            		Log.e("start app","from 8");
            		// Falls back to whatever app is already unpacked locally.
            		loadApp();
            		break;
	            case DOWNLOAD_SUCCESS://下载已完成
	            	pb.setProgress(95);
	            	hint.setText("加载完成,正在进入系统...");
	            	mergeApp();
	            	break;
	            case PAGELOAD_FINISHED://控件加载完成
	            	hideSplashView();
	            	appReady = true;
	            	processPushMessage();
	            	break;
	            case 2://下载完成，开始合并
	            	pb.setProgress(95);
	            	hint.setText("加载完成,正在进入系统...");
	            	mergeApp();
	            	break;
	            case 3://更新下载进度
	            	// arg1 carries the download key; the stored percent is scaled by 0.95 so the
	            	// bar reaches 95 at full download, leaving the last 5 for the merge. For
	            	// example, 50% shows as 47.
	            	pb.setProgress((int)(download.get(msg.arg1) * 0.95));
	                break;
		        case 4://下载时出错  
		        	loadApp();
		            break;
	            case HttpUtil.GET_METADATA_SUCCESS:
	            	// obj holds the responseData JSON string posted by getRemoteAppMeta.
	            	compareAppMeta(msg.obj.toString());
	            	break;
	            case HttpUtil.GET_METADATA_FAILED:
	            	Log.e("start app","from 7");
	            	loadApp();
	            	break;
            }  
            super.handleMessage(msg);  
        }  
    };
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The early return skips all setup below, so a finished duplicate never builds a splash or
		// starts a download.
		if (!isTaskRoot()) {  
	        //不是任务栈的根元素时直接结束
	        finish();  
	        return;  
	    }
		
		//应用根目录与差量包下载目录
		appRootPath = "/data/data/" + this.getPackageName() + "/solmetro_apps/";
		downloadStoragePath = "/data/data/" + this.getPackageName() + "/reelidl/";
		Log.e("download path", downloadStoragePath);
		
		// Push messages are handled by MessageHandlerService; enable starts registration with the
		// push service.
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setPushIntentServiceClass(MessageHandlerService.class);
		mPushAgent.enable();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The listener removes the splash from layout only after the one-second fade ends, so the
		// splash stops covering the web view.
		hideAnim.setDuration(1000);
		hideAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				splash.setVisibility(View.GONE);
			}
		});
		// Set before super.init so the value is already in place when the web view is initialized.
		preferences.set("backgroundColor",0);//设置背景透明
		super.init();
		Log.e("Task ID",""+getIntent().getFlags());
		
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		// Replacing the stored intent makes processPushMessage read the new intent's "msg" extra
		// rather than the one that started the activity.
		setIntent(intent);
		processPushMessage();
    }
	
	/**
	 * Acts only after the page has loaded; the launching intent's message is handled when
	 * PAGELOAD_FINISHED sets appReady and calls this. JSONObject.quote turns the text into an
	 * escaped, quoted string literal, so quotes or newlines in the message cannot break the
	 * injected script, and the try/catch logs instead of throwing if cordova is undefined.
	 */
	public void processPushMessage(){
		if(appReady){
			//处理推送信息
			String msg = getIntent().getStringExtra("msg");
			if(!TextUtils.isEmpty(msg)){
				String js="javascript:try{cordova.fireDocumentEvent('receivenotification', {alert:"+JSONObject.quote(msg)+"});}catch(e){console.log(e);};";
				loadUrl(js);
			}
		}
	}
	
	/**
	 * Stores 1 on resume, 2 on pause or stop and 3 on destroy under "status"; MODE_MULTI_PROCESS
	 * and commit write it synchronously so readers in other processes can see it.
	 */
	private void sendAcitivtyStatus(int status) {
		SharedPreferences sharedPreferences= getSharedPreferences("MeiyikeApp", Context.MODE_MULTI_PROCESS);
		Editor editor = sharedPreferences.edit();
		editor.putInt("status", status);
		editor.commit();
	}
	/**
	 * 检查当前网络是否可用
	 */

	public boolean isNetworkConnected(Context context) {
		// Returns false for a null context or when no network is active; otherwise returns whether
		// the active network is available.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	/**
	 * Fade from fully opaque to transparent; its duration and end listener are set in onCreate.
	 */
	private AlphaAnimation hideAnim = new AlphaAnimation(1.0f, 0.0f);
	private void hideSplashView() {
		splash.startAnimation(hideAnim);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// bg is null only before the splash is built, so this block runs once, on first focus.
		// APPSTART is posted with a delay rather than run inline, so the splash added here can be
		// laid out and drawn before prepareAppPackage runs.
		if (hasFocus && bg == null) {
			setSplashView();
			addContentView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			appView.clearCache(true);
			handler.sendEmptyMessageDelayed(APPSTART, 100);
		}
	}
	
	/**
	 * Sizes the launch image so it covers the content area while keeping its aspect ratio, then
	 * centers it with negative margins that crop the overflow. Bounds are read with
	 * inJustDecodeBounds, so no bitmap is allocated.
	 */
	private void setImageSize(){
		Rect screenRect = new Rect();
		getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(screenRect);
		Log.e("size", screenRect.width()+","+screenRect.height());
		int w = screenRect.width();
		int h = screenRect.height();
		
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.launch, opts);
		int x = opts.outWidth;
		int y = opts.outHeight;
		Log.e("size", x+","+y);
		RelativeLayout.LayoutParams rl;
		int newx,newy;
		// Growing case: the larger of the two ratios is used so that both sides reach the screen.
		// Example: screen 1000x2000 and image 500x800 give a=2 and b=2.5, so the image becomes
		// 1250x2000 and leftMargin is (1250-1000)*-1/2 = -125.
		if(x<=w && y<=h){//x,y都不大于w,h，需要拉伸
			float a = w*1.0f/x;
			float b = h*1.0f/y;
			Log.e("size", a+","+b);
			if(a<b){
				newx = (int)(x * b);
				newy = h;				
			}else{
				newx = w;
				newy = (int)(y * a);
			}
			Log.e("size", newx+","+newy);
		}else if(x<=w && y>h){//x不大于w，y比h大
			float a = w*1.0f/x;
			newx = w;
			newy = (int)(y * a);
		}else if(x>w && y<=h){//y不大于h，x比w大
			float a = h*1.0f/y;
			newx = (int)(x * a);
			newy = h;
		}else{//x,y都比w,h大需要缩小
			float a = x*1.0f/w;
			float b = y*1.0f/h;
			if(a<b){
				newx = w;
				newy = (int)(y / a);
			}else{
				newx = (int)(x / b);
				newy = h;
			}
		}
		// A zero size means the content view has not been measured yet, so the image just fills
		// its parent.
		if(w!=0 && h!=0){
			rl=new RelativeLayout.LayoutParams(newx, newy);
		}else{
			rl=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		// Half the overflow, negated, shifts the image left and up so the crop is centered;
		// integer division truncates toward zero.
		rl.leftMargin = (newx-w)*-1/2;
		rl.topMargin = (newy-h)*-1/2;
		bg = new ImageView(this);
		bg.setLayoutParams(rl);
		bg.setScaleType(ScaleType.FIT_XY);
		bg.setImageResource(R.drawable.launch);
		splash.addView(bg);
	}
	
	/**
	 * Builds the full-screen overlay: the launch image, a hint text 150 dp above the bottom, and a
	 * 2 dp progress bar 130 dp above the bottom with 80 dp side margins.
	 */
	private void setSplashView (){
		splash = new RelativeLayout(this);
		splash.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setImageSize();
		hint = new TextView(this);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		hint.setLayoutParams(rl);
		// rl is already attached to hint, so the rules added afterwards still apply when the view
		// is laid out.
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl.bottomMargin = dip2px(150);
		hint.setTextColor(getResources().getColor(R.color.white));
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		hint.setText("正在加载...");
		splash.addView(hint);
		pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(2));
		rl.leftMargin = dip2px(80);
		rl.rightMargin = dip2px(80);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.bottomMargin = dip2px(130);
		pb.setLayoutParams(rl);
		Drawable draw = getResources().getDrawable(R.drawable.progressbar);
		draw.setBounds(pb.getProgressDrawable().getBounds());
		pb.setProgressDrawable(draw);
		pb.setProgress(0);
		pb.setMax(100);
		// Made visible only by downloadAppPackage and hidden again when DOWNLOAD_FAILED is
		// handled.
		pb.setVisibility(View.INVISIBLE);
		splash.addView(pb);
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);
		/**以下为友盟分享**/  
	    /**使用SSO授权必须添加如下代码 **/  
	    UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode); 
	    // SSO login flows return through onActivityResult; the social service looks up a handler
	    // by request code, and unrelated request codes get none.
	    if(ssoHandler != null){  
	       ssoHandler.authorizeCallBack(requestCode, resultCode, data);  
	    }
	}
    
    /**
     * Loads the unpacked index.html as the Cordova launch URL; if it is absent, only a toast is
     * shown and the splash stays. Every startup path, successful or not, ends here.
     */
    private void loadApp(){
		File indexPage = new File(appRootPath+"MeiyikeApp"+"/index.html");
		if(indexPage.exists()){
			//加载本地应用,页面加载完成后切换进入系统
			this.launchUrl = "file://"+appRootPath+"MeiyikeApp"+"/index.html";
			loadUrl(this.launchUrl);
		}else{
			Toast.makeText(MainActivity.this, "出了点小问题,暂时无法启动应用,请稍后再试", Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * Local version read from Info.txt, or an empty AppMeta when that file is missing or empty; it
	 * is set in prepareAppPackage before the remote request starts, so it is in place when
	 * compareAppMeta runs.
	 */
	public AppMeta currentApp;
    private void compareAppMeta(String remoteAppInfo){
    	//对比本地与服务器的版本信息，有更新则下载差量包
		
		final Gson gson = new Gson();
		AppMeta remoteApp=gson.fromJson(remoteAppInfo, AppMeta.class);
		// The local version is sent so the server can build a diff from it; equal, older or
		// unparsable remote versions go straight to loadApp.
		if(isNewer(remoteApp.version, currentApp.version)){
			try {
				downloadAppPackage(currentApp.version);
			} catch (JSONException e) {
				Toast.makeText(MainActivity.this, "加载失败,请检查网络环境", Toast.LENGTH_SHORT).show();
				Log.e("start app","from 1");
				loadApp();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Toast.makeText(MainActivity.this, "加载失败,请检查网络环境", Toast.LENGTH_SHORT).show();
				Log.e("start app","from 1");
				loadApp();
			}
		}else{
			Log.e("start app","from 2");
			loadApp();
		}
    }
    
    /**
     * Compares the dot-separated parts as integers, padding the shorter version with zeros: "1.2"
     * and "1.2.0" are equal, so the result is false, while "2.0" against "1.9.9" returns true at
     * the first part.
     */
    private static boolean isNewer(String remote, String local){
    	//逐段按整数比较版本号,1.10新于1.9;无法解析的版本不更新
    	try{
    		String[] r = remote.split("\\."), l = local.split("\\.");
    		for(int i = 0; i < Math.max(r.length, l.length); i++){
    			long rv = i < r.length ? Long.parseLong(r[i]) : 0, lv = i < l.length ? Long.parseLong(l[i]) : 0;
    			if(rv != lv){
    				return rv > lv;
    			}
    		}
    	}catch(NumberFormatException e){
    	}
    	return false;
    }
    
    /**
     * Unpacks bundled assets when needed, then either starts the update check or loads the local
     * app. The unzipping runs here on the main thread, before any network work.
     */
    private void prepareAppPackage(){
    	//拷贝或者判断之前是否拷贝过安装包
		File rootPath = new File(appRootPath);
		if(!rootPath.exists()){
			// A missing root means first run, so both archives are unpacked unconditionally.
			rootPath.mkdir();
			prepareCordovaLib();
			preparePreApp();
		}else{
			//判断preference记录
			SharedPreferences sharedPreferences= getSharedPreferences("MeiyikeApp", Context.MODE_MULTI_PROCESS);
			boolean libReady = sharedPreferences.getBoolean("libReady", false);
			// This local shadows the appReady field and holds the preference flag written by
			// preparePreApp; a flag still false means an earlier extraction did not complete, so
			// it is run again.
			boolean appReady = sharedPreferences.getBoolean("appReady", false);
			if(!libReady){
				prepareCordovaLib();
			}
			if(!appReady){
				preparePreApp();
			}
		}
		//有网络时检查更新，否则直接加载本地应用
		if(isNetworkConnected(MainActivity.this)){
			//加载Info文件到JSON对象
			String appInfo = getFromInfoFile();
			Log.e("Info", appInfo);
			if(StringUtils.isNotEmpty(appInfo)){
				Gson gson = new Gson();
				// currentApp must be set before getRemoteAppMeta, because the reply is compared
				// against it.
				currentApp = gson.fromJson(appInfo, AppMeta.class);
			}else{
				currentApp = new AppMeta();
			}
			getRemoteAppMeta();
		}else{
			Toast.makeText(MainActivity.this, "网络不给力,请检查网络环境", Toast.LENGTH_SHORT).show();
			loadApp();
		}
    }
    /**
     * Runs the metadata request off the main thread. An empty body, the literal "error", a non-"0"
     * result or bad JSON all post GET_METADATA_FAILED; otherwise the responseData object is posted
     * as a string.
     */
    private void getRemoteAppMeta(){
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("mobiletId", "MeiyikeApp");
					String response = HttpUtil.httpGet(HttpUtil.GET_METADATA+json.toString());
					if(StringUtils.isEmpty(response) || (StringUtils.equals("error", response))){
						handler.sendEmptyMessage(HttpUtil.GET_METADATA_FAILED);
					}else{
						json = new JSONObject(response);
						String errCode = json.getString("result");
						
						if(!StringUtils.equals("0", errCode)){
							handler.sendEmptyMessage(HttpUtil.GET_METADATA_FAILED);
						}else{
							Log.e("Remote App Meta", json.getJSONObject("responseData").toString());
							Message msg = handler.obtainMessage();
							msg.what = HttpUtil.GET_METADATA_SUCCESS;
							msg.obj = json.getJSONObject("responseData").toString();
							handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(HttpUtil.GET_METADATA_FAILED);
				}
			}
		}.start();
    }
    
    /**
     * Clears the download folder and builds the diff request by appending the URL-encoded JSON
     * parameters to the server path. It then shows the progress bar and starts the download, keyed
     * by the truncated current time.
     */
    private void downloadAppPackage(String ver) throws JSONException, UnsupportedEncodingException{
    	//开始下载
    	cancelUpdate = false;
    	//清空目录
    	File dlPath = new File(downloadStoragePath);
    	FileUtil.clearDirContent(dlPath);
		if(!dlPath.exists()){
			dlPath.mkdir();
		}
		JSONObject para = new JSONObject();
		para.put("mobilet", "MeiyikeApp");
		para.put("localVer", ver);
		para.put("localContainerVer", "1.1");
		para.put("platform", "Android");
		para.put("language", "zh-cn");
		para.put("deviceType", "phone");
		
		StringBuffer buffer=new StringBuffer();
		buffer.append(HttpUtil.MAS_SERVER+HttpUtil.DOWNLOAD_APP_DIFF).append(URLEncoder.encode(para.toString(),"utf-8"));
		String downloadUrl=buffer.toString();
		pb.setVisibility(View.VISIBLE);
	
		downNewFile(downloadUrl, (int)System.currentTimeMillis(), "diff.zip", downloadStoragePath);
    }
    
    /**
     * Expects the diff archive to contain exactly one top-level folder, which is copied over the
     * installed app; zero or several entries are treated as failure. Every branch ends in loadApp,
     * so the previous app is loaded when the merge does not happen.
     */
    private void mergeApp(){//从下载目录合并
		try{
			ZipFile diff = new ZipFile(downloadStoragePath+"/diff.zip");
			diff.extractAll(downloadStoragePath+"/diff");
			File diffDir = new File(downloadStoragePath+"/diff");
			if(!diffDir.exists()){
				Toast.makeText(MainActivity.this, "加载失败,请检查网络环境", Toast.LENGTH_SHORT).show();
				Log.e("start app","from 3");
				loadApp();
			}else{
				File[] childs = diffDir.listFiles();
				if(childs == null || childs.length == 0){
					Toast.makeText(MainActivity.this, "加载失败,请检查网络环境", Toast.LENGTH_SHORT).show();
					Log.e("start app","from 4");
					loadApp();
				}else if(childs.length > 1){
					Toast.makeText(MainActivity.this, "加载失败,请检查网络环境", Toast.LENGTH_SHORT).show();
					Log.e("start app","from 4");
					loadApp();
				}else{
					Log.e("sub file", childs[0].getName());
					FileUtil.copyOrCoverDirectory(childs[0], new File(appRootPath+"MeiyikeApp"));
					// The download folder is emptied only after a successful copy.
					FileUtil.clearDirContent(new File(downloadStoragePath));
					pb.setProgress(100);
					hint.setText("加载完成,应用启动中...");
					Log.e("start app","from 5");
					loadApp();
				}
			}
		}catch(ZipException e){
			Toast.makeText(MainActivity.this, "加载失败,请检查网络环境", Toast.LENGTH_SHORT).show();
			Log.e("start app","from 6");
			loadApp();
			e.printStackTrace();
		}
    }
    
    /**
     * Empties the whole app root, including any unpacked web app, before extracting lib.zip there.
     * libReady is set only after extraction succeeds, so a ZipException leaves it false and the
     * next start runs this again.
     */
    private void prepareCordovaLib(){
		//清空目录,拷贝lib.zip到该目录下并解压
		FileUtil.clearDirContent(new File(appRootPath));
		FileUtil.copyAssetFile(MainActivity.this, "lib.zip", appRootPath, "lib.zip");
		try{
			ZipFile cordovaLib = new ZipFile(appRootPath+"lib.zip");
			cordovaLib.extractAll(appRootPath);
			new File(appRootPath+"lib.zip").delete();
			SharedPreferences sharedPreferences= getSharedPreferences("MeiyikeApp", Context.MODE_MULTI_PROCESS);
			Editor editor = sharedPreferences.edit();
			editor.putBoolean("libReady", true);
			editor.commit();
		}catch(ZipException e){
			e.printStackTrace();
		}
    }
    
    /**
     * Unpacks the bundled web app into the MeiyikeApp folder; as with the library, appReady is
     * recorded only after extraction succeeds.
     */
    private void preparePreApp(){
		FileUtil.copyAssetFile(MainActivity.this, "MeiyikeApp.zip", appRootPath, "MeiyikeApp.zip");
		try{
			ZipFile preApp = new ZipFile(appRootPath+"MeiyikeApp"+".zip");
			preApp.extractAll(appRootPath+"MeiyikeApp");
			new File(appRootPath+"MeiyikeApp"+".zip").delete();
			SharedPreferences sharedPreferences= getSharedPreferences("MeiyikeApp", Context.MODE_MULTI_PROCESS);
			Editor editor = sharedPreferences.edit();
			editor.putBoolean("appReady", true);
			editor.commit();
		}catch(ZipException e){
			e.printStackTrace();
		}
    }
    
    /**
     * Joins all lines of Info.txt without separators and drops tabs, giving a one-line JSON
     * string; any exception, including a missing file, returns an empty string.
     */
    public String getFromInfoFile(){
    	String filePath = appRootPath+"MeiyikeApp"+"/Info.txt";
        String rst = "";
        try {
            File file = new File(filePath);
            InputStream instream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = "";
            while ((line = buffreader.readLine()) != null) {
                rst += line;
            }
            instream.close();
            rst = rst.replace("\t", "");
            return rst;
        } catch (Exception e) {
        }
        return "";
    }
    
	@Override
	public Object onMessage(String id, Object data){
		// Cordova reports page loads here. The 2 s delay keeps the splash up a little after the
		// page finishes, and the visibility check stops later page loads from scheduling it again
		// once the fade has ended.
		if("onPageFinished".equalsIgnoreCase(id)){
			Log.e("page load finished","this is custom activity");
			if(splash.getVisibility()==View.VISIBLE){
				handler.sendEmptyMessageDelayed(PAGELOAD_FINISHED, 2000);
			}
		}
		return super.onMessage(id, data);
   	}
    
    /**
     * Converts dp to pixels with rounding: at density 2.0, 150 dp gives 300.5, which is truncated
     * to 300.
     */
    public int dip2px(float dipValue){
    	DisplayMetrics dm = getResources().getDisplayMetrics();
		return (int) (dm.density * dipValue + .5F);
    }
    
    
    /**
     * 下载文件
     */

    private Thread downloadThread = null;
    /* 是否取消更新 */
    private boolean cancelUpdate = false;
    /* 记录下载进度,如果不为空，代表该任务已在进行中 */
    public Map<Integer, Integer> download = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    private long lastDownloadId = -1;
    /**
     * 开始下载文件
     */
    public void downNewFile(String url,int notificationId,String name,String path) {		
    	// The key marks a download in progress, so a second call with the same key is ignored; the
    	// entry starts at 0 percent and is not removed here.
    	if(!download.containsKey(notificationId)){
    		download.put(notificationId,0);
    		downFile(url,  notificationId,name,path);
    	}
    }
    /**
     * 下载文件线程
     */
    private void downFile(final String url,final int notificationId,final String name,final String path){
    	downloadThread = new Thread() {  
		  	public void run() {  
		  	HttpResponse response;  
		  	File tempFile = null;  
		  	InputStream is = null;
		  	FileOutputStream fos = null;
		  	try {  
		  	  HttpClient client = new DefaultHttpClient();  
		  	  HttpGet get = new HttpGet(url);  
		  	  // Both the connect and read timeouts are 3 s, so a stalled server turns into code 4
		  	  // and the local app is loaded.
		  	  client.getParams().setParameter("http.connection.timeout", 3000);  
		  	  client.getParams().setParameter("http.socket.timeout", 3000);
	  		  response = client.execute(get);
	  		  HttpEntity entity = response.getEntity();
	  		  long length = entity.getContentLength();
	  		  is = entity.getContent();
	  		  if (is != null) {  
			  	File rootFile = new File(path);
			  	if (!rootFile.exists() && !rootFile.isDirectory()) {
			  		rootFile.mkdir();
			  	}	
			  	tempFile = new File(rootFile, name);
			  	// Any earlier file with the same name is replaced.
			  	if (tempFile.exists()) {  
			      	tempFile.delete();  
			  	}  
		  		tempFile.createNewFile();
	  			// 以读取流作为参数创建一个带有缓冲的输入流 
	  			BufferedInputStream bis = new BufferedInputStream(is);
	  			//创建一个新的写入流，将读取到的数据写入到文件中  
	  			fos = new FileOutputStream(tempFile);
	  			// 以写入流作为参数创建一个带有缓冲的写入流 
	  			BufferedOutputStream bos = new BufferedOutputStream(fos);
	  			int read;
	  			long count = 0;  
	  			int precent = 0;  
	  			byte[] buffer = new byte[1024];  
	  			while ((read = bis.read(buffer)) != -1&&!cancelUpdate) {  
			    	bos.write(buffer, 0, read);  
			    	count += read;  
			    	// Example: 512 KB read of a 1024 KB body gives 50. A message is posted only
			    	// when the value is at least one point above the last one stored, so small
			    	// chunks do not flood the handler.
			    	precent = (int) (count * 100.0 / length);  
			    	//每下载完成1%就通知更新下载进度
			    	if (precent - download.get(notificationId) >= 1) { 
			    		Log.i("download progress", precent+","+download.get(notificationId));
			    		download.put(notificationId, precent);
			        	Message message = Message.obtain(handler, 3,precent);
				    	Bundle bundle = new Bundle();   
				        bundle.putString("name", name);
				        message.setData(bundle);   
			        	message.arg1= notificationId;
			         	handler.sendMessage(message);  
			      	}  
		    	}
		    	bos.flush();
		    	bos.close();
		    	fos.flush();
			  	fos.close();  
			  	is.close();  
			  	bis.close();  
	  			}
	  		// After a cancel the partial file is deleted and no message is sent, so nothing is
	  		// merged.
	  		if (!cancelUpdate) {
		  		Message message = Message.obtain(handler, 2,tempFile);  
		  		message.arg1= notificationId;
		   		Bundle bundle = new Bundle();   
		        bundle.putString("name", name);
		        message.setData(bundle);
		        handler.sendMessage(message); 
		    }else{
		        tempFile.delete();  
		    }
	  		} catch (ClientProtocolException e) {  
		  		// 下载失败删除文件  
		  		if(tempFile!=null)
		  			if (tempFile.exists()) {  
				  		tempFile.delete();  
		  			}  
	  				Message message = Message.obtain(handler, 4,"下载失败：网络异常！");
	  				message.arg1 = notificationId;
	  				handler.sendMessage(message); 
	  		}catch (IOException e) {  
		  		//下载失败删除文件  
		  		if(tempFile!=null)
		  			if (tempFile.exists()) {  
				  		tempFile.delete();  
		  			}  
		  		Message message = Message.obtain(handler, 4,"下载失败：文件传输异常");
		  		message.arg1 = notificationId;
		  		handler.sendMessage(message); 
	  		}catch (Exception e) {  
		  		//下载失败删除文件  
				if(tempFile!=null)
					if (tempFile.exists()) {  
		  				tempFile.delete();  
						} 
		  		Message message = Message.obtain(handler, 4,"下载失败,"+e.getMessage());
		  		message.arg1 = notificationId;
		  		handler.sendMessage(message); 
		  	}finally{
		  		//出错时也关闭文件和连接
		  		try {
		  			if(fos!=null)
		  				fos.close();
		  			if(is!=null)
		  				is.close();
		  		} catch (IOException e) {
		  		}
		  	}
		}  
	};
	downloadThread.start();
	}
    @Override  
    public void onDestroy() { 
    	sendAcitivtyStatus(3);
		super.onDestroy();
		// Raising cancelUpdate lets a running download stop at its next read and delete its
		// partial file.
		if(downloadThread!=null&&downloadThread.isAlive()){
		   cancelUpdate = true;  
		}
		if(appView!=null)
			appView.clearCache(true);
    }  
    
    @Override
	protected void onPause() {
		super.onPause();
		sendAcitivtyStatus(2);
	}
    
    
	@Override
	protected void onResume() {
		super.onResume();
		sendAcitivtyStatus(1);
		// Clears this app's notifications whenever the activity comes to the foreground.
		mNotificationManager.cancelAll();
	}

	@Override
	protected void onStop() {
		sendAcitivtyStatus(2);
		super.onStop();
	}
	
}
