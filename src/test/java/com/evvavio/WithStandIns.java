package com.evvavio;

import org.junit.After;
import org.junit.Before;

import stubs.StandIns;

/**
 * Base of the tests that run the app: each test starts with fresh stand-ins and app statics.
 */
public abstract class WithStandIns {
    protected StandIns standIns;

    @Before
    public void startStandIns() throws Exception {
        standIns = TestApp.fresh();
    }

    @After
    public void stopStandIns() {
        standIns.close();
    }
}
