package com.pelmemex.fieldops;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceKeyStore;
import stubs.StubServer;

/**
 * Points the app at the replacement server before the app starts, gives each test the seeded
 * state and runs WorkManager synchronously.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StubServer server;

    @BeforeClass public static void pointAppAtServer() throws Exception {
        DeviceKeyStore.install();
        System.setProperty("fieldops.origin", StubServer.shared().origin());
    }

    @Before public void resetServer() throws Exception {
        server = StubServer.shared();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }
}
