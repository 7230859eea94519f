// Stand-in for the VK client API: wall posts succeed locally with a new post id.
package com.perm.kate.api;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public class Api {
    private static final AtomicLong nextPostId = new AtomicLong(1);

    private String accessToken;

    public Api(String access_token, String api_id) {
        accessToken = access_token;
    }

    public void setAccessToken(String access_token) {
        accessToken = access_token;
    }

    public long createWallPost(long owner_id, String text, Collection<String> attachments, String export,
            boolean only_friends, boolean from_group, boolean signed, String lat, String lon,
            Long publish_date, Long post_id, String captcha_key, String captcha_sid) throws IOException {
        // Only the token's presence is checked and nothing is sent; the library posts to VK and
        // returns the id VK assigns.
        if (accessToken == null) {
            throw new IOException("No access token");
        }
        return nextPostId.getAndIncrement();
    }
}
