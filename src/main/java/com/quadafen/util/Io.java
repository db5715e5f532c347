/*
 * Reads a whole InputStream or Reader into a String and builds InputStreams from strings.
 * drainStream decodes as UTF-8 and delegates to drainReader, which closes the reader when done;
 * I/O failures surface as IORuntimeException.
 */
package com.quadafen.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Io {
  //names 'drain' to underscore that its fully read and closed resource when result achieved
  public static String drainStream(InputStream is) {
    return drainReader(new InputStreamReader(is, StandardCharsets.UTF_8));
  }

  public static String drainReader(Reader reader) {
    BufferedReader rd = new BufferedReader(reader);
    try {
      StringBuilder sb = new StringBuilder();
      char[] buffer = new char[4096];
      // Appends chunks of up to 4096 chars until read returns -1 at end of input.
      for(int n; (n = rd.read(buffer)) != -1;) sb.append(buffer, 0, n);
      return sb.toString();
    } catch(IOException ex) {
      throw new IORuntimeException(ex);
    } finally {
      // The close runs even on failure; if it throws, its IORuntimeException replaces the read's
      // result or earlier exception.
      try { rd.close(); } catch(IOException ex) { throw new IORuntimeException(ex); }
    }
  }

  public static InputStream toInputStream(String str, Charset encoding) {
    return new ByteArrayInputStream(str.getBytes(encoding));
  }
  public static InputStream toInputStream(String str, String encodingName) {
    return toInputStream(str, Charset.forName(encodingName));
  }
  public static InputStream toInputStream(String str) {
    return toInputStream(str, "UTF-8");
  }

  public static IORuntimeException uncheckedFor(IOException ex) { return new IORuntimeException(ex); }

  private Io() {}
}
