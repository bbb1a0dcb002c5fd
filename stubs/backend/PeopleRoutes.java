/*
 * Backend replacement for the app's own server and the web services it calls: people routes (user
 * search, address-book and Facebook matching, new users from the address book, recently notified,
 * not-nearby check, favorite (friend) requests, blocked users, flags).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.BASE;
import static backend.BackendServer.Reply;
import static backend.BackendServer.Req;
import static backend.BackendServer.arr;
import static backend.BackendServer.dbl;
import static backend.BackendServer.integer;
import static backend.BackendServer.num;
import static backend.BackendServer.result;
import static backend.BackendServer.str;
import static backend.BackendServer.text;
import static backend.BackendServer.uid;

class PeopleRoutes {

    /** Users farther than this from the sent position count as not nearby. */
    static final double NEARBY_MILES = 50;

    static void register(BackendServer server) {
        server.route("POST", BASE + "/search/search", PeopleRoutes::searchUsers);
        server.route("POST", BASE + "/search/match/{normalized_phone}", PeopleRoutes::matchContacts);
        server.route("POST", BASE + "/contact/matchfb", PeopleRoutes::matchFacebook);
        server.route("POST", BASE + "/insights/notnearby", PeopleRoutes::notNearby);
        server.route("GET", BASE + "/insights/recentlynotified", PeopleRoutes::recentlyNotified);
        server.route("GET", BASE + "/newuser/inbox", PeopleRoutes::newUsers);
        server.route("PUT", BASE + "/newuser/markread", PeopleRoutes::markNewUsersRead);
        server.route("POST", BASE + "/favorite", PeopleRoutes::favoriteRequest);
        server.route("GET", BASE + "/broadcastsettings/user", PeopleRoutes::blockedUsers);
        server.route("POST", BASE + "/broadcastsettings/user", PeopleRoutes::blockUsers);
        server.route("DELETE", BASE + "/broadcastsettings/user", PeopleRoutes::unblockUsers);
        server.route("POST", BASE + "/flag", PeopleRoutes::flag);
    }

    /** Body {name} (part of the full name) or {email} (start of the username). */
    static Reply searchUsers(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        String name = str(body, "name", null);
        String email = str(body, "email", null);
        JsonArray hits = new JsonArray();
        for (Store.User user : req.store.users.values()) {
            if (user.deleted || user.id == me.id || me.blocks(user.id)) continue;
            boolean hit = false;
            if (name != null && !name.trim().isEmpty()) {
                hit = user.fullName().toLowerCase(Locale.US).contains(name.trim().toLowerCase(Locale.US));
            } else if (email != null && !email.trim().isEmpty()) {
                hit = user.username.toLowerCase(Locale.US).startsWith(email.trim().toLowerCase(Locale.US));
            }
            if (!hit) continue;
            JsonObject object = new JsonObject();
            object.addProperty("id", String.valueOf(user.id));
            object.addProperty("first_name", user.firstName);
            object.addProperty("last_name", user.lastName);
            hits.add(object);
        }
        JsonObject reply = result("ok");
        reply.add("hits", hits);
        return Reply.json(reply);
    }

    /**
     * Body {contacts:[phone as uploaded], deleted_contacts?:[digits]}. Stores the address book and
     * answers every uploaded phone with the ids of users whose verified phone matches it.
     */
    static Reply matchContacts(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        for (JsonElement element : arr(body, "deleted_contacts")) {
            String gone = Store.digits(element.getAsString());
            me.contacts.values().removeIf(digits -> Store.samePhone(digits, gone));
        }
        JsonObject matches = new JsonObject();
        for (JsonElement element : arr(body, "contacts")) {
            if (!element.isJsonPrimitive()) continue;
            String phone = element.getAsString();
            me.contacts.put(phone, Store.digits(phone));
            JsonArray ids = new JsonArray();
            for (Store.User user : req.store.usersWithPhone(phone, me.id)) {
                ids.add(num(user.id));
                me.knownMatches.add(user.id);
            }
            matches.add(phone, ids);
        }
        JsonObject reply = result("ok");
        reply.add("matches", matches);
        return Reply.json(reply);
    }

    /** Body {fb_ids:[id]}: each id -> the user id linked to it, or "-1". */
    static Reply matchFacebook(Req req) {
        Store.User me = req.user();
        JsonObject users = new JsonObject();
        for (JsonElement element : arr(req.json(), "fb_ids")) {
            String fbId = element.getAsString();
            String match = "-1";
            for (Store.User user : req.store.users.values()) {
                if (!user.deleted && user.id != me.id && fbId.equals(user.fbId)) match = String.valueOf(user.id);
            }
            users.addProperty(fbId, match);
        }
        JsonObject reply = result("ok");
        reply.add("facebook_users", users);
        return Reply.json(reply);
    }

    /** Body {latitude, longitude, ids:[id]}: the ids farther than NEARBY_MILES or with no known place. */
    static Reply notNearby(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        Double lat = dbl(body, "latitude");
        Double lng = dbl(body, "longitude");
        if (lat == null || lng == null) {
            lat = me.lat;
            lng = me.lng;
        }
        JsonArray ids = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement element : arr(body, "ids")) {
            String id = element.getAsString();
            if (!seen.add(id)) continue;
            Store.User user = req.store.user(uid(element));
            boolean near = user != null && user.lat != null && lat != null
                    && Store.miles(lat, lng, user.lat, user.lng) <= NEARBY_MILES;
            if (!near) ids.add(text(id));
        }
        JsonObject reply = result("ok");
        reply.add("ids", ids);
        return Reply.json(reply);
    }

    /** Phones and users the user tagged or asked in their own statuses, newest status first. */
    static Reply recentlyNotified(Req req) {
        Store.User me = req.user();
        Map<String, Boolean> phones = new LinkedHashMap<>();
        Set<Integer> userIds = new LinkedHashSet<>();
        Store.Status[] all = req.store.statuses.values().toArray(new Store.Status[0]);
        for (int i = all.length - 1; i >= 0; i--) {
            Store.Status status = all[i];
            if (status.deleted || status.senderId != me.id) continue;
            for (Store.ContactInvite invite : status.contacts) phones.put(invite.number, true);
            userIds.addAll(status.recipients.keySet());
            userIds.addAll(status.poll.keySet());
        }
        JsonArray contacts = new JsonArray();
        for (String phone : phones.keySet()) contacts.add(text(phone));
        JsonArray users = new JsonArray();
        for (Integer id : userIds) {
            Store.User user = req.store.user(id);
            if (user == null) continue;
            JsonObject object = new JsonObject();
            object.addProperty("id", String.valueOf(id));
            Double miles = Store.milesBetween(me, user);
            object.addProperty("distance", miles == null ? 0.0 : miles);
            users.add(object);
        }
        JsonObject notified = new JsonObject();
        notified.add("contacts", contacts);
        notified.add("users", users);
        JsonObject reply = result("ok");
        reply.add("recently_notified", notified);
        return Reply.json(reply);
    }

    /**
     * Users whose verified phone is in the uploaded address book and who were neither matched
     * at upload time nor marked read: {id, phone_number (in the app's normalised form, see
     * normalized), when (verified at)}.
     */
    static Reply newUsers(Req req) {
        Store.User me = req.user();
        JsonArray list = new JsonArray();
        Set<Integer> seen = new LinkedHashSet<>();
        for (String phone : me.contacts.keySet()) {
            List<Store.User> users = req.store.usersWithPhone(phone, me.id);
            for (Store.User user : users) {
                if (me.knownMatches.contains(user.id) || !seen.add(user.id)) continue;
                JsonObject object = new JsonObject();
                object.addProperty("id", String.valueOf(user.id));
                object.addProperty("phone_number", normalized(me.phoneNumber, phone));
                object.addProperty("when", user.phoneVerified);
                list.add(object);
            }
        }
        JsonObject reply = result("ok");
        reply.add("newusers", list);
        return Reply.json(reply);
    }

    /**
     * The form the app keeps address-book numbers in: digits, international, without a leading
     * "00"; a number shorter than the user's own gets the user's country prefix in place of its
     * trunk zeros.
     */
    static String normalized(String ownPhone, String phone) {
        String number = Store.digits(phone);
        if (number.startsWith("00")) return number.substring(2);
        String own = Store.digits(ownPhone);
        if (ownPhone == null || number.isEmpty() || number.length() >= own.length()) return number;
        String national = number.replaceFirst("^0+", "");
        int prefixLength = own.length() - national.length();
        if (national.isEmpty() || prefixLength < 1 || prefixLength > 3) return number;
        return own.substring(0, prefixLength) + national;
    }

    /** Body {newusers:[id]}. */
    static Reply markNewUsersRead(Req req) {
        Store.User me = req.user();
        for (JsonElement element : arr(req.json(), "newusers")) {
            int id = uid(element);
            if (id > 0) me.knownMatches.add(id);
        }
        return Reply.ok();
    }

    /** Body {favorites:[id]}: each user gets a "gu_friend_request" notification from the sender. */
    static Reply favoriteRequest(Req req) {
        Store.User me = req.user();
        for (JsonElement element : arr(req.json(), "favorites")) {
            req.store.notify(uid(element), me.id, "gu_friend_request", 0,
                    me.fullName() + " sent you a friend request", false, false, null);
        }
        return Reply.ok();
    }

    static Reply blockedUsers(Req req) {
        Store.User me = req.user();
        JsonArray settings = new JsonArray();
        for (Map.Entry<Integer, Integer> entry : me.userSettings.entrySet()) {
            JsonObject object = new JsonObject();
            object.addProperty("uid", String.valueOf(entry.getKey()));
            object.addProperty("kind", entry.getValue());
            settings.add(object);
        }
        JsonObject reply = result("ok");
        reply.add("settings", settings);
        return Reply.json(reply);
    }

    /** Body {settings:[{uid, kind}]}; kind -1 blocks (the user's statuses are hidden). */
    static Reply blockUsers(Req req) {
        Store.User me = req.user();
        for (JsonElement element : arr(req.json(), "settings")) {
            if (!element.isJsonObject()) continue;
            int id = uid(element.getAsJsonObject().get("uid"));
            if (req.store.user(id) == null || id == me.id) continue;
            me.userSettings.put(id, integer(element.getAsJsonObject(), "kind", Store.KIND_BLOCKED));
        }
        return Reply.ok();
    }

    /** Body {uids:[id]}. */
    static Reply unblockUsers(Req req) {
        Store.User me = req.user();
        for (JsonElement element : arr(req.json(), "uids")) {
            me.userSettings.remove(uid(element));
        }
        return Reply.ok();
    }

    /** Body {message:"status id N"} or {url}: kept for review. */
    static Reply flag(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        JsonObject flag = new JsonObject();
        flag.addProperty("reporter", me.id);
        if (body.has("message")) flag.add("message", body.get("message"));
        if (body.has("url")) flag.add("url", body.get("url"));
        req.store.flags.add(flag);
        return Reply.ok();
    }
}
