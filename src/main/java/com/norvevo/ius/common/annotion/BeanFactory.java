/*
 * Process-wide singleton registry: named objects, plugins and key strings live in three maps, and
 * login users are resolved by token through a cache with a single-sign-on fallback. AdapterFactory
 * fills the object map when it is built and later reads adapters back from it by name.
 */
package com.norvevo.ius.common.annotion;

import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.oscache.OsCacheManager;
import com.norvevo.passport.common.PassportHelper;
import com.norvevo.uct.common.LoginUser;
import com.norvevo.uct.common.PBOSSOTools;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BeanFactory {

 private static BeanFactory instance = new BeanFactory();

 /**
  * Named objects; setBeans keeps the first value stored for a key, so a later call with the same
  * key is ignored.
  */
 private Map<String,Object> beans = new HashMap<String, Object>();
 
 public static final String RETURN_MSG_KEY = "resultMsg";
 public static final String NOT_LOGIN ="notLogin";

 
 /**
  * Plugins by key; a second put replaces the old value.
  */
 private Map<String, CustomMethodPlugin> pluginBeans = new HashMap<String, CustomMethodPlugin>();
 
 /**
  * Plain string lookup by key; unlike beans, a second put replaces the old value.
  */
 private Map<String,String> publinKeys = new HashMap<String,String>();
 
 private BeanFactory(){
	 
 }
 
 public static BeanFactory getInstance(){
	 return instance;
 }
 
 public CustomMethodPlugin getPluginBeans(String key) {
 	return pluginBeans.get(key);
 }

 
 public void setPluginBeans(String key, CustomMethodPlugin value) {
 	pluginBeans.put(key, value);
 }
 
 
 public Object getBeans(String key) {
     return beans.get(key);
 }


 public void setBeans(String key, Object value) {
 	if(!beans.containsKey(key))
     beans.put(key, value);
 }

public String getPublinKeys(String key) {
	return publinKeys.get(key);
}

public void setPublinKeys(String key, String value){
	publinKeys.put(key, value);
}
 
 public void checkSysFlag(){
 }
 
 /**
  * The empty token makes the overload below read the token from the request.
  */
 public LoginUser getLoginUser(HttpServletRequest request)
 {
   return getLoginUser(request, "", "");
 }
 
 /**
  * Takes the token from the argument or, when that is null or empty, from the request via
  * PassportHelper. The cache is tried first; on a miss the user is fetched from the user-center
  * SSO and stored under the same token for later calls.
  */
 public LoginUser getLoginUser(HttpServletRequest request, String tokenId, String userAgent)
 {
   LoginUser loginUser = null;
   String tokenCookie = null == tokenId || tokenId.isEmpty() ? PassportHelper.getInstance().getTokenId(request) : tokenId;

   loginUser = OsCacheManager.getInstance().getLoginUser(
     tokenCookie);
   if (null == loginUser)
   {
     loginUser = PBOSSOTools.getLoginUserFromUserCenterSso(tokenCookie);
     OsCacheManager.getInstance().putLoginUser(
       tokenCookie, loginUser);
   }
   return loginUser;
 }

}
