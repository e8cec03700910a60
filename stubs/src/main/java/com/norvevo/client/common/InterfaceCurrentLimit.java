/* Stand-in for the framework's marker annotation on rate-limited API methods; readCache: the reply may come from cache. */
package com.norvevo.client.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InterfaceCurrentLimit {
	boolean readCache() default false;
}
