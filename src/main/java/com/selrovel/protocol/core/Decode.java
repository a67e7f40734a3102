/*
 * Turns a line-oriented byte stream into Request and Response messages through a small state
 * machine. StartLineDecode reads the first line, HeaderDecode reads one header line per call and
 * folds the len: and zip: control lines into its state, and LengthDecode takes the body once
 * enough bytes are buffered. Each decodeFrom returns the state to use for the next call and
 * appends finished messages to the given list, while NothingToReadException signals that input ran
 * out before the step could finish. The header list is created once per message and handed from
 * state to state, so it is the one piece of state changed in place rather than replaced.
 */
package com.selrovel.protocol.core;

import app.attributes.AttributeKeys;
import app.net.LineReader;
import app.net.Message2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class Decode
{
  /**
   * Each state carries what has been decoded of the current message so far. These fields are
   * final, so progress is made by building a new state rather than by changing this one.
   */
  public final String startLine;
  public final List<String> headerLines;
  public final int bodyLength;
  public final boolean compressed;

  // A start line beginning with "LWP " makes a Request, any other one is read as a Response status code
  public static Message2 buildMessage(String startLine, List<String> headerLines, boolean compressed, byte[] body)
  {
    // headerSize starts at the start line length and adds name length + value length + 2 for each
    // header: start line "200" with header "a:bc" gives 3 + 1 + 2 + 2 = 8.
    int headerSize = startLine.length();
    Message2 message;
    // A start line that is neither "LWP ..." nor a plain integer makes Integer.valueOf throw
    // NumberFormatException.
    if (startLine.startsWith("LWP "))
      message = new Request(startLine.substring(4));
    else
      message = new Response(Integer.valueOf(startLine));
    Map headers = message.headers;
    for (String headerLine : headerLines)
    {
      // Splitting at the first colon only keeps any later colons in the value, and nothing is
      // trimmed, so "a: b" stores " b". A line with no colon leaves parts with one element, and
      // parts[1] throws ArrayIndexOutOfBoundsException.
      String[] parts = headerLine.split(":", 2);
      // Repeated header names append to the same list, so "a:1" followed by "a:2" gives a -> [1,
      // 2].
      List values = (List)headers.get(parts[0]);
      if (values == null)
        values = new ArrayList<>();
      String name = parts[0];
      String value = parts[1];
      values.add(value);
      headers.put(name, values);
      headerSize = value.length() + name.length() + headerSize + 2;
    }
    message.slotFor(AttributeKeys.headerSize).set(headerSize);
    if ((body != null) && (body.length > 0))
    {
      // bodySize records the body length as received, before any decompression.
      message.slotFor(AttributeKeys.bodySize).set(body.length);
      if (compressed)
      {
        // The zip, x-len-before and x-len-after headers added here are exactly the ones
        // HeaderCopier later leaves out when it copies request headers into a response.
        message.setHeader("zip", "true");
        try
        {
          message.setHeader("x-len-before", String.valueOf(body.length));
          // The body is inflated in 8192-byte reads until read returns -1. A body that is not
          // valid gzip data raises an IOException, which is rethrown as RuntimeException.
          GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body));
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          try
          {
            byte[] buffer = new byte[8192];
            while (true)
            {
              int read = in.read(buffer);
              if (read == -1)
                break;
              out.write(buffer, 0, read);
            }
          }
          finally
          {
            in.close();
          }
          body = out.toByteArray();
          message.setHeader("x-len-after", String.valueOf(body.length));
        }
        catch (IOException e)
        {
          throw new RuntimeException(e);
        }
      }
      message.body = body;
    }
    else
    {
      // An absent or empty body sets bodySize to 0 and leaves message.body untouched.
      message.slotFor(AttributeKeys.bodySize).set(0);
    }
    return message;
  }

  /**
   * Default state: no start line, a fresh empty header list, no body length and no compression.
   */
  public Decode()
  {
    this(null, new ArrayList(), 0, false);
  }

  // the int argument is ignored
  public Decode(int unused)
  {
    this();
  }

  public Decode(String startLine, List<String> headerLines, int bodyLength, boolean compressed)
  {
    this.startLine = startLine;
    this.headerLines = headerLines;
    this.bodyLength = bodyLength;
    this.compressed = compressed;
  }

  // the last int argument is ignored
  public Decode(String startLine, List headerLines, int bodyLength, boolean compressed, int unused)
  {
    this(startLine, headerLines, bodyLength, compressed);
  }

  /**
   * Reads at most one line or one body from reader and returns the state the next call must use;
   * completed messages are appended to messages. Throws NothingToReadException when the reader has
   * no line or too few bytes.
   */
  public abstract Decode decodeFrom(LineReader reader, LinkedList messages)
    throws NothingToReadException;

  /**
   * Last state of a message: it waits until the whole declared body is buffered.
   */
  public static final class LengthDecode
    extends Decode
  {
    @Override
    public final Decode decodeFrom(LineReader reader, LinkedList messages)
      throws Decode.NothingToReadException
    {
      byte[] body;
      // If fewer than bodyLength bytes remain, nothing is consumed and the exception is thrown, so
      // calling this same state again after more data arrives retries the whole read. With
      // bodyLength 10 and 6 bytes buffered, the 6 bytes stay in the buffer.
      if (reader.buffer.remaining() < this.bodyLength)
      {
        body = null;
      }
      else
      {
        body = new byte[this.bodyLength];
        reader.buffer.get(body);
      }
      if (body == null)
        throw new Decode.NothingToReadException();
      // After the body, the next state is a fresh StartLineDecode, ready for the next message.
      messages.add(Decode.buildMessage(this.startLine, this.headerLines, this.compressed, body));
      return new Decode.StartLineDecode();
    }

    public LengthDecode(String startLine, List<String> headerLines, int bodyLength, boolean compressed)
    {
      super(startLine, headerLines, bodyLength, compressed, 0);
    }
  }

  public static final class HeaderDecode extends Decode
  {
    @Override
    public final Decode decodeFrom(LineReader reader, LinkedList messages)
      throws Decode.NothingToReadException
    {
      String line = reader.readLine();
      if (line == null)
        throw new Decode.NothingToReadException();
      int length = line.length();
      Boolean zipped = null;
      // An empty line ends the headers. When bodyLength is 0 (no len: line, or len:0), the message
      // is built at once with no body and with compression off, whatever zip: said.
      if (length == 0)
      {
        if (this.bodyLength == 0)
        {
          messages.add(Decode.buildMessage(this.startLine, this.headerLines, false, null));
          return new Decode.StartLineDecode();
        }
        return new Decode.LengthDecode(this.startLine, this.headerLines, this.bodyLength, this.compressed);
      }
      Integer declaredLength;
      if (line.startsWith("len:"))
      {
        // len: must be followed directly by a non-negative integer. "len:12" sets bodyLength to
        // 12, "len: 12" and "len:x" make parseInt throw NumberFormatException, and "len:-1" is
        // rejected explicitly.
        declaredLength = Integer.parseInt(line.substring(4));
        if (declaredLength.intValue() < 0)
          throw new NumberFormatException("negative length: " + line.substring(4));
      }
      else
        declaredLength = null;
      // The len: and zip: control lines change the state but are never stored in headerLines, so
      // they do not appear as message headers. A later len: line replaces an earlier one.
      if (declaredLength != null)
        return new Decode.HeaderDecode(this.startLine, this.headerLines, declaredLength.intValue(), this.compressed);
      if (line.startsWith("zip:"))
        zipped = Boolean.parseBoolean(line.substring(4));
      if (zipped != null)
        return new Decode.HeaderDecode(this.startLine, this.headerLines, this.bodyLength, zipped.booleanValue());
      // Ordinary header lines are appended to the shared list, which the new state carries on.
      this.headerLines.add(line);
      return new Decode.HeaderDecode(this.startLine, this.headerLines, this.bodyLength, this.compressed);
    }

    /**
     * Starts a message's headers with a fresh list, no body length and no compression.
     */
    public HeaderDecode(String startLine)
    {
      this(startLine, new ArrayList(), 0, false);
    }

    public HeaderDecode(String startLine, List<String> headerLines, int bodyLength, boolean compressed)
    {
      super(startLine, headerLines, bodyLength, compressed, 0);
    }
  }

  public static final class StartLineDecode extends Decode
  {
    public StartLineDecode()
    {
      super(0);
    }

    @Override
    public final Decode decodeFrom(LineReader reader, LinkedList messages)
      throws Decode.NothingToReadException
    {
      String line = reader.readLine();
      if (line == null)
        throw new Decode.NothingToReadException();
      // Blank lines between messages are skipped by returning this same state.
      if (line.length() == 0)
        return this;
      // Any non-empty line is taken as a start line and begins a new header list.
      return new Decode.HeaderDecode(line);
    }
  }

  public static class NothingToReadException extends Exception
  {
    /**
     * No stack trace is captured, so throwing this exception each time input runs short costs no
     * stack walk.
     */
    @Override
    public synchronized Throwable fillInStackTrace()
    {
      return this;
    }
  }
}
