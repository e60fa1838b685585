package org.zeroturnaround.common;

// Yes, another lambda alternative.
public interface Function0<R> {
  R apply();
}
