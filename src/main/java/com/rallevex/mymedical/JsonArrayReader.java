package com.rallevex.mymedical;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * utility for reading an array
 */
public final class JsonArrayReader {

  private InputStream stream;

  /**
   * @param willStream where to read the data from
   */
  public JsonArrayReader (final InputStream willStream) {
    stream = willStream;
    }

  /**
   * @return the contents of the stream, or null if it cannot be read
   */
  private String readStream () {

    // a missing stream throws instead of yielding null
    if (stream == null) {
      throw new NullPointerException();
    }
    
    try {
      Writer writer = new StringWriter();
      char[] buffer = new char[1024];
      // the stream is decoded as UTF-8 and read in 1024-character chunks
      Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
      int n;
      while ((n = reader.read(buffer)) != -1) {
          writer.write(buffer, 0, n);
      }
      return writer.toString();
  } catch (UnsupportedEncodingException e) {
      // fall through and return null
  } catch (IOException e) {
  }

    // any read failure yields null
    return null;
    
  }

  /**
   * @return the array, represented as a JSON array
   */
  public JSONArray parseArray () {

    Object value = new JSONTokener(readStream());
    JSONArray array;
    try {
      // only a JSONException is caught and yields null; a top-level value that is not an array
      // throws ClassCastException
      array = (JSONArray)((JSONTokener)value).nextValue();
    } catch (JSONException e) {
      array = null;
    }
    
    return array;
    
  }

}
