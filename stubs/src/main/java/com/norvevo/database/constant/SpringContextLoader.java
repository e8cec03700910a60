/* Stand-in for the framework's SpringContextLoader: holds the root Spring context (ApplicationContextAware bean)
   and hands out beans by id; null for an unknown id or before Spring has started. */
package com.norvevo.database.constant;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextLoader implements ApplicationContextAware {
	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static Object getBean(String name) {
		ApplicationContext ctx = context;
		if (ctx == null || name == null || !ctx.containsBean(name)) {
			return null;
		}
		try {
			return ctx.getBean(name);
		} catch (BeansException e) {
			return null;
		}
	}
}
