/*
 * Inherits all WeChat callback handling from the Umeng social library's activity, adding nothing.
 */
package com.solmetro.meiyike.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
