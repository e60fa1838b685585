/*
 * Generates stack frame proxies that carry their own copy of the wrapper's instance field named
 * "id". processProxyClass adds a public field with the same name and type when the wrapper
 * declares a non-static id. newInstance then copies the wrapper's current id value into the new
 * proxy. If either class has no such field, both steps skip it without error.
 */
package com.talnolio.jdi.proxy;

import com.talnolio.jrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

class StackFrameProxyFactory extends DefaultFactory {
  StackFrameProxyFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
    super(underlyingClass, wrapperClass);
  }

  @Override
  public Object newInstance(Object wrapper, Object underlying) {
    Object proxyObject = super.newInstance(wrapper, underlying);
    synchronizeIdFields(wrapper, proxyObject);
    return proxyObject;
  }

  @Override
  protected void processProxyClass(ClassWriter cv, String proxyClassName) {
    super.processProxyClass(cv, proxyClassName);
    try {
      Field id = getIdField(wrapperClass);
      if (!Modifier.isStatic(id.getModifiers())) {
        // Declared public so that synchronizeIdFields can write it without depending on how the
        // wrapper declares its own field.
        cv.visitField(Opcodes.ACC_PUBLIC, id.getName(), Type.getDescriptor(id.getType()), null, null).visitEnd();
      }
    } catch (NoSuchFieldException ignored) {
    }
  }

  private void synchronizeIdFields(Object wrapper, Object proxy) {
    try {
      getIdField(proxyClass).set(proxy, getIdField(wrapperClass).get(wrapper));
    } catch (NoSuchFieldException ignored) {
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private Field getIdField(Class<?> clazz) throws NoSuchFieldException {
    try {
      Field idField = clazz.getDeclaredField("id");
      // Needed so a private id on the wrapper can be read and written.
      idField.setAccessible(true);
      return idField;
    } catch (NoSuchFieldException e) {
      // Rethrown as is so callers can tell a missing field apart from other reflection failures,
      // which get wrapped below.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
