package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * WARNING!
 * 
 * This adapter accepts dates as epoch milliseconds or as strings in one of two patterns, one of them Gson's
 * default date pattern. If you make changes here, make sure to match what Gson does.
 */
public class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {
  
  @Override
  public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
    
    if (!jsonElement.isJsonPrimitive()) {
      throw new JsonParseException("Date must be a primitive!");
    }
    
    JsonPrimitive primitive = jsonElement.getAsJsonPrimitive();
    
    // Numbers are epoch milliseconds, the same form serialize writes.
    if (primitive.isNumber()) {
      return new Date(jsonElement.getAsLong());
    }
    
    if (primitive.isString()) {
      String inputString = primitive.getAsString();
      try {
        // Checked first because charAt(0) would throw on an empty string.
        if (inputString.isEmpty()) {
          throw new JsonParseException("Date must not be empty string");
        }
        
        // A leading digit picks the ISO-8601 pattern and a leading letter the month-name pattern.
        // A new SimpleDateFormat is made per call because instances are not thread-safe.
        if (Character.isDigit(inputString.charAt(0))) {
          SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
          // The 'Z' is quoted, so it is matched literally and not read as a zone; UTC has to be
          // set explicitly.
          iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
          return iso8601.parse(inputString);
        } else {
          // Gson's default date form, e.g. "Nov 14, 2023, 10:13:20 PM": the US date-time format
          // that Gson writes with on this JVM.
          DateFormat gsonDefault = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
          gsonDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
          return gsonDefault.parse(inputString);
        }
      } catch (ParseException e) {
        // Wrapped so Gson callers only ever see JsonParseException.
        throw new JsonParseException(e);
      }
    }
    // Booleans end up here.
    throw new JsonParseException("Date must be a number or string");
  }
  
  @Override
  public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
    // Always written as epoch milliseconds, so the value comes back through the numeric branch.
    return new JsonPrimitive(date.getTime());
  }
}
