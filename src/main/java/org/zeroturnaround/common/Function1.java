package org.zeroturnaround.common;

// Yes, another lambda alternative.
public interface Function1<A, R> {
  R apply(A input);
}
