/*
 * Gson adapter that turns a JSON whole number, written either as a number or as a string, into a
 * VaccineIntegerRuntime, and writes it back as a plain number.
 */
package obvetra.application.evvolin.data.vaccine;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a VaccineIntegerRuntime from a JSON number or a numeric string; an empty string is 0.
 */
public class VaccineIntegerTypeAdapter extends TypeAdapter<VaccineListItem.VaccineIntegerRuntime> {

    @Override
    public void write(JsonWriter out, VaccineListItem.VaccineIntegerRuntime value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Always writes a JSON number, so a value read from the string "3" is written back as
            // 3.
            out.value(value.value);
        }
    }

    @Override
    public VaccineListItem.VaccineIntegerRuntime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // nextString also accepts a number token and returns its text, so one path handles both
        // forms. Trimming makes a blank string such as "  " count as empty.
        String text = in.nextString().trim();
        // Parsing as double and casting accepts "2.0" or 2.5 and truncates toward zero: 2.5 gives
        // 2 and "-1.7" gives -1. Text that is not a number throws NumberFormatException.
        return new VaccineListItem.VaccineIntegerRuntime(text.isEmpty() ? 0 : (int) Double.parseDouble(text));
    }
}
