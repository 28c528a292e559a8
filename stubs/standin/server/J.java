/*
 * Stand-in for the app's backend, written for this project: small JSON and time helpers.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class J {
    static final Gson G = new Gson();
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter DAY_KEY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter BASIC_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX");

    private J() {
    }

    static JsonElement parse(String s) {
        return s == null || s.trim().isEmpty() ? null : JsonParser.parseString(s);
    }

    static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonObject o, String k, String def) {
        String v = str(o, k);
        return v != null ? v : def;
    }

    static double num(JsonObject o, String k, double def) {
        try {
            String v = str(o, k);
            return v == null ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String k) {
        return "true".equals(str(o, k));
    }

    static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    /** The strings of an array field; empty when the field is missing. */
    static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o != null && o.has(k) && o.get(k).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(k)) {
                if (e.isJsonPrimitive()) out.add(e.getAsString());
            }
        }
        return out;
    }

    static JsonObject of(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.add((String) kv[i], new JsonPrimitive((Number) v));
            else if (v instanceof Boolean) o.add((String) kv[i], new JsonPrimitive((Boolean) v));
            else o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static ZoneId zone(String tz) {
        try {
            return tz == null || tz.isEmpty() ? ZoneOffset.UTC : ZoneId.of(tz);
        } catch (Exception e) {
            return ZoneOffset.UTC;
        }
    }

    /** The local date of epoch seconds in a time zone. */
    static LocalDate date(double seconds, ZoneId zone) {
        return Instant.ofEpochMilli((long) (seconds * 1000)).atZone(zone).toLocalDate();
    }

    static double startOfDay(LocalDate d, ZoneId zone) {
        return d.atStartOfDay(zone).toEpochSecond();
    }

    /** An ISO-8601 date with offset (the app's diary and growth dates) as epoch seconds; 0 if unreadable. */
    static double isoSeconds(String iso) {
        OffsetDateTime t = iso(iso);
        return t == null ? 0 : t.toEpochSecond();
    }

    static OffsetDateTime iso(String iso) {
        try {
            return iso == null ? null : OffsetDateTime.parse(iso);
        } catch (Exception e) {
            // The app writes its dates with SimpleDateFormat "ZZZZZ", which gives "+00:00" on
            // Android but "+0000" on a plain JVM.
            try {
                return OffsetDateTime.parse(iso, BASIC_OFFSET);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /** A yyyyMMdd date, or null. */
    static LocalDate ymd(String s) {
        try {
            return s == null || s.isEmpty() ? null : LocalDate.parse(s.replaceAll("[^0-9]", ""), YMD);
        } catch (Exception e) {
            return null;
        }
    }

    /** A measurement {value, unit} converted to kg or cm; 0 when missing. */
    static double metric(JsonObject growth, String field) {
        JsonObject v = obj(growth, field);
        if (v == null) return 0;
        double value = num(v, "value", 0);
        String unit = str(v, "unit", "");
        switch (unit) {
            case "lb": return value * 0.45359237;
            case "oz": return value * 0.028349523;
            case "g": return value / 1000.0;
            case "inch":
            case "in": return value * 2.54;
            default: return value;
        }
    }
}
