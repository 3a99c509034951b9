/*
 * Unchecked exception that only wraps another throwable as its cause.
 */
package com.weldero.connectivity.etx.utils;

public class ConsoleException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ConsoleException(Throwable t) {
    super(t);
  }
}
