/*
 * Keeps a terminal screen of at most `lines` rows, with text wrapped at `columns`. Each write
 * bumps updateId and stamps every row it touches with it. getData returns the rows stamped after a
 * caller's last id, plus the current id, so a poller can fetch only what changed. Text is always
 * appended to the last row, and the oldest rows are dropped once the limit is passed.
 */
package com.weldero.connectivity.etx.core.api.ssh;

import com.weldero.connectivity.etx.core.model.TtyData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Tty {
  private long updateId;
  private List<InternalTtyLine> tty;

  private int columns;
  private int lines;

  private static class InternalTtyLine {
    private long updateId;
    private String line;
  }

  public Tty(int columns, int lines) {
    this.columns = columns;
    this.lines = lines;
    tty = new LinkedList<>();
    addLine("", false);
  }

  /**
   * CR is dropped and LF ends the current row; trailing text without LF stays open for the next
   * write.
   */
  public synchronized void write(String str) {
    updateId++;
    StringBuilder sb = new StringBuilder(columns);
    for (char c : str.toCharArray()) {
      if (c == 0x0D) { //pass by
        continue;
      } else if (c == 0x0A) {
        addExternalLine(sb.toString(), true);
        sb = new StringBuilder(columns);
      } else {
        sb.append(c);
      }
    }

    if (sb.length() > 0) {
      addExternalLine(sb.toString(), false);
    }
  }

  public synchronized TtyData getData(long lastUpdateId) {
    List<String> updated = new ArrayList<>();
    for (InternalTtyLine l : tty) {
      if (l.updateId > lastUpdateId) {
        updated.add(l.line);
      }
    }
    TtyData data = new TtyData();
    data.setUpdateId(updateId);
    data.setTty(updated);
    return data;
  }

  public long getUpdateId() {
    return updateId;
  }


  /**
   * Appends to the last row and wraps the overflow into new rows. With columns=5, a row "abc" plus
   * "defgh" becomes "abcde\n" followed by a new row "fgh". That new row gets "\n" only when eol is
   * set or more chunks follow. After an eol, an empty row is opened for further text.
   */
  private void addExternalLine(String line, boolean eol) {
    InternalTtyLine l = tty.get(tty.size() - 1);
    String text = l.line + line;
    if (text.length() > columns) {
      l.updateId = updateId;
      l.line = text.substring(0, columns) + "\n";
      for (int i = columns; i < text.length(); i = i + columns) {
        addLine(text.substring(i, Math.min(text.length(), i + columns)), eol || (i + columns < text.length()));
      }
    } else {
      l.updateId = updateId;
      l.line = text;
      if (eol) {
        l.line += "\n";
      }
    }
    if (eol) {
      addLine("", false);
    }
  }

  private void addLine(String line, boolean eol) {
    InternalTtyLine l = new InternalTtyLine();
    l.updateId = updateId;
    l.line = line + (eol ? "\n" : "");
    tty.add(l);
    // Only one row is added per call, so removing a single oldest row keeps the count at `lines`.
    if (tty.size() > lines) {
      tty.remove(0);
    }
  }


}
