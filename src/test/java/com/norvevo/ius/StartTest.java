package com.norvevo.ius;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends IusTestSupport {

	@Test
	public void serviceStarts() {
		assertNotNull(wac.getParent().getBean("iusService"));
	}
}
