/* Stand-in for the push SDK's registration result: the token XGPushBaseReceiver's intent holds. */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private final String token;

    XGPushRegisterResult(String token) { this.token = token; }

    public String getToken() { return token; }
}
