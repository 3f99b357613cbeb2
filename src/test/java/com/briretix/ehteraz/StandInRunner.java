/*
 * Extends Robolectric's runner so that every test class runs against one HealthServer, started
 * lazily once per JVM. This class and the standin package are kept out of Robolectric's
 * instrumenting class loader, so every sandbox shares that server. Before each test, the sandbox's
 * own Constants gets its four URLs pointed at the server's port. This happens before the
 * Application is created.
 */
package com.briretix.ehteraz;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import standin.HealthServer;

/**
 * Runs a Robolectric test class against the server stand-in: @RunWith(StandInRunner.class).
 * One HealthServer per JVM serves stubs/server/people.txt on 127.0.0.1; server() gives it to the
 * tests (lastCode, uploads, update).
 */
public class StandInRunner extends RobolectricTestRunner {
    /**
     * These fields live only in the outer class loader, so every sandbox sees the same instance
     * and port.
     */
    private static HealthServer server;
    private static int port;

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Synchronized so that concurrent first calls start a single server; start(0) picks a free
     * port, which is kept for beforeTest.
     */
    public static synchronized HealthServer server() throws IOException {
        if (server == null) {
            server = new HealthServer(Paths.get("stubs/server/people.txt"));
            port = server.start(0);
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The sandbox takes this class and the server from the outer class loader, so both sides
        // see the one running server.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(StandInRunner.class)
                .doNotAcquirePackage("standin")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        server();
        // The app's Constants is the sandbox's own copy, and super.beforeTest creates the
        // Application (whose onCreate calls the server), so the URLs are set here, in between.
        Class<?> constants = sandbox.getRobolectricClassLoader().loadClass("com.briretix.ehteraz.Utils.Constants");
        String base = "http://127.0.0.1:" + port + "/";
        constants.getField("url").set(null, base + "BioTrace/api/BioTrace/");
        constants.getField("bypass_url").set(null, base + "BioTrace/api/BioTrace/");
        constants.getField("regUrl").set(null, base + "BiotraceRegistration/api/BioTrace/");
        constants.getField("bypass_regUrl").set(null, base + "BiotraceRegistration/api/BioTrace/");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
