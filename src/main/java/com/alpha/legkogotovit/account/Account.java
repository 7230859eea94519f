/*
 * Holds an access token and a user id, written to and read back from settings under fixed keys;
 * restore passes null and 0 as the defaults.
 */
package com.alpha.legkogotovit.account;

import com.alpha.legkogotovit.core.BaseFuncExtended;

public class Account {
	public String access_token;
	public long user_id;
	private BaseFuncExtended bf;
	
	public Account(BaseFuncExtended bFunc) {
		bf = bFunc;
	}
	
	public void save() {
		bf.putToSettings("access_token", access_token);
		bf.putToSettings("user_id", user_id);
	}
	
	public void restore() {
		access_token = bf.getFromSettings("access_token", null);
		user_id = bf.getFromSettings("user_id", 0L);
		
	}
}
