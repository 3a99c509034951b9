/*
 * Feeds hand-built frames into TXPMDecoder on a Netty EmbeddedChannel and reads back the decoded
 * objects. frame() writes the header and payload with TXPMDataOutputStream. The tests cover an
 * event split across two writes, a reply routed through the reply factory lambda, and a report
 * reply parsed directly from its payload.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import com.weldero.connectivity.etx.libs.txpm.TXPMConstants.EventType;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMDbData;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMEvent;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReportReply;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

public class TXPMDecoderTest {

  /**
   * Compared with the decoded session id's toString(), so it must round-trip unchanged.
   */
  private static final String SESSION_ID = "1e8dc82a-596f-623c-8bc5-a00000000001";

  /** A frame as the node sends it: 'T', type, op, flag, request id, total length, payload. */
  private static byte[] frame(char type, int op, int flag, int requestId, byte[] payload) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    TXPMDataOutputStream out = new TXPMDataOutputStream(bytes);
    out.writeByte('T');
    out.writeByte(type);
    out.writeByte(op);
    out.writeByte(flag);
    out.writeInt(requestId);
    // The header is four single bytes plus two ints, 12 bytes in all; for example, a 5-byte
    // payload gives a total length of 17.
    out.writeInt(12 + payload.length);
    out.write(payload);
    return bytes.toByteArray();
  }

  @Test
  public void eventSplitAcrossReadsIsDecodedOnceWhole() throws IOException {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    TXPMDataOutputStream out = new TXPMDataOutputStream(payload);
    out.writePString(SESSION_ID);
    out.writePString("xsession");
    // The row count, written before the column header and the rows, matching the layout in
    // reportWithOneColumnKeepsItsRows.
    out.writeInt(1);
    out.writePString("XSESSION_ID,OWNER_NAME");
    // The non-ASCII character checks that the string encoding survives the round trip.
    out.writePString(SESSION_ID + ",Zoë");
    byte[] message = frame('E', 2, 2, 0, payload.toByteArray());

    // No reply factory is given; event frames are decoded without one.
    EmbeddedChannel channel = new EmbeddedChannel(new TXPMDecoder(null));
    // 20 bytes are the 12-byte header plus 8 payload bytes, too few for the length given, so
    // nothing comes out until the rest arrives.
    channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(message, 0, 20)));
    assertNull(channel.readInbound());
    channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(message, 20, message.length)));

    TXPMEvent event = channel.readInbound();
    assertEquals(EventType.Started, event.getEventType());
    assertEquals(TXPMEvent.PayloadType.DB, event.getPayloadType());
    assertEquals(SESSION_ID, event.getSessionId().toString());
    assertEquals(TXPMDbData.Table.xsession, event.getDbData().getTableType());
    assertEquals(Arrays.asList(SESSION_ID + ",Zoë"), event.getDbData().getData());
    // The split frame yields exactly one event.
    assertNull(channel.readInbound());
  }

  @Test
  public void replyGoesToTheFactoryWithItsCodeAndRequestId() throws IOException {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    new TXPMDataOutputStream(payload).writePString("token");
    // A one-element array lets the lambda record the body, since captured locals must be
    // effectively final.
    byte[][] seen = new byte[1][];
    EmbeddedChannel channel = new EmbeddedChannel(new TXPMDecoder((code, requestId, reserved, body) -> {
      seen[0] = body;
      return new TXPMReply(code, requestId, reserved, body);
    }));
    // A 'P' frame carrying request id 77; the factory receives the code, request id, reserved
    // field and the payload without its header.
    channel.writeInbound(Unpooled.wrappedBuffer(frame('P', 0, 0, 77, payload.toByteArray())));

    TXPMReply reply = channel.readInbound();
    assertEquals(77, reply.getRequestId());
    assertEquals(0, reply.getValue());
    assertArrayEquals(payload.toByteArray(), seen[0]);
  }

  @Test
  public void reportWithOneColumnKeepsItsRows() throws IOException {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    TXPMDataOutputStream out = new TXPMDataOutputStream(payload);
    // Two rows under one column named "Hostname"; each row comes back as a one-element array.
    out.writeInt(2);
    out.writePString("Hostname");
    out.writePString("node1");
    out.writePString("node2");

    // Built directly from the payload, without the decoder.
    TXPMReportReply reply = new TXPMReportReply(0, 1, 0, payload.toByteArray());
    assertArrayEquals(new String[] {"node1"}, reply.getReportData().get(0));
    assertArrayEquals(new String[] {"node2"}, reply.getReportData().get(1));
  }
}
