package com.server.auditor.ssh.client;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for the tests that reach AWS through aws-java-sdk (S3 and EC2): its Apache HttpClient needs the
 * org.apache.http classes of the class path, not the 15 older ones of android-all that the sandbox would prefer.
 */
public class AwsSdkTestRunner extends RobolectricTestRunner {

    public AwsSdkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaves the org.apache.http classes to the parent class loader, so they come from the
        // class path; the trailing dot limits the match to that package and the packages below it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
