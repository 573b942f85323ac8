package com.example.dggame.wxapi;

import com.sdk.platform.wechat.BaseWXEntryActivity;

/** The example game's WeChat entry: WeChat answers the sign-in here. */
public class WXEntryActivity extends BaseWXEntryActivity {
}
