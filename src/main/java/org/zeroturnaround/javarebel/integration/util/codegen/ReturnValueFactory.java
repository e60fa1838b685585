/*
 * Creates immutable ReturnValue outcomes of three kinds, all backed by one class holding a value,
 * a void flag and an exception.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

public class ReturnValueFactory {


  public static ReturnValue valueType(Object value) {
    return new DefaultReturnValue(value, false, null);
  }

  /**
   * isVoid records the method's return type, so a failed void method reports both isVoid and
   * isException as true.
   */
  public static ReturnValue exceptionType(Throwable exception, boolean isVoid) {
    return new DefaultReturnValue(null, isVoid, exception);
  }

  public static ReturnValue voidType() {
    return new DefaultReturnValue(null, true, null);
  }

  static class DefaultReturnValue implements ReturnValue {

    private final Object value;

    private final boolean isVoid;

    private final Throwable exception;

    public DefaultReturnValue(Object value, boolean isVoid, Throwable exception) {
      this.value = value;
      this.isVoid = isVoid;
      this.exception = exception;
    }

    public boolean isException() {
      return exception != null;
    }

    public boolean isVoid() {
      return isVoid;
    }

    /**
     * A value counts whenever the call is neither void nor thrown, so valueType(null) still has a
     * value, a null one.
     */
    public boolean hasValue() {
      return !isVoid && !isException();
    }

    public Object getValue() {
      return value;
    }

    public Throwable getException() {
      return exception;
    }

  }

}
