/*
 * Carries the error code of a failed authorization plus any membership and offer objects the
 * server sent, which WebTask copies into the page's reply.
 */
package app.webview;

import org.json.JSONObject;

// 授权请求的错误码，附带服务端返回的会员信息
public final class AuthException extends Exception {
    public final JSONObject membership, membershipOffer;
    public final String code;

    public AuthException(String code, JSONObject membership, JSONObject membershipOffer) {
        super(code);
        this.code = code;
        this.membership = membership;
        this.membershipOffer = membershipOffer;
    }
}
