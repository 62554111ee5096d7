// Stand-in for android.test.InstrumentationTestCase (the platform's legacy android.test.base
// library; on a JVM the served android-test jar only throws): a JUnit 3 TestCase whose
// instrumentation is the one the process runs under. Its subclasses run under Robolectric
// through the inherited @RunWith, with the JUnit 3 rules: each public test* method on a new
// instance, between setUp() and tearDown().
package android.test;

import android.app.ActivityThread;
import android.app.Instrumentation;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import junit.framework.TestCase;

import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(InstrumentationTestCase.Runner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class InstrumentationTestCase extends TestCase {

    public Instrumentation getInstrumentation() {
        return ActivityThread.currentActivityThread().getInstrumentation();
    }

    /**
     * Runs a JUnit 3 test class under Robolectric. The device folder the language tests work in
     * (/data/overlay) is made for the class when missing, and removed again afterwards.
     */
    public static class Runner extends RobolectricTestRunner {

        private static final File OVERLAY_DIR = new File("/data/overlay");

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            return junit3TestMethods(getTestClass().getJavaClass());
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void validateInstanceMethods(List<Throwable> errors) {
            // JUnit 3 tests carry no @Test; a class without test* methods runs nothing
        }

        @Override
        public void run(RunNotifier notifier) {
            boolean made = !OVERLAY_DIR.exists() && OVERLAY_DIR.mkdirs();
            try {
                super.run(notifier);
            } finally {
                if (made) {
                    ServerStandIns.deleteRecursively(OVERLAY_DIR);
                }
            }
        }

        @Override
        protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass)
                throws InitializationError {
            return new HelperTestRunner(bootstrappedTestClass) {
                @Override
                protected List<FrameworkMethod> computeTestMethods() {
                    return junit3TestMethods(getTestClass().getJavaClass());
                }

                @Override
                @SuppressWarnings("deprecation")
                protected void validateInstanceMethods(List<Throwable> errors) {
                }

                @Override
                protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
                    return new Statement() {
                        @Override
                        public void evaluate() throws Throwable {
                            // the sandbox has its own copy of junit.framework.TestCase
                            test.getClass().getMethod("setName", String.class).invoke(test, method.getName());
                            try {
                                test.getClass().getMethod("runBare").invoke(test);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    };
                }
            };
        }

        private static List<FrameworkMethod> junit3TestMethods(Class<?> testClass) {
            List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
            for (Method method : testClass.getMethods()) {
                if (method.getName().startsWith("test") && method.getParameterTypes().length == 0
                        && method.getReturnType() == void.class && !Modifier.isStatic(method.getModifiers())) {
                    methods.add(new FrameworkMethod(method));
                }
            }
            return methods;
        }
    }
}
