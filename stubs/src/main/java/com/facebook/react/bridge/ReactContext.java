// Stand-in for React Native's ReactContext and its bridge (React Native needs native libraries and
// a JavaScript engine that the JVM here cannot load). Calls into JavaScript modules go to the
// JavaScript set with setJavaScript (a run prints them, a test records them); none is set, none
// is delivered. callNativeModule is the other way: JavaScript calling a registered module's
// @ReactMethod by the module's name.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    /** Whatever plays the JavaScript side: receives each call made into a JavaScript module. */
    public interface JavaScript {
        void call(String module, String method, Object[] args);
    }

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private volatile JavaScript javaScript;
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void setJavaScript(JavaScript javaScript) {
        this.javaScript = javaScript;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
            new Class<?>[] {moduleInterface}, (proxy, method, args) -> {
                JavaScript js = javaScript;
                if (js != null) {
                    js.call(moduleInterface.getSimpleName(), method.getName(), args);
                }
                return null;
            }));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy() {
        currentActivity = null;
    }

    public void registerNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            // A later module with the same name replaces the earlier one; React Native throws
            // unless the module allows overriding.
            nativeModules.put(module.getName(), module);
        }
    }

    /** JavaScript's call of a native module method; an exception the method throws is rethrown. */
    public Object callNativeModule(String module, String method, Object... args) throws Exception {
        NativeModule nativeModule = nativeModules.get(module);
        if (nativeModule == null) {
            throw new IllegalArgumentException("No native module " + module);
        }
        for (Method m : nativeModule.getClass().getMethods()) {
            // The first match among overloads wins; React Native rejects overloaded methods.
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                try {
                    return m.invoke(nativeModule, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new IllegalArgumentException("No method " + module + "." + method);
    }
}
