/*
 * Stand-in for the app's backend, written for this project: image uploads and downloads, legacy
 * database uploads, vaccination status, quick notes, data export, feedback, receipt validation
 * and the notification file, as ImageApi, BackendApi, Vaccine, QuickNote, Export, Feedback,
 * InAppBilling and Notice call them.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;

class ServiceRoutes implements StandInServer.Routes {
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy-MM");

    private final Store mStore;

    ServiceRoutes(Store store) {
        mStore = store;
    }

    @Override
    public boolean route(Call c) throws IOException {
        if (c.is("POST", "/upload/*") && Arrays.asList("baby", "diary", "activity", "thread").contains(c.seg(1))) {
            c.user();
            byte[] data = multipartPart(c, "data");
            if (data == null) throw new ApiError("INVALID_PARAMETER", "No \"data\" part");
            String id = mStore.newId();
            mStore.images.put(id, data);
            c.ok(J.of("_id", id));
        } else if (c.is("GET", "/v1/image/*/*")) {
            byte[] image = mStore.images.get(c.seg(2));
            if (image == null) c.status(404).fail("INVALID_PARAMETER", "No image " + c.seg(2));
            else c.bytes("image/jpeg", image);
        } else if (c.is("POST", "/upload/client/db/*")) {
            c.user();
            byte[] db = multipartPart(c, "db");
            if (db == null) throw new ApiError("INVALID_PARAMETER", "No \"db\" part");
            mStore.legacyDbs.add(db);
            c.json(J.of("result", "true", "timestamp", Store.now()));
        } else if (c.is("GET", "/v1/vaccine/status")) {
            Store.Baby b = mStore.baby(c.user(), c.query.get("baby_oid"));
            String listId = c.query.get("vaccine_list_id");
            JsonArray out = new JsonArray();
            for (JsonObject v : mStore.vaccines.values()) {
                if (b._id.equals(J.str(v, "baby_oid")) && String.valueOf(listId).equals(J.str(v, "vaccine_list_id"))) out.add(v);
            }
            c.ok(out);
        } else if (c.is("PUT", "/v1/vaccine/status")) {
            Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
            JsonObject v = c.body().deepCopy();
            v.addProperty("updated_at", Store.now());
            mStore.vaccines.put(b._id + "/" + J.str(v, "vaccine_list_id") + "/" + J.str(v, "vaccine_id") + "/"
                    + (int) J.num(v, "vaccine_index", 0), v);
            c.ok(v);
        } else if (c.is("GET", "/v1/quick_note")) {
            c.ok(J.array(notes(c).values()));
        } else if (c.is("POST", "/v1/quick_note")) {
            JsonObject n = J.of("_id", mStore.newId(), "content", J.str(c.body(), "content", ""));
            notes(c).put(J.str(n, "_id"), n);
            c.ok(n);
        } else if (c.is("PUT", "/v1/quick_note")) {
            JsonObject n = note(c, J.str(c.body(), "_id"));
            n.addProperty("content", J.str(c.body(), "content", ""));
            c.ok(n);
        } else if (c.is("DELETE", "/v1/quick_note/*")) {
            notes(c).remove(J.str(note(c, c.seg(2)), "_id"));
            c.ok(null);
        } else if (c.is("POST", "/v1/export/count_list")) {
            exportCounts(c);
        } else if (c.is("POST", "/export/*")) {
            export(c);
        } else if (c.is("POST", "/v1/feedback")) {
            JsonObject f = c.body().deepCopy();
            f.addProperty("user_oid", c.user()._id);
            f.addProperty("created_at", Store.now());
            mStore.feedback.add(f);
            c.ok(null);
        } else if (c.is("POST", "/v1/billing/receipt")) {
            c.user();
            // The stand-in cannot ask the store whether a receipt is real, so it accepts none.
            throw new ApiError("NOT_PERMITTED", "The receipt cannot be verified with the store");
        } else if (c.is("GET", "/evvolin-notification/evvolin_notification.json")) {
            c.json(J.of("notices", mStore.notices));
        } else {
            return false;
        }
        return true;
    }

    /** The bytes of the multipart/form-data part with this field name, or null. */
    static byte[] multipartPart(Call c, String field) {
        String type = c.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = c.raw;
        int pos = indexOf(b, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(b, delimiter, start);
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) return null;
            String headers = new String(b, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + field + "\"")) return Arrays.copyOfRange(b, headerEnd + 4, next - 2);
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] b, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= b.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (b[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Map<String, JsonObject> notes(Call c) {
        return mStore.quickNotes.computeIfAbsent(c.user()._id, k -> new LinkedHashMap<>());
    }

    private JsonObject note(Call c, String id) {
        JsonObject n = id == null ? null : notes(c).get(id);
        if (n == null) throw new ApiError("INVALID_PARAMETER", "No quick note " + id);
        return n;
    }

    /** The baby's activity records (ACTIVITY, STAT) or diary entries (DIARY) with their times. */
    private List<JsonObject> exportItems(Store.Baby b, String type) {
        List<JsonObject> out = new ArrayList<>();
        boolean diary = "diary".equalsIgnoreCase(type);
        for (JsonObject r : (diary ? mStore.diaries : mStore.activities).values()) {
            if (b._id.equals(J.str(r, "baby_oid"))) out.add(r);
        }
        return out;
    }

    private static double time(JsonObject item) {
        return item.has("started_at") ? J.num(item, "started_at", 0) : J.isoSeconds(J.str(item, "date"));
    }

    /** [{month: "yyyy-MM", count}] of the months with data, in the time zone tz. */
    private void exportCounts(Call c) {
        Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
        ZoneId zone = J.zone(J.str(c.body(), "tz"));
        Map<String, Integer> counts = new TreeMap<>();
        for (JsonObject item : exportItems(b, J.str(c.body(), "type", "ACTIVITY"))) {
            counts.merge(J.date(time(item), zone).format(MONTH), 1, Integer::sum);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) out.add(J.of("month", e.getKey(), "count", e.getValue()));
        c.ok(out);
    }

    /** A zip holding one CSV of the month; on failure a non-200 status with the Error-Code header. */
    private void export(Call c) throws IOException {
        String type = c.seg(1);
        JsonObject q = c.body();
        if (!Arrays.asList("activity", "stat", "diary").contains(type)) {
            exportError(c, 400, "INVALID_PARAMETER");
            return;
        }
        Store.Baby b;
        try {
            b = mStore.baby(c.user(), J.str(q, "baby_oid"));
        } catch (ApiError e) {
            exportError(c, 403, e.code);
            return;
        }
        ZoneId zone = J.zone(J.str(q, "timezone"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : exportItems(b, type)) {
            double t = time(item);
            boolean inRange;
            if ("diary".equals(type)) {
                LocalDate birth = J.ymd(J.str(b.profile, "birthday"));
                LocalDate d = J.date(t, zone);
                // The app counts the birth day as day 1 (EvvoLinUtils.daysBetween).
                long days = birth == null ? -1 : java.time.temporal.ChronoUnit.DAYS.between(birth, d) + 1;
                inRange = days >= J.num(q, "start_days", 0) && days <= J.num(q, "end_days", -1);
            } else {
                inRange = t >= J.num(q, "start_ts", 0) && t <= J.num(q, "end_ts", -1);
            }
            if (inRange) items.add(item);
        }
        if (items.isEmpty()) {
            exportError(c, 404, "NO_DATA");
            return;
        }
        items.sort((x, y) -> Double.compare(time(x), time(y)));
        StringBuilder csv = new StringBuilder();
        if ("activity".equals(type)) {
            csv.append("started_at,ended_at,type,desc,option\n");
            for (JsonObject r : items) {
                csv.append(local(J.num(r, "started_at", 0), zone)).append(',').append(local(J.num(r, "ended_at", 0), zone))
                        .append(',').append(cell(J.str(r, "type"))).append(',').append(cell(J.str(r, "desc")))
                        .append(',').append(cell(J.str(r, "option"))).append('\n');
            }
        } else if ("stat".equals(type)) {
            csv.append("date,type,count,duration_sec,amount_ml\n");
            Map<String, double[]> rows = new TreeMap<>();
            for (JsonObject r : items) {
                double[] row = rows.computeIfAbsent(J.date(time(r), zone) + "," + cell(J.str(r, "type")), k -> new double[3]);
                row[0]++;
                row[1] += ActivityRoutes.duration(r);
                row[2] += ActivityRoutes.amount(r);
            }
            for (Map.Entry<String, double[]> e : rows.entrySet()) {
                double[] row = e.getValue();
                csv.append(e.getKey()).append(',').append((long) row[0]).append(',').append((long) row[1]).append(',')
                        .append(row[2]).append('\n');
            }
        } else {
            csv.append("date,shared_scope,desc,growth\n");
            for (JsonObject d : items) {
                csv.append(cell(J.str(d, "date"))).append(',').append(cell(J.str(d, "shared_scope"))).append(',')
                        .append(cell(J.str(d, "desc"))).append(',').append(cell(J.str(d, "growth"))).append('\n');
            }
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            String name = Character.toUpperCase(type.charAt(0)) + type.substring(1) + "_" + J.str(q, "ym", "") + ".csv";
            out.putNextEntry(new ZipEntry(name));
            out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        c.bytes("application/zip", zip.toByteArray());
    }

    private static void exportError(Call c, int status, String code) {
        c.replyHeaders.put("Error-Code", code);
        c.status(status).bytes("text/plain", code.getBytes(StandardCharsets.UTF_8));
    }

    private static String local(double seconds, ZoneId zone) {
        return seconds <= 0 ? "" : Instant.ofEpochMilli((long) (seconds * 1000)).atZone(zone).toLocalDateTime().toString();
    }

    private static String cell(String s) {
        return s == null ? "" : "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
