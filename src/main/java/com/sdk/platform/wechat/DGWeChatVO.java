/*
 * Declares an empty public class in the WeChat platform package, with no members.
 */
package com.sdk.platform.wechat;

public class DGWeChatVO {
}
