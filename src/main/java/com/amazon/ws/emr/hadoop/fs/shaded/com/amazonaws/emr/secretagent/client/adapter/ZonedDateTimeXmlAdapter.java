/*
 * Gives JAXB the same ISO-8601 string form for ZonedDateTime that the JSON adapter gives Gson,
 * parsing with ZonedDateTime.parse and formatting with ISO_ZONED_DATE_TIME.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * The XML (JAXB) counterpart of ZonedDateTimeJsonAdapter: the same ISO-8601 string.
 */
public class ZonedDateTimeXmlAdapter extends XmlAdapter<String, ZonedDateTime> {

    @Override
    public ZonedDateTime unmarshal(String value) {
        // Unlike the JSON adapter, a bad string escapes here as an unwrapped
        // DateTimeParseException.
        return ZonedDateTime.parse(value);
    }

    @Override
    public String marshal(ZonedDateTime value) {
        return DateTimeFormatter.ISO_ZONED_DATE_TIME.format(value);
    }
}
