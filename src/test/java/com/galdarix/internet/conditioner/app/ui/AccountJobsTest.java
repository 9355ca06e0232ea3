package com.galdarix.internet.conditioner.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.app.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceNet;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		AppDriver.start();
	}

	@Test
	public void loginOnServerLoadsUnitsAndOpensMainTabs() {
		AppDriver.account("alice", "secret1", DeviceNet.DEFAULT_MACS[0]);
		MainTabHostActivity main = AppDriver.login("alice", "secret1");
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		assertNotNull(main);
		assertEquals(true, app.isNetLogin);
		assertEquals(DeviceNet.DEFAULT_MACS[0], app.getCurrentDev().mac);
	}
}
