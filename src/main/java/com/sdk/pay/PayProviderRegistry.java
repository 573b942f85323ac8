/*
 * Routes string actions to one of two singleton pay providers by exact, case-sensitive name match,
 * checked in a fixed order. Each matched command calls one provider method and yields an empty
 * string, and the two availability queries yield "true" or "false". Anything else, including a
 * null action, yields null, which lets the caller tell unknown actions apart. The param string is
 * passed unchanged and unchecked to the methods that take data.
 */
package com.sdk.pay;

/**
 * 支付渠道注册表 — 统一管理所有渠道的 Provider 实例
 * <p>
 * 按 action 名称分发到对应渠道的 Provider。
 * <p>
 * 现有渠道：
 *   APPLE（IAP）— DGApplePayProvider，Android 端为 no-op
 *   GooglePlay   — GooglePlayPayProvider，桩实现，isAvailable() 返回 false
 */
public class PayProviderRegistry {

  // ─── APPLE（IAP）单例 ─────────────────────────────────────────
  public static final DGApplePayProvider applePay = DGApplePayProvider.getInstance();

  // ─── GooglePlay 单例 ──────────────────────────────────────────
  public static final GooglePlayPayProvider googlePay = GooglePlayPayProvider.getInstance();

  // ─── dispatch 分发方法 ────────────────────────────────────────

  /**
   * 按 action 名称分发到对应渠道的 Provider 方法。
   *
   * @param action  渠道标识 + 动作名，命名规则：[iap*] 前缀及 canMakePayments → APPLE；[google*] 前缀 → GooglePlay
   * @param param   二级参数
   *                  - canMakePayments / googleIsAvailable 直接返回布尔字符串，不使用此参数
   *                  - 其余动作按需传入字符串（如商品 ID、transactionId 等）
   * @return        可用性查询返回 "true"/"false"，其余已知 action 返回 ""；未知 action 返回 null
   */
  public static String dispatch(String action, String param) {
    // ── APPLE（IAP）─────────────────────────────────────────────
    if ("iapInit".equals(action))               { applePay.init();                                    return "";      }
    // Putting the literal first makes a null action compare false instead of throwing, so a null
    // action falls through every check to the final null.
    if ("iapGetProducts".equals(action))        { applePay.fetchProducts(param);                      return "";      }
    if ("iapPurchase".equals(action))           { applePay.purchase(param);                           return "";      }
    if ("iapRestore".equals(action))            { applePay.restorePurchases();                        return "";      }
    if ("iapFinishTransaction".equals(action))  { applePay.acknowledgePurchase(param);                return "";      }
    // Apple availability uses the same query style as googleIsAvailable but has no iap prefix.
    // Because the provider returns false, the result here is always the string "false" and never
    // an empty string.
    if ("canMakePayments".equals(action))       { return applePay.isAvailable() ? "true" : "false"; }

    // ── GooglePlay ───────────────────────────────────────────────
    if ("googleSignIn".equals(action))          { googlePay.signIn();                                                           return "";      }
    if ("googleSignInSilently".equals(action))  { googlePay.signInSilently();                                                   return "";      }
    if ("googleSignOut".equals(action))         { googlePay.signOut();                                                          return "";      }
    if ("googleInitIAP".equals(action))         { googlePay.init();                                                             return "";      }
    if ("googleFetchProducts".equals(action))   { googlePay.fetchProducts(param);                                               return "";      }
    if ("googlePurchase".equals(action))        { googlePay.purchase(param);                                                    return "";      }
    if ("googleRestorePurchases".equals(action)){ googlePay.restorePurchases();                                                 return "";      }
    if ("googleAcknowledgePurchase".equals(action)) { googlePay.acknowledgePurchase(param);                                    return "";      }
    if ("googleQueryUnacknowledgedPurchases".equals(action)) { googlePay.queryUnacknowledgedPurchases();                       return "";      }
    if ("googleIsAvailable".equals(action))     { return googlePay.isAvailable() ? "true" : "false";                           }

    return null; // 未知 action
  }
}
