/* Stand-in for the framework's @DataSource switch: an AOP advisor for methods annotated @DataSource
   (checked on the target class's method) that sets DynamicDataSourceHolder's key around the call. */
package com.norvevo.database.datasource;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.core.annotation.AnnotationUtils;

public class DataSourceAdvisor extends DefaultPointcutAdvisor {

	public DataSourceAdvisor() {
		super(AnnotationMatchingPointcut.forMethodAnnotation(DataSource.class), new Switch());
	}

	private static class Switch implements MethodInterceptor {
		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			Method method = invocation.getMethod();
			if (invocation.getThis() != null) {
				method = AopUtils.getMostSpecificMethod(method, AopUtils.getTargetClass(invocation.getThis()));
			}
			DataSource ds = AnnotationUtils.findAnnotation(method, DataSource.class);
			if (ds == null) {
				return invocation.proceed();
			}
			String previous = DynamicDataSourceHolder.getDataSource();
			DynamicDataSourceHolder.putDataSource(ds.value());
			try {
				return invocation.proceed();
			} finally {
				if (previous == null) {
					DynamicDataSourceHolder.clearDataSource();
				} else {
					DynamicDataSourceHolder.putDataSource(previous);
				}
			}
		}
	}
}
