/*
 * Part of the JS runtime stand-in (see JsRuntime.kt): the JS side of the bridge's calls into a
 * native module, made as React Native's C++ bridge makes them, through the module's
 * JavaModuleWrapper (package-private, hence this package).
 */
package com.facebook.react.bridge;

import java.lang.reflect.Method;
import java.util.List;

public final class JsBridge {
  private final JavaModuleWrapper wrapper;

  public JsBridge(CatalystInstance instance, String module) {
    wrapper = new JavaModuleWrapper((JSInstance) instance, new ModuleHolder(instance.getNativeModule(module)));
  }

  public int methodId(String method) {
    List<JavaModuleWrapper.MethodDescriptor> methods = wrapper.getMethodDescriptors();
    for (int id = 0; id < methods.size(); id++) {
      if (methods.get(id).name.equals(method)) return id;
    }
    throw new IllegalArgumentException("no @ReactMethod " + method);
  }

  public Class<?>[] parameterTypes(String method) {
    for (Method candidate : wrapper.getModule().getClass().getMethods()) {
      if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)) {
        return candidate.getParameterTypes();
      }
    }
    throw new IllegalArgumentException("no @ReactMethod " + method);
  }

  public void invoke(int methodId, ReadableNativeArray arguments) {
    wrapper.invoke(methodId, arguments);
  }

  public NativeMap getConstants() {
    return wrapper.getConstants();
  }
}
