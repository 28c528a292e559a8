/*
 * Stand-in for the app's backend, written for this project: activity records (single and bulk
 * writes, the list, simple, daily, search and recent reads, the change status, the count) and the
 * daily statistics computed from them, as Activity, ActivityRecordSyncManager and Statistic call
 * them.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;

class ActivityRoutes implements StandInServer.Routes {
    static final List<String> FEEDING = Arrays.asList("breast_feeding", "pumped_milk", "dried_milk", "milk", "weaning");
    /** Newest first, then by id. */
    static final Comparator<JsonObject> NEWEST_FIRST = Comparator
            .comparingDouble((JsonObject r) -> -J.num(r, "started_at", 0))
            .thenComparing(r -> J.str(r, "_id"), Comparator.reverseOrder());

    private final Store mStore;

    ActivityRoutes(Store store) {
        mStore = store;
    }

    @Override
    public boolean route(Call c) {
        if (c.is("POST", "/v1/activity")) {
            Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
            JsonObject r = insert(b, c.body());
            b.activityTs = Store.bump(b.activityTs);
            c.ok(r, b.activityTs);
        } else if (c.is("PUT", "/v1/activity")) {
            Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
            JsonObject r = update(b, c.body());
            if (r == null) throw new ApiError("INVALID_PARAMETER", "No newer record to replace");
            b.activityTs = Store.bump(b.activityTs);
            c.ok(r, b.activityTs);
        } else if (c.is("DELETE", "/v1/activity")) {
            Store.Baby b = mStore.baby(c.user(), c.query.get("baby_oid"));
            String updatedAt = c.query.get("updated_at");
            if (!delete(b, c.query.get("_id"), updatedAt == null ? Double.MAX_VALUE : Double.parseDouble(updatedAt))) {
                throw new ApiError("INVALID_PARAMETER", "No such record, or a newer one is stored");
            }
            b.activityTs = Store.bump(b.activityTs);
            c.ok(null, b.activityTs);
        } else if (c.is("POST", "/v1/activity/bulk")) {
            bulk(c);
        } else if (c.is("POST", "/v1/activity/list") || c.is("POST", "/v1/activity/search")) {
            list(c);
        } else if (c.is("POST", "/v1/activity/simple_list")) {
            Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
            double start = J.num(c.body(), "start_dts", 0);
            double end = J.num(c.body(), "end_dts", Double.MAX_VALUE);
            boolean edge = J.bool(c.body(), "include_edge");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject r : records(b)) {
                double s = J.num(r, "started_at", 0);
                double e = Math.max(s, J.num(r, "ended_at", s));
                if (s <= end && (edge ? e >= start : s >= start)) out.add(r);
            }
            c.ok(J.of("activities", J.array(out)), b.activityTs);
        } else if (c.is("POST", "/v1/activity/list/daily")) {
            daily(c);
        } else if (c.is("POST", "/v1/activity/recent")) {
            Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
            JsonObject latest = new JsonObject();
            for (String category : J.strings(c.body(), "filters")) {
                for (JsonObject r : records(b)) {
                    if (inCategory(r, category)) {
                        latest.add(category, r);
                        break;
                    }
                }
            }
            boolean changed = b.activityTs > J.num(c.body(), "timestamp", 0);
            c.ok(J.of("activities", latest, "status", changed ? "CHANGED" : "NOT_CHANGED"), b.activityTs);
        } else if (c.is("POST", "/v1/activity/recent_status")) {
            Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
            boolean changed = b.activityTs > J.num(c.body(), "timestamp", 0);
            c.ok(J.of("status", changed ? "CHANGED" : "NOT_CHANGED"), b.activityTs);
        } else if (c.is("GET", "/ext/count/activity")) {
            JsonObject o = J.of("result", true, "count", mStore.activities.size(), "timestamp", Store.now());
            c.json(o);
        } else if (c.is("POST", "/v1/statistic")) {
            statistic(c);
        } else {
            return false;
        }
        return true;
    }

    /** The baby's records, newest first. */
    List<JsonObject> records(Store.Baby b) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : mStore.activities.values()) {
            if (b._id.equals(J.str(r, "baby_oid"))) out.add(r);
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    static boolean inCategory(JsonObject r, String category) {
        String type = J.str(r, "type");
        return category.equals(type) || ("feeding".equals(category) && FEEDING.contains(type));
    }

    private JsonObject insert(Store.Baby b, JsonObject sent) {
        JsonObject r = sent.deepCopy();
        r.addProperty("_id", mStore.newId());
        r.addProperty("baby_oid", b._id);
        if (J.num(r, "updated_at", 0) <= 0) r.addProperty("updated_at", Store.now());
        mStore.activities.put(J.str(r, "_id"), r);
        return r;
    }

    /** Replaces a stored record unless the stored one is newer; null when refused. */
    private JsonObject update(Store.Baby b, JsonObject sent) {
        JsonObject old = mStore.activities.get(J.str(sent, "_id"));
        if (old == null || !b._id.equals(J.str(old, "baby_oid"))) return null;
        if (J.num(old, "updated_at", 0) > J.num(sent, "updated_at", Store.now())) return null;
        JsonObject r = sent.deepCopy();
        r.addProperty("baby_oid", b._id);
        if (J.num(r, "updated_at", 0) <= 0) r.addProperty("updated_at", Store.now());
        mStore.activities.put(J.str(r, "_id"), r);
        return r;
    }

    private boolean delete(Store.Baby b, String id, double updatedAt) {
        JsonObject old = id == null ? null : mStore.activities.get(id);
        if (old == null || !b._id.equals(J.str(old, "baby_oid")) || J.num(old, "updated_at", 0) > updatedAt) return false;
        mStore.activities.remove(id);
        return true;
    }

    /** Inserts (echoing temp_id; a retried temp_id gets its first record back), updates and deletes; the rest is rejected. */
    private void bulk(Call c) {
        Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
        JsonArray inserted = new JsonArray();
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        JsonArray rejected = new JsonArray();
        for (JsonObject sent : objects(c.body(), "insert")) {
            JsonObject r = null;
            String tempId = J.str(sent, "temp_id");
            for (JsonObject old : records(b)) {
                if (tempId != null && tempId.equals(J.str(old, "temp_id"))) r = old;
            }
            inserted.add(r != null ? r : insert(b, sent));
        }
        for (JsonObject sent : objects(c.body(), "update")) {
            if (update(b, sent) != null) updated.add(J.str(sent, "_id"));
            else rejected.add(J.of("_id", J.str(sent, "_id")));
        }
        for (JsonObject sent : objects(c.body(), "delete")) {
            String id = J.str(sent, "_id");
            if (delete(b, id, J.num(sent, "updated_at", Double.MAX_VALUE))) deleted.add(id);
            else rejected.add(J.of("_id", id));
        }
        if (inserted.size() + updated.size() + deleted.size() > 0) b.activityTs = Store.bump(b.activityTs);
        c.ok(J.of("insert", inserted, "update", updated, "delete", deleted, "reject", rejected), b.activityTs);
    }

    static List<JsonObject> objects(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(k)) {
                if (e.isJsonObject()) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** Does any string in the record's option equal one of the values? */
    private static boolean optionMatches(JsonObject r, List<String> values) {
        JsonObject option = J.obj(r, "option");
        if (option == null) return false;
        for (Map.Entry<String, JsonElement> e : option.entrySet()) {
            if (e.getValue().isJsonPrimitive() && values.contains(e.getValue().getAsString())) return true;
        }
        return false;
    }

    private static boolean hasKeyword(JsonObject r, String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        StringBuilder text = new StringBuilder(J.str(r, "desc", ""));
        for (String tag : J.strings(r, "tags")) text.append(' ').append(tag);
        JsonObject option = J.obj(r, "option");
        if (option != null) {
            for (Map.Entry<String, JsonElement> e : option.entrySet()) {
                if (e.getValue().isJsonPrimitive()) text.append(' ').append(e.getValue().getAsString());
            }
        }
        return text.toString().toLowerCase(Locale.ROOT).contains(k);
    }

    /** The list (filters, option types, range, paging after next_key) and the keyword search. */
    private void list(Call c) {
        JsonObject q = c.body();
        Store.Baby b = mStore.baby(c.user(), J.str(q, "baby_oid"));
        boolean search = c.path.endsWith("/search");
        List<String> types = J.strings(q, search ? "activity_type_filter" : "filters");
        List<String> optionTypes = J.strings(q, "filter_option_type");
        String keyword = J.str(q, "search_keyword", "");
        double start = J.num(q, "start_dts", -Double.MAX_VALUE);
        double end = J.num(q, "end_dts", Double.MAX_VALUE);
        int size = (int) J.num(q, "size", 0);
        String nextKey = J.str(q, "next_key");
        List<JsonObject> page = new ArrayList<>();
        boolean more = false;
        boolean afterKey = nextKey == null;
        for (JsonObject r : records(b)) {
            if (!afterKey) {
                afterKey = nextKey.equals(J.str(r, "_id"));
                continue;
            }
            double s = J.num(r, "started_at", 0);
            if (s < start || s > end) continue;
            if (!types.isEmpty() && types.stream().noneMatch(t -> inCategory(r, t))) continue;
            if (!optionTypes.isEmpty() && !optionMatches(r, optionTypes)) continue;
            if (!keyword.isEmpty() && !hasKeyword(r, keyword)) continue;
            if (size > 0 && page.size() == size) {
                more = true;
                break;
            }
            page.add(r);
        }
        JsonObject data = J.of("activities", J.array(page));
        if (more) {
            JsonObject last = page.get(page.size() - 1);
            data.add("next", J.of("ts", J.num(last, "started_at", 0), "_id", J.str(last, "_id")));
        }
        c.ok(data, b.activityTs);
    }

    /** The records of the nearest day with records before (prev) or after (next) the day of date; the latest day without a date. */
    private void daily(Call c) {
        JsonObject q = c.body();
        Store.Baby b = mStore.baby(c.user(), J.str(q, "baby_oid"));
        ZoneId zone = J.zone(J.str(q, "tz"));
        double date = J.num(q, "date", 0);
        boolean next = "next".equals(J.str(q, "direction"));
        LocalDate anchor = date == 0 ? null : J.date(date, zone);
        LocalDate target = null;
        for (JsonObject r : records(b)) {
            LocalDate d = J.date(J.num(r, "started_at", 0), zone);
            boolean candidate = anchor == null || (next ? d.isAfter(anchor) : d.isBefore(anchor));
            if (candidate && (target == null || (next ? d.isBefore(target) : d.isAfter(target)))) target = d;
        }
        List<JsonObject> list = new ArrayList<>();
        if (target != null) {
            for (JsonObject r : records(b)) {
                if (J.date(J.num(r, "started_at", 0), zone).equals(target)) list.add(r);
            }
        }
        c.ok(J.of("date", target == null ? 0 : J.startOfDay(target, zone), "list", J.array(list)), b.activityTs);
    }

    /** The record's amount in ml (amount_std, else amount by its unit). */
    static double amount(JsonObject r) {
        JsonObject o = J.obj(r, "option");
        if (o == null) return 0;
        double std = J.num(o, "amount_std", -1);
        if (std >= 0) return std;
        double a = J.num(o, "amount", 0) + J.num(o, "left_amount", 0) + J.num(o, "right_amount", 0);
        String unit = J.str(o, "unit", "ml");
        return "oz".equals(unit) || "fl_oz".equals(unit) ? a * 29.5735 : a;
    }

    /** The record's duration in seconds (option.duration, else its time span). */
    static double duration(JsonObject r) {
        JsonObject o = J.obj(r, "option");
        double d = J.num(o, "duration", -1);
        if (d < 0 && o != null && (o.has("left_duration") || o.has("right_duration"))) {
            d = J.num(o, "left_duration", 0) + J.num(o, "right_duration", 0);
        }
        if (d >= 0) return d;
        return Math.max(0, J.num(r, "ended_at", 0) - J.num(r, "started_at", 0));
    }

    /** Night sleep: the record's sleep_type, else a start between 19:00 and 07:00. */
    static boolean isNightSleep(JsonObject r, ZoneId zone) {
        String type = J.str(J.obj(r, "option"), "sleep_type");
        if (type != null && (type.equals("night") || type.equals("day"))) return type.equals("night");
        int hour = java.time.Instant.ofEpochMilli((long) (J.num(r, "started_at", 0) * 1000)).atZone(zone).getHour();
        return hour >= 19 || hour < 7;
    }

    /** Sum, count, avg, min and max of values. */
    private static void aggregate(JsonObject stat, String suffix, List<Double> values, String... names) {
        double sum = 0, min = 0, max = 0;
        for (int i = 0; i < values.size(); i++) {
            double v = values.get(i);
            sum += v;
            min = i == 0 ? v : Math.min(min, v);
            max = i == 0 ? v : Math.max(max, v);
        }
        int n = values.size();
        stat.addProperty(names[0] + suffix, sum);
        stat.addProperty(names[1] + suffix, n);
        stat.addProperty(names[2] + suffix, n == 0 ? 0 : sum / n);
        stat.addProperty(names[3] + suffix, min);
        stat.addProperty(names[4] + suffix, max);
    }

    /** Mean seconds between the starts of a day's records (records newest first). */
    private static double interval(List<JsonObject> records) {
        if (records.size() < 2) return 0;
        double first = J.num(records.get(records.size() - 1), "started_at", 0);
        double last = J.num(records.get(0), "started_at", 0);
        return (last - first) / (records.size() - 1);
    }

    /** The Stat (StatisticResult's classes) of one day's records of the type, newest first. */
    private static JsonObject stat(String type, List<JsonObject> rs, ZoneId zone, boolean withInterval) {
        JsonObject s = new JsonObject();
        List<Double> values = new ArrayList<>();
        switch (type) {
            case "breast_feeding": {
                List<Double> left = new ArrayList<>(), right = new ArrayList<>();
                for (JsonObject r : rs) {
                    JsonObject o = J.obj(r, "option");
                    if (J.num(o, "left_duration", 0) > 0) left.add(J.num(o, "left_duration", 0));
                    if (J.num(o, "right_duration", 0) > 0) right.add(J.num(o, "right_duration", 0));
                    values.add(duration(r));
                }
                String[] names = {"sum", "count", "avg", "min", "max"};
                aggregate(s, "_left", left, names);
                aggregate(s, "_right", right, names);
                aggregate(s, "_total", values, names);
                s.addProperty("interval", withInterval ? interval(rs) : 0);
                break;
            }
            case "diaper": {
                int pee = 0, poo = 0;
                for (JsonObject r : rs) {
                    String d = J.str(J.obj(r, "option"), "diaper_type", "");
                    if (d.equals("pee") || d.equals("both")) pee++;
                    if (d.equals("poo") || d.equals("both")) poo++;
                }
                s.addProperty("pee", pee);
                s.addProperty("poo", poo);
                s.addProperty("total", rs.size());
                s.addProperty("interval", withInterval ? interval(rs) : 0);
                break;
            }
            case "sleep": {
                List<JsonObject> day = new ArrayList<>(), night = new ArrayList<>();
                List<Double> dayValues = new ArrayList<>(), nightValues = new ArrayList<>();
                for (JsonObject r : rs) {
                    boolean isNight = isNightSleep(r, zone);
                    (isNight ? night : day).add(r);
                    (isNight ? nightValues : dayValues).add(duration(r));
                    values.add(duration(r));
                }
                String[] names = {"sum", "count", "avg", "min", "max"};
                aggregate(s, "_day", dayValues, names);
                aggregate(s, "_night", nightValues, names);
                aggregate(s, "_total", values, names);
                s.addProperty("interval_day", withInterval ? interval(day) : 0);
                s.addProperty("interval_night", withInterval ? interval(night) : 0);
                s.addProperty("interval_total", withInterval ? interval(rs) : 0);
                break;
            }
            case "play":
                for (JsonObject r : rs) values.add(duration(r));
                aggregate(s, "", values, "sum_duration", "count", "avg_duration", "min_duration", "max_duration");
                s.addProperty("interval", withInterval ? interval(rs) : 0);
                break;
            case "total_feeding_stat": {
                double pumped = 0, pumpMinutes = 0;
                for (JsonObject r : rs) {
                    String t = J.str(r, "type");
                    if ("breast_feeding".equals(t)) s.addProperty("breast_feeding_duration_sum", J.num(s, "breast_feeding_duration_sum", 0) + duration(r));
                    else if (!"pumping".equals(t) && FEEDING.contains(t) || "snack".equals(t)) s.addProperty(t + "_amount_sum", J.num(s, t + "_amount_sum", 0) + amount(r));
                    if ("pumping".equals(t) && duration(r) > 0) {
                        pumped += amount(r);
                        pumpMinutes += duration(r) / 60.0;
                    }
                }
                s.addProperty("breast_feeding_apm", pumpMinutes > 0 ? pumped / pumpMinutes : 0);
                break;
            }
            default: {
                // Amount types: pumping, pumped_milk, dried_milk, weaning, snack, milk, water.
                List<Double> durations = new ArrayList<>();
                for (JsonObject r : rs) {
                    values.add(amount(r));
                    durations.add(duration(r));
                }
                aggregate(s, "", values, "sum", "count", "avg", "min", "max");
                s.addProperty("interval", withInterval ? interval(rs) : 0);
                if ("pumping".equals(type)) {
                    aggregate(s, "", durations, "duration_sum", "duration_count", "duration_avg", "duration_min", "duration_max");
                }
            }
        }
        return s;
    }

    /** {statistic: {"yyyy-MM-dd": Stat} for each day of the range once it holds a record, today: Stat}. */
    private void statistic(Call c) {
        JsonObject q = c.body();
        Store.Baby b = mStore.baby(c.user(), J.str(q, "baby_oid"));
        String type = J.str(q, "activity_type", "");
        ZoneId zone = J.zone(J.str(q, "timezone"));
        boolean withInterval = !J.strings(q, "filters").contains("all_without_interval");
        double start = J.num(q, "started_at", 0);
        double end = J.num(q, "ended_at", Double.MAX_VALUE);
        LocalDate today = J.date(Store.now(), zone);
        Map<LocalDate, List<JsonObject>> byDay = new TreeMap<>();
        List<JsonObject> ofToday = new ArrayList<>();
        for (JsonObject r : records(b)) {
            String t = J.str(r, "type", "");
            boolean feeding = FEEDING.contains(t) || "snack".equals(t) || "pumping".equals(t);
            if (!type.equals(t) && !("total_feeding_stat".equals(type) && feeding)) continue;
            double s = J.num(r, "started_at", 0);
            LocalDate d = J.date(s, zone);
            if (s >= start && s <= end) byDay.computeIfAbsent(d, k -> new ArrayList<>()).add(r);
            if (d.equals(today)) ofToday.add(r);
        }
        for (LocalDate d = J.date(start, zone); !byDay.isEmpty() && !d.isAfter(J.date(end, zone)); d = d.plusDays(1)) {
            byDay.putIfAbsent(d, new ArrayList<>());
        }
        JsonObject days = new JsonObject();
        for (Map.Entry<LocalDate, List<JsonObject>> e : byDay.entrySet()) {
            days.add(e.getKey().format(J.DAY_KEY), stat(type, e.getValue(), zone, withInterval));
        }
        c.ok(J.of("statistic", days, "today", stat(type, ofToday, zone, withInterval)), b.activityTs);
    }
}
