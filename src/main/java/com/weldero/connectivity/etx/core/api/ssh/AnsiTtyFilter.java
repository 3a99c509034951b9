/*
 * Strips terminal escape sequences and most control bytes from a byte stream, keeping printable
 * bytes plus CR, LF and tab in an internal in-memory buffer. An ESC byte starts collecting a
 * command, and bytes are swallowed until isFullCommand sees its end; flush hands the buffer to the
 * subclass's doFlush.
 */
package com.weldero.connectivity.etx.core.api.ssh;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

abstract class AnsiTtyFilter extends FilterOutputStream {

  private static Pattern mbCommand = Pattern.compile("\\[[0-?]*[ -/]*[@-~]");

  private boolean esc = false;
  private StringBuilder command;

  public AnsiTtyFilter() {
    super(new ByteArrayOutputStream());
  }

  @Override
  public void write(int b) throws IOException {
    if (esc) {
      command.append((char)b);
      if (isFullCommand()) {
        esc = false;
      }
    } else if (b == 0x1B) {
      command = new StringBuilder();
      esc = true;
    } else if (b > 0x1F || b == 0x0D || b == 0x0A || b == 0x09) {
      super.write(b);
    }
  }

  /**
   * A '[' command ends at a final byte, e.g. "[31m"; one byte from 0x40 to 0x5F ends at once; any
   * other command ends at its first byte from 0x30 to 0x7E, e.g. "(B".
   */
  private boolean isFullCommand() {
    if (command.charAt(0) == '[') {
      return mbCommand.matcher(command.toString()).matches();
    } else if (command.charAt(0) >= 0x40 && command.charAt(0) <= 0x5F) {
      return true;
    } else {
      char last = command.charAt(command.length() - 1);
      return last >= 0x30 && last <= 0x7E;
    }
  }

  @Override
  public void close() throws IOException {
    // Not to be closed
  }

  @Override
  public void flush() throws IOException {
    doFlush();
  }

  protected abstract void doFlush();
}
