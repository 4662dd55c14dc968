package com.brimevan.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.ApiServer;

/**
 * Starts the backend stand-in once, before any application is created, and shares that one
 * server (outside the sandbox) with every test.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        try {
            ApiServer.start(ApiServer.PORT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server")
                .build();
    }
}
