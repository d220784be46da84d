package com.ixvirio.hotspot.service;

/**
 * Reflection wrapper around android.os.StrictMode, used to set a thread policy
 * built with permitAll() on systems where StrictMode exists.
 */
public class StrictMode {
    private Class<?> threadPolicy = null;
    private Class<?> threadPolicyBuilder = null;
    private Object strictModePolicyBuilder = null;
    private Class<?> strictMode = null;

    /**
     * Sets up for setting strict mode with builder.permitAll().
     *
     * @throws ClassNotFoundException if android.os.StrictMode is not available
     */
    public StrictMode() throws ClassNotFoundException {

        // Not all systems implement strict mode so we have to get classes
        // with base names and use reflection.
        try {
            strictMode = Class.forName("android.os.StrictMode");
            Class<?>[] classes = strictMode.getClasses();
            for (int i = 0; i < classes.length; ++i) {
                // Nested classes are matched by binary name, with $ between the outer and inner
                // class.
                if (classes[i].getName().equals("android.os.StrictMode$ThreadPolicy")) {
                    threadPolicy = classes[i];
                    break;
                }
            }

            classes = threadPolicy.getClasses();
            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().equals("android.os.StrictMode$ThreadPolicy$Builder")) {
                    threadPolicyBuilder = classes[i];
                    break;
                }
            }

            // If ThreadPolicy or its Builder is not found, a field stays null and the
            // NullPointerException lands in the generic catch. Only ClassNotFoundException reaches
            // the caller; any other failure leaves the builder null, so permitAll() does nothing.
            strictModePolicyBuilder = threadPolicyBuilder.getConstructor().newInstance();

        } catch (ClassNotFoundException cnf1) {
            throw cnf1;
        } catch(Exception ex) {
            // nothing to do, object will be null and permitAll will do nothing.
        }
    }

    /**
     * Sets the strict mode to builder.permitAll().
     */
    public void permitAll() {
        if (strictModePolicyBuilder != null) {
            try {
                java.lang.reflect.Method builderMethod = null;
                java.lang.reflect.Method setThreadPolicy = null;
                // lets set the strict mode
                builderMethod = threadPolicyBuilder.getMethod("permitAll", (Class[]) null );

                Object obj = builderMethod.invoke(strictModePolicyBuilder, (Object[])null);
                // permitAll returns the builder, and it is kept so that build runs on it.
                strictModePolicyBuilder = obj;

                builderMethod = threadPolicyBuilder.getMethod("build", (Class[])null );
                obj = builderMethod.invoke(strictModePolicyBuilder, (Object[])null);

                // setThreadPolicy is static, hence the null receiver. It changes the policy of the
                // calling thread only.
                setThreadPolicy = strictMode.getMethod("setThreadPolicy", threadPolicy );
                obj = setThreadPolicy.invoke(null, new Object[]{obj});
            } catch (Exception ex) {
                // nothing to do
            }
        }
    }
}
