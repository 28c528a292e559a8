/*
 * Stand-in for the app's backend, written for this project: the growth diary (family and public
 * entries, admin scope changes, blocking), growth measurements and charts, and the growth report
 * and grouping figures computed from the babies and records this server holds, as Diary and Group
 * call them.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;

class DiaryRoutes implements StandInServer.Routes {
    /** Babies whose birth weight lies within this many kg of a baby's form its group. */
    private static final double GROUP_HALF_RANGE_KG = 0.25;
    /** Days with records a report section needs to count as enough data. */
    private static final int ENOUGH_DAYS = 3;
    private static final String[] SPEEDS = {"very_slow", "slow", "normal", "fast", "very_fast"};
    /** The app's breast-feeding speed multipliers (GrowthReportFragment.BreastFeedingSpeed). */
    private static final double[] SPEED_MULTIPLIERS = {0.7, 0.85, 1.0, 1.15, 1.3};
    private static final String[] STAT_FIELDS = {"breast_feeding", "dried_milk", "pumped_milk", "weaning",
            "sleep_total", "sleep_day", "sleep_night", "diaper_total", "diaper_pee", "diaper_poo", "diaper_both"};
    private static final Comparator<JsonObject> LATEST_FIRST = Comparator
            .comparingDouble((JsonObject d) -> -J.isoSeconds(J.str(d, "date")))
            .thenComparing(d -> J.str(d, "_id"), Comparator.reverseOrder());

    private final Store mStore;

    DiaryRoutes(Store store) {
        mStore = store;
    }

    @Override
    public boolean route(Call c) {
        if (c.is("GET", "/v1/diary")) {
            list(c);
        } else if (c.is("POST", "/v1/diary")) {
            Store.Baby b = mStore.diaryBaby(c.user(), J.str(c.body(), "baby_oid"), true);
            JsonObject d = c.body().deepCopy();
            d.addProperty("_id", mStore.newId());
            mStore.diaries.put(J.str(d, "_id"), d);
            b.diaryTs = Store.bump(b.diaryTs);
            c.ok(J.of("_id", J.str(d, "_id")), b.diaryTs);
        } else if (c.is("PUT", "/v1/diary")) {
            Store.Baby b = writableDiary(c, J.str(c.body(), "_id"));
            JsonObject d = c.body().deepCopy();
            d.addProperty("baby_oid", b._id);
            mStore.diaries.put(J.str(d, "_id"), d);
            b.diaryTs = Store.bump(b.diaryTs);
            c.ok(null, b.diaryTs);
        } else if (c.is("DELETE", "/v1/diary")) {
            Store.Baby b = writableDiary(c, c.query.get("_id"));
            mStore.diaries.remove(c.query.get("_id"));
            b.diaryTs = Store.bump(b.diaryTs);
            c.ok(null, b.diaryTs);
        } else if (c.is("PUT", "/v1/diary/shared")) {
            Store.Baby b = writableDiary(c, J.str(c.body(), "_id"));
            JsonObject d = mStore.diaries.get(J.str(c.body(), "_id"));
            d.addProperty("shared_scope", J.str(c.body(), "shared_scope"));
            if (c.body().has("share_type")) d.addProperty("share_type", J.str(c.body(), "share_type"));
            b.diaryTs = Store.bump(b.diaryTs);
            c.ok(null, b.diaryTs);
        } else if (c.is("POST", "/v1/diary/recent")) {
            Store.Baby b = mStore.diaryBaby(c.user(), J.str(c.body(), "baby_oid"), false);
            boolean changed = b.diaryTs > J.num(c.body(), "timestamp", 0);
            c.ok(J.of("status", changed ? "CHANGED" : "NOT_CHANGED"), b.diaryTs);
        } else if (c.is("POST", "/v1/diary/block_baby")) {
            Store.User u = c.user();
            JsonObject d = diary(J.str(c.body(), "diary_id"));
            mStore.blocked(u._id).add(J.str(d, "baby_oid"));
            c.ok(null);
        } else if (c.is("GET", "/v1/diary/public")) {
            publicDiaries(c);
        } else if (c.is("GET", "/v1/diary/admin/find")) {
            admin(c);
            c.ok(diary(c.query.get("diary_id")));
        } else if (c.is("POST", "/v1/diary/admin/change_scope")) {
            admin(c);
            JsonObject d = diary(J.str(c.body(), "diary_id"));
            d.addProperty("shared_scope", J.str(c.body(), "shared_scope"));
            Store.Baby b = mStore.babies.get(J.str(d, "baby_oid"));
            b.diaryTs = Store.bump(b.diaryTs);
            c.ok(null, b.diaryTs);
        } else if (c.is("POST", "/v1/growth/create")) {
            Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
            JsonObject g = c.body().deepCopy();
            g.addProperty("_id", mStore.newId());
            mStore.growths.add(g);
            c.ok(J.of("_id", J.str(g, "_id")), b.diaryTs);
        } else if (c.is("GET", "/v1/diary/growth/data")) {
            growthData(c);
        } else if (c.is("GET", "/v1/diary/growth/public")) {
            publicGrowth(c);
        } else if (c.is("POST", "/v1/growth_report/birth_weight_group")) {
            growthReport(c);
        } else if (c.is("POST", "/v1/grouping/weight")) {
            grouping(c);
        } else {
            return false;
        }
        return true;
    }

    private JsonObject diary(String id) {
        JsonObject d = id == null ? null : mStore.diaries.get(id);
        if (d == null) throw new ApiError("INVALID_PARAMETER", "No diary " + id);
        return d;
    }

    /** The baby of a stored diary entry, if the caller may write its diary. */
    private Store.Baby writableDiary(Call c, String diaryId) {
        Store.User u = c.user();
        return mStore.diaryBaby(u, J.str(diary(diaryId), "baby_oid"), true);
    }

    private static void admin(Call c) {
        if (!Store.isAdmin(c.user())) throw new ApiError("NOT_PERMITTED", "Admin only");
    }

    List<JsonObject> diariesOf(Store.Baby b) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : mStore.diaries.values()) {
            if (b._id.equals(J.str(d, "baby_oid"))) out.add(d);
        }
        out.sort(LATEST_FIRST);
        return out;
    }

    /** Latest first, between start_date and end_date, size a page, after next_key. */
    private void list(Call c) {
        Store.Baby b = mStore.diaryBaby(c.user(), c.query.get("baby_oid"), false);
        String startDate = c.query.get("start_date");
        String endDate = c.query.get("end_date");
        double start = startDate == null ? -Double.MAX_VALUE : J.isoSeconds(startDate);
        double end = endDate == null ? Double.MAX_VALUE : J.isoSeconds(endDate);
        int size = c.query.containsKey("size") ? Integer.parseInt(c.query.get("size")) : 0;
        String nextKey = c.query.get("next_key");
        boolean afterKey = nextKey == null;
        List<JsonObject> page = new ArrayList<>();
        boolean more = false;
        for (JsonObject d : diariesOf(b)) {
            if (!afterKey) {
                afterKey = nextKey.equals(J.str(d, "_id"));
                continue;
            }
            double t = J.isoSeconds(J.str(d, "date"));
            if (t < start || t > end) continue;
            if (size > 0 && page.size() == size) {
                more = true;
                break;
            }
            page.add(d);
        }
        JsonObject data = J.of("diaries", J.array(page));
        if (more) {
            JsonObject last = page.get(page.size() - 1);
            data.add("next", J.of("ts", J.isoSeconds(J.str(last, "date")), "_id", J.str(last, "_id")));
        }
        c.ok(data, b.diaryTs);
    }

    /** The baby's age day at a date, the birth day being day 1; 0 when unknown. */
    private static int ageDay(Store.Baby b, LocalDate d) {
        LocalDate birth = J.ymd(J.str(b.profile, "birthday"));
        return birth == null || d == null ? 0 : (int) ChronoUnit.DAYS.between(birth, d) + 1;
    }

    private static int ageDay(Store.Baby b, String iso) {
        OffsetDateTime t = J.iso(iso);
        return t == null ? 0 : ageDay(b, t.toLocalDate());
    }

    private boolean isPublic(JsonObject d) {
        return "public".equals(J.str(d, "shared_scope")) && !J.bool(d, "blocked_by_admin")
                && mStore.babies.containsKey(J.str(d, "baby_oid"));
    }

    /** Entries shared in public at the target day of age (of every age without one), latest first, minus blocked babies. */
    private void publicDiaries(Call c) {
        Store.User u = c.user();
        int target = c.query.containsKey("target") ? Integer.parseInt(c.query.get("target")) : -1;
        int size = c.query.containsKey("size") ? Integer.parseInt(c.query.get("size")) : 30;
        int start = c.query.containsKey("start") ? Integer.parseInt(c.query.get("start")) : 0;
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject d : mStore.diaries.values()) {
            if (!isPublic(d) || mStore.blocked(u._id).contains(J.str(d, "baby_oid"))) continue;
            Store.Baby b = mStore.babies.get(J.str(d, "baby_oid"));
            JsonObject o = J.of("_id", J.str(d, "_id"), "baby_oid", b._id, "baby_gid", b._id,
                    "name", J.str(b.profile, "name"), "gender", J.str(b.profile, "gender"),
                    "days", ageDay(b, J.str(d, "date")), "date", J.str(d, "date"), "desc", J.str(d, "desc"),
                    "images", d.get("images"), "growth", d.get("growth"));
            all.add(o);
        }
        all.sort(LATEST_FIRST);
        if (target >= 0) all.removeIf(o -> (int) J.num(o, "days", 0) != target);
        List<JsonObject> page = all.subList(Math.min(start, all.size()), Math.min(start + size, all.size()));
        JsonObject data = J.of("public_diaries", J.array(page));
        if (start + size < all.size()) data.add("next", J.of("_id", J.str(page.get(page.size() - 1), "_id")));
        c.ok(data);
    }

    /** The baby's growth measurements: growth records and diary entries, as {date, growth}. */
    private List<JsonObject> measurements(Store.Baby b) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : mStore.growths) {
            if (b._id.equals(J.str(g, "baby_oid")) && J.obj(g, "growth") != null) out.add(g);
        }
        for (JsonObject d : diariesOf(b)) {
            if (J.obj(d, "growth") != null) out.add(d);
        }
        out.sort(Comparator.comparingDouble(m -> J.isoSeconds(J.str(m, "date"))));
        return out;
    }

    private void growthData(Call c) {
        Store.Baby b = mStore.baby(c.user(), c.query.get("baby_oid"));
        String type = c.query.get("type");
        JsonArray out = new JsonArray();
        for (JsonObject m : measurements(b)) {
            JsonObject v = J.obj(J.obj(m, "growth"), type);
            if (v != null && J.num(v, "value", 0) > 0) {
                out.add(J.of("date", J.str(m, "date"), "value", J.num(v, "value", 0), "unit", J.str(v, "unit")));
            }
        }
        c.ok(out);
    }

    private void publicGrowth(Call c) {
        c.user();
        String id = c.query.containsKey("baby_oid") ? c.query.get("baby_oid") : c.query.get("baby_gid");
        Store.Baby b = id == null ? null : mStore.babies.get(id);
        List<JsonObject> out = new ArrayList<>();
        if (b != null) {
            for (JsonObject d : diariesOf(b)) {
                JsonObject g = J.obj(d, "growth");
                if (!isPublic(d) || g == null) continue;
                JsonObject o = g.deepCopy();
                o.addProperty("days", ageDay(b, J.str(d, "date")));
                out.add(o);
            }
        }
        out.sort(Comparator.comparingDouble(o -> J.num(o, "days", 0)));
        c.ok(J.array(out));
    }

    /** Weight in kg by age day: the birth weight on day 1, then every measurement. */
    private TreeMap<Integer, Double> weights(Store.Baby b) {
        TreeMap<Integer, Double> w = new TreeMap<>();
        double birthKg = J.metric(J.obj(b.profile, "birth_body_info"), "weight");
        if (birthKg > 0) w.put(1, birthKg);
        for (JsonObject m : measurements(b)) {
            double kg = J.metric(J.obj(m, "growth"), "weight");
            int day = ageDay(b, J.str(m, "date"));
            if (kg > 0 && day >= 1) w.put(day, kg);
        }
        return w;
    }

    private static double birthKg(Store.Baby b) {
        return J.metric(J.obj(b.profile, "birth_body_info"), "weight");
    }

    /** Born babies of this sex whose birth weight is in [lo, hi]. */
    private List<Store.Baby> group(String gender, double lo, double hi) {
        List<Store.Baby> out = new ArrayList<>();
        for (Store.Baby g : mStore.babies.values()) {
            double kg = birthKg(g);
            if (J.bool(g.profile, "was_born") && gender != null && gender.equals(J.str(g.profile, "gender"))
                    && J.ymd(J.str(g.profile, "birthday")) != null && kg > 0 && kg >= lo && kg <= hi) {
                out.add(g);
            }
        }
        return out;
    }

    /** The mean weight of the babies on each age day in [from, to] where any has one. */
    private JsonArray dayWeights(List<Store.Baby> babies, int from, int to) {
        Map<Integer, double[]> sums = new TreeMap<>();
        for (Store.Baby g : babies) {
            for (Map.Entry<Integer, Double> e : weights(g).subMap(from, true, to, true).entrySet()) {
                double[] s = sums.computeIfAbsent(e.getKey(), k -> new double[2]);
                s[0] += e.getValue();
                s[1]++;
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, double[]> e : sums.entrySet()) {
            out.add(J.of("day", e.getKey(), "weight", e.getValue()[0] / e.getValue()[1]));
        }
        return out;
    }

    /** What one baby did in a window of days: per-day figures, feeding type and the days with data. */
    private static class Window {
        JsonObject stat = new JsonObject();
        boolean breast;
        boolean dried;
        boolean weaning;
        double pumpedMl;
        double pumpMinutes;
        Set<LocalDate> feedingDays = new HashSet<>();
        Set<LocalDate> sleepDays = new HashSet<>();
        Set<LocalDate> diaperDays = new HashSet<>();

        String feedingType() {
            return breast && dried ? "mixed" : breast ? "breastfeeding" : dried ? "dried_milk" : "none";
        }
    }

    /** The window over the baby's records of age days [fromDay, toDay], or of [fromDts, toDts] when given. */
    private Window window(Store.Baby b, int fromDay, int toDay, double fromDts, double toDts) {
        Window w = new Window();
        ZoneId zone = J.zone(J.str(b.profile, "tz"));
        double[] sums = new double[STAT_FIELDS.length];
        for (JsonObject r : mStore.activities.values()) {
            if (!b._id.equals(J.str(r, "baby_oid"))) continue;
            double s = J.num(r, "started_at", 0);
            LocalDate d = J.date(s, zone);
            if (fromDts > 0 ? s < fromDts || s > toDts : ageDay(b, d) < fromDay || ageDay(b, d) > toDay) continue;
            String type = J.str(r, "type", "");
            if (ActivityRoutes.FEEDING.contains(type)) w.feedingDays.add(d);
            switch (type) {
                case "breast_feeding":
                    w.breast = true;
                    sums[0] += ActivityRoutes.duration(r) / 60.0;
                    break;
                case "dried_milk":
                    w.dried = true;
                    sums[1] += ActivityRoutes.amount(r);
                    break;
                case "pumped_milk":
                    w.breast = true;
                    sums[2] += ActivityRoutes.amount(r);
                    break;
                case "weaning":
                    w.weaning = true;
                    sums[3] += ActivityRoutes.amount(r);
                    break;
                case "pumping":
                    if (ActivityRoutes.duration(r) > 0) {
                        w.pumpedMl += ActivityRoutes.amount(r);
                        w.pumpMinutes += ActivityRoutes.duration(r) / 60.0;
                    }
                    break;
                case "sleep": {
                    double min = ActivityRoutes.duration(r) / 60.0;
                    sums[4] += min;
                    sums[ActivityRoutes.isNightSleep(r, zone) ? 6 : 5] += min;
                    w.sleepDays.add(d);
                    break;
                }
                case "diaper": {
                    String t = J.str(J.obj(r, "option"), "diaper_type", "");
                    sums[7]++;
                    if (t.equals("pee")) sums[8]++;
                    if (t.equals("poo")) sums[9]++;
                    if (t.equals("both")) sums[10]++;
                    w.diaperDays.add(d);
                    break;
                }
                default:
                    break;
            }
        }
        int days = Math.max(1, toDay - fromDay + 1);
        for (int i = 0; i < STAT_FIELDS.length; i++) w.stat.addProperty(STAT_FIELDS[i], sums[i] / days);
        return w;
    }

    /** The mean of the members' figures, over the members with any record in the window. */
    private static JsonObject mean(List<Window> windows) {
        JsonObject o = new JsonObject();
        int n = 0;
        for (Window w : windows) n += w.feedingDays.isEmpty() && w.sleepDays.isEmpty() && w.diaperDays.isEmpty() ? 0 : 1;
        for (String f : STAT_FIELDS) {
            double sum = 0;
            for (Window w : windows) sum += J.num(w.stat, f, 0);
            o.addProperty(f, n == 0 ? 0 : sum / n);
        }
        return o;
    }

    /** The birth data a report needs; HAS_NO_BORN_DATA without it. */
    private Store.Baby reportBaby(Call c, String babyOid) {
        Store.Baby b = mStore.baby(c.user(), babyOid);
        if (!J.bool(b.profile, "was_born") || J.ymd(J.str(b.profile, "birthday")) == null || birthKg(b) <= 0) {
            throw new ApiError("HAS_NO_BORN_DATA", "The baby's birth date and birth weight are needed");
        }
        return b;
    }

    private void growthReport(Call c) {
        JsonObject q = c.body();
        Store.Baby b = reportBaby(c, J.str(q, "baby_oid"));
        String gender = J.str(b.profile, "gender");
        double birthKg = birthKg(b);
        double lo = Math.round((birthKg - GROUP_HALF_RANGE_KG) * 100) / 100.0;
        double hi = Math.round((birthKg + GROUP_HALF_RANGE_KG) * 100) / 100.0;
        List<Store.Baby> group = group(gender, lo, hi);
        int wFrom = (int) J.num(q, "weight_start_day", 1);
        int wTo = (int) J.num(q, "weight_end_day", 1000);
        int sFrom = (int) J.num(q, "stat_start_day", 0);
        int sTo = (int) J.num(q, "stat_end_day", 0);

        JsonObject o = J.of("birth_body_info", J.obj(b.profile, "birth_body_info"), "group_range_start", lo,
                "group_range_end", hi, "group_gender", gender, "stat_start_day", sFrom, "stat_end_day", sTo);
        TreeMap<Integer, Double> mine = weights(b);
        o.add("weights_of_baby", dayWeights(java.util.Collections.singletonList(b), wFrom, wTo));
        JsonArray groupWeights = dayWeights(group, wFrom, wTo);
        o.add("weights_of_group", groupWeights);
        o.add("weights_of_average", dayWeights(group(gender, 0, Double.MAX_VALUE), wFrom, wTo));
        Map.Entry<Integer, Double> last = mine.lastEntry();
        o.addProperty("last_weight_value", last.getValue());
        o.addProperty("last_weight_unit", "kg");
        o.addProperty("last_weight_day", last.getKey());
        o.addProperty("weight_status", weightStatus(last, groupWeights));

        double fromDts = J.num(q, "stat_start_dts", 0), toDts = J.num(q, "stat_end_dts", 0);
        Window baby = window(b, sFrom, sTo, fromDts, toDts);
        List<Window> members = new ArrayList<>();
        double pumped = baby.pumpedMl;
        double pumpMinutes = baby.pumpMinutes;
        for (Store.Baby g : group) {
            // The baby's own week of age: its dates moved by the days between the two births.
            double shift = 86400.0 * ChronoUnit.DAYS.between(J.ymd(J.str(b.profile, "birthday")), J.ymd(J.str(g.profile, "birthday")));
            Window w = window(g, sFrom, sTo, fromDts + shift, toDts + shift);
            members.add(w);
            pumped += w.pumpedMl;
            pumpMinutes += w.pumpMinutes;
        }
        // Breast milk per minute of breast feeding, measured from the pumping records.
        double apm = pumpMinutes > 0 ? pumped / pumpMinutes : 0;
        JsonObject groupStat = mean(members);
        double groupMl = J.num(groupStat, "breast_feeding", 0) * apm;
        groupStat.addProperty("breastfeeding_amount_by_group_apm", groupMl);
        double groupTotal = groupMl + J.num(groupStat, "dried_milk", 0) + J.num(groupStat, "pumped_milk", 0);
        JsonObject statuses = new JsonObject(), ratios = new JsonObject(), amounts = new JsonObject();
        for (int i = 0; i < SPEEDS.length; i++) {
            double ml = J.num(baby.stat, "breast_feeding", 0) * apm * SPEED_MULTIPLIERS[i];
            double total = ml + J.num(baby.stat, "dried_milk", 0) + J.num(baby.stat, "pumped_milk", 0);
            double ratio = groupTotal > 0 ? total / groupTotal : 1.0;
            amounts.addProperty(SPEEDS[i], ml);
            ratios.addProperty(SPEEDS[i], ratio);
            statuses.addProperty(SPEEDS[i], ratio < 0.7 ? "less2" : ratio < 0.9 ? "less1" : ratio <= 1.1 ? "normal"
                    : ratio <= 1.3 ? "more1" : "more2");
        }
        JsonObject babyStat = baby.stat;
        babyStat.add("feeding_statuses_by_apm", statuses);
        babyStat.add("feeding_status_ratios_by_apm", ratios);
        babyStat.add("breastfeeding_amounts_by_apm", amounts);
        babyStat.addProperty("is_enough_data_for_breastfeeding", baby.feedingDays.size() >= ENOUGH_DAYS);
        babyStat.addProperty("is_enough_data_for_sleep", baby.sleepDays.size() >= ENOUGH_DAYS);
        babyStat.addProperty("is_enough_data_for_diaper", baby.diaperDays.size() >= ENOUGH_DAYS);
        o.add("stat_of_group", groupStat);
        o.add("stat_of_baby", babyStat);
        o.addProperty("feeding_type", baby.feedingType());
        JsonArray extras = new JsonArray();
        if (baby.weaning) extras.add("include_weaning");
        o.add("feeding_type_extras", extras);
        c.ok(o);
    }

    /** The last weight against the group's weight on the nearest day: within 10% good, 20% attention, else caution. */
    private static String weightStatus(Map.Entry<Integer, Double> last, JsonArray groupWeights) {
        double groupKg = 0;
        int bestGap = Integer.MAX_VALUE;
        for (int i = 0; i < groupWeights.size(); i++) {
            JsonObject dw = groupWeights.get(i).getAsJsonObject();
            int gap = Math.abs((int) J.num(dw, "day", 0) - last.getKey());
            if (gap < bestGap) {
                bestGap = gap;
                groupKg = J.num(dw, "weight", 0);
            }
        }
        if (groupKg <= 0) return "unknown";
        double off = Math.abs(last.getValue() / groupKg - 1);
        return off <= 0.1 ? "good" : off <= 0.2 ? "attention" : "caution";
    }

    /** GroupingResult: the group's weight chart, its description, and its feeding summary by feeding type. */
    private void grouping(Call c) {
        JsonObject q = c.body();
        Store.Baby b = reportBaby(c, J.str(q, "baby_oid"));
        String gender = J.str(b.profile, "gender");
        double lo = Math.round((birthKg(b) - GROUP_HALF_RANGE_KG) * 100) / 100.0;
        double hi = Math.round((birthKg(b) + GROUP_HALF_RANGE_KG) * 100) / 100.0;
        List<Store.Baby> group = group(gender, lo, hi);
        JsonObject chart = J.obj(q, "chart");
        JsonObject summaryRange = J.obj(q, "summary");
        int from = (int) J.num(summaryRange, "start", 1);
        int to = (int) J.num(summaryRange, "end", 1);
        List<Window> all = new ArrayList<>(), onlyBreast = new ArrayList<>(), onlyDried = new ArrayList<>();
        for (Store.Baby g : group) {
            Window w = window(g, from, to, 0, 0);
            all.add(w);
            if ("breastfeeding".equals(w.feedingType())) onlyBreast.add(w);
            if ("dried_milk".equals(w.feedingType())) onlyDried.add(w);
        }
        JsonObject m = mean(all), mb = mean(onlyBreast), md = mean(onlyDried);
        JsonObject summary = J.of("breast_feeding", J.num(m, "breast_feeding", 0),
                "breast_feeding_only_breast", J.num(mb, "breast_feeding", 0),
                "dried_milk", J.num(m, "dried_milk", 0), "dried_milk_only_dried", J.num(md, "dried_milk", 0),
                "pumped_milk", J.num(m, "pumped_milk", 0), "pumped_milk_only_breast", J.num(mb, "pumped_milk", 0),
                "weaning", J.num(m, "weaning", 0), "weaning_only_breast", J.num(mb, "weaning", 0),
                "weaning_only_dried", J.num(md, "weaning", 0));
        c.ok(J.of("chart", dayWeights(group, (int) J.num(chart, "start", 1), (int) J.num(chart, "end", 1000)),
                "info", J.of("gender", gender, "title", lo + " ~ " + hi + " kg"), "summary", summary));
    }
}
