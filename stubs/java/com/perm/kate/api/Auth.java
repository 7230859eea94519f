// Stand-in for the VK client's sign-in helper: the sign-in URL is already the redirect URL,
// carrying a local token and user id, so no VK page is loaded.
package com.perm.kate.api;

public class Auth {
    public static final String redirect_url = "about:blank";

    private Auth() {
    }

    public static String getSettings() {
        return "wall,offline";
    }

    public static String getUrl(String api_id, String settings) {
        return redirect_url + "#access_token=local-" + api_id + "&expires_in=0&user_id=1";
    }

    /** Returns {access_token, user_id} from the redirect URL's fragment or query. */
    public static String[] parseRedirectUrl(String url) throws Exception {
        String token = null;
        String userId = null;
        int start = Math.max(url.indexOf('#'), url.indexOf('?'));
        for (String pair : url.substring(start + 1).split("&")) {
            if (pair.startsWith("access_token=")) {
                token = pair.substring("access_token=".length());
            } else if (pair.startsWith("user_id=")) {
                userId = pair.substring("user_id=".length());
            }
        }
        if (start < 0 || token == null || userId == null) {
            throw new Exception("Failed to parse redirect url " + url);
        }
        return new String[] {token, userId};
    }
}
