/*
 * Abstract text console that reads lines and passwords, exposes a writer and a reader, and offers
 * a chainable printf; each operation can fail with ConsoleException.
 */
package com.weldero.connectivity.etx.utils;

import java.io.PrintWriter;
import java.io.Reader;
import java.util.IllegalFormatException;

public abstract class TextDevice {
  public abstract String readLine() throws ConsoleException;
  public abstract char[] readPassword(String fmt, Object ... args) throws ConsoleException, IllegalFormatException;
  public abstract char[] readPassword() throws ConsoleException;
  public abstract PrintWriter writer() throws ConsoleException;
  public abstract Reader reader() throws ConsoleException;
  public abstract TextDevice printf(String fmt, Object ... args) throws ConsoleException;
}
