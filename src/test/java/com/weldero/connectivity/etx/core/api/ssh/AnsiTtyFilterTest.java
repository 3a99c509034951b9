package com.weldero.connectivity.etx.core.api.ssh;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AnsiTtyFilterTest {

  private static class Screen extends AnsiTtyFilter {
    @Override
    protected void doFlush() {
    }

    String text() {
      return out.toString();
    }
  }

  private static String filter(String terminalOutput) throws Exception {
    Screen screen = new Screen();
    screen.write(terminalOutput.getBytes(StandardCharsets.UTF_8));
    return screen.text();
  }

  @Test
  public void dropsEscapeSequencesAndControlBytesButKeepsLineBreaks() throws Exception {
    assertEquals("user@host:~$ ls\r\nfile\tdir\n",
        filter("\u001b[01;32muser@host\u001b[00m:~$ \u0007ls\r\nfile\tdir\u001b[0K\n"));
  }

  @Test
  public void singleCharacterEscapeEndsAtOnce() throws Exception {
    assertEquals("ab", filter("a\u001bMb"));
  }

  @Test
  public void escapeStartingBelow0x40EndsAtItsFinalByte() throws Exception {
    assertEquals("abc", filter("a\u001b=b\u001b(Bc"));
  }
}
