package br.gov.pe.tce.applet.util;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Writes and reads LocalDateTime as ISO-8601 text, such as "2026-12-16T10:15:30". Null is left to
 * nullSafe(), which every caller applies.
 */
public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

	@Override
	public void write(JsonWriter out, LocalDateTime value) throws IOException {
		out.value(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value));
	}

	@Override
	public LocalDateTime read(JsonReader in) throws IOException {
		return LocalDateTime.parse(in.nextString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}
}
