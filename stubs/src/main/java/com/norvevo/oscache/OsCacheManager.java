/* Stand-in for the framework's local cache of signed-in users by token; entries live 300 s,
   so a sign-in change is seen again after that. */
package com.norvevo.oscache;

import com.norvevo.uct.common.LoginUser;

public class OsCacheManager {
	private static final OsCacheManager instance = new OsCacheManager();
	private final BaseOsCache users = new BaseOsCache(300);

	private OsCacheManager() {}

	public static OsCacheManager getInstance() {
		return instance;
	}

	public LoginUser getLoginUser(String tokenId) {
		return (LoginUser) users.get(tokenId);
	}

	/** Nothing is stored for a null token or user. */
	public void putLoginUser(String tokenId, LoginUser user) {
		if (tokenId != null && user != null) {
			users.put(tokenId, user);
		}
	}
}
