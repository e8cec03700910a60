/*
 * Runtime-retained, inherited type annotation carrying a bean name; the shown adapters use the
 * same name that AdapterFactory registers them under.
 */
package com.norvevo.ius.common.annotion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface AnntationBean {
  String name() default "";
}
