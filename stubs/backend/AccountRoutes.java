/*
 * Backend replacement for the app's own server and the web services it calls: account and start-up
 * routes (sign-up, login, Facebook login, password reset, sms verification, tokens, ping, location,
 * funnel, journal, info, settings, profile and cover images, notification inbox, notify list,
 * profiles). Every answer is computed from what the store holds.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.BASE;
import static backend.BackendServer.Reply;
import static backend.BackendServer.Req;
import static backend.BackendServer.arr;
import static backend.BackendServer.bool;
import static backend.BackendServer.dbl;
import static backend.BackendServer.integer;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.result;
import static backend.BackendServer.str;
import static backend.BackendServer.text;
import static backend.BackendServer.uid;

class AccountRoutes {

    /** The activity phrases every user can pick from: {phrase, keywords, fgcolor, bgcolor}. */
    static final String[][] PHRASES = {
            {"grab coffee", "coffee cafe espresso", "ffffff", "6d4c41"},
            {"get lunch", "lunch food eat", "ffffff", "ef6c00"},
            {"go for a run", "run running jog exercise", "ffffff", "2e7d32"},
            {"watch a movie", "movie film cinema", "ffffff", "4527a0"},
            {"play basketball", "basketball sports game", "ffffff", "c62828"},
            {"hang out at the park", "park outside picnic", "ffffff", "00838f"},
            {"grab drinks", "drinks bar beer", "ffffff", "ad1457"},
            {"study together", "study library homework", "ffffff", "1565c0"},
    };
    static final String CUSTOM_FG = "ffffff";
    static final String CUSTOM_BG = "757575";

    /** Invite text for the address book; the app fills in the inviter's names. */
    static final String[] SMS_COPY = {
            "{{first_name}} {{last_name}} invited you to GroupUp to make plans together. Get the app and join in!"
    };

    static final String[] FB_READ_PERMS = {"public_profile", "email", "user_friends", "user_birthday"};
    static final String[] FB_WRITE_PERMS = {"publish_actions"};

    /** INVITE_SETTINGS value for the onboarding invite screen (0 = show, not mandatory). */
    static final int ONBOARD_INVITE_SETTING = 0;

    static void register(BackendServer server) {
        server.route("POST", BASE + "/user", AccountRoutes::createUser);
        server.route("PUT", BASE + "/user/{user_id}", AccountRoutes::updateUser);
        server.route("DELETE", BASE + "/user/{user_id}", AccountRoutes::deleteUser);
        server.route("PUT", BASE + "/user/{user_id}/password", AccountRoutes::changePassword);
        server.route("POST", BASE + "/user/profileimage", req -> uploadPicture(req, false));
        server.route("POST", BASE + "/user/coverimage", req -> uploadPicture(req, true));
        server.route("GET", BASE + "/user/profileimage/{user_id}", req -> servePicture(req, false));
        server.route("GET", BASE + "/user/coverimage/{user_id}", req -> servePicture(req, true));
        server.route("POST", BASE + "/user/finishonboard", AccountRoutes::finishOnboarding);
        server.route("POST", BASE + "/login", AccountRoutes::login);
        server.route("POST", BASE + "/login/fb", AccountRoutes::loginWithFacebook);
        server.route("POST", BASE + "/password/reset", AccountRoutes::requestPasswordReset);
        server.route("POST", BASE + "/password/change", AccountRoutes::changePasswordReset);
        server.route("POST", BASE + "/ping", AccountRoutes::ping);
        server.route("PUT", BASE + "/token/{user_id}/tokens", AccountRoutes::putToken);
        server.route("DELETE", BASE + "/token/{user_id}/areg", AccountRoutes::deleteRegId);
        server.route("POST", BASE + "/location", AccountRoutes::updateLocation);
        server.route("POST", BASE + "/funnel", AccountRoutes::funnel);
        server.route("POST", BASE + "/funnel/cancel", AccountRoutes::funnel);
        server.route("POST", BASE + "/journal/add", AccountRoutes::writeJournal);
        server.route("GET", BASE + "/info/latestversion", AccountRoutes::latestVersion);
        server.route("GET", BASE + "/info/sms", AccountRoutes::smsCopy);
        server.route("GET", BASE + "/info/phrases/withcustom", AccountRoutes::phrases);
        server.route("GET", BASE + "/info/perms/json", AccountRoutes::fbPermissions);
        server.route("GET", BASE + "/info/onboard", AccountRoutes::onboardSettings);
        server.route("POST", BASE + "/settings/{user_id}", AccountRoutes::storeSettings);
        server.route("GET", BASE + "/settings/{user_id}", AccountRoutes::fetchSettings);
        server.route("POST", BASE + "/sms/request", AccountRoutes::requestSms);
        server.route("POST", BASE + "/sms/verify", AccountRoutes::verifySms);
        server.route("GET", BASE + "/notifinbox", AccountRoutes::notificationInbox);
        server.route("GET", BASE + "/notifylist", AccountRoutes::fetchNotifyList);
        server.route("POST", BASE + "/notifylist", AccountRoutes::addNotifyList);
        server.route("DELETE", BASE + "/notifylist", AccountRoutes::removeNotifyList);
        server.route("POST", BASE + "/profile/bulk", AccountRoutes::profileBulk);
        server.route("GET", BASE + "/profile/gu/{user_id}", AccountRoutes::userProfile);
    }

    /** The token's user when it is the user the path names; otherwise 403. */
    static Store.User self(Req req) {
        Store.User me = req.user();
        if (!String.valueOf(me.id).equals(req.path("user_id"))) {
            throw new BackendServer.HttpError(Reply.error(403, "forbidden", "not your account"));
        }
        return me;
    }

    // ---- sign-up and login ----

    static Reply createUser(Req req) {
        JsonObject body = req.json();
        Store store = req.store;
        String username = str(body, "username", "").trim();
        String password = str(body, "password", "");
        String fbId = str(body, "fbid", null);
        if (username.isEmpty()) return Reply.fail("missing_username", "an e-mail address is required");
        if (password.isEmpty() && fbId == null) return Reply.fail("missing_password", "a password is required");
        if (store.userByName(username) != null) {
            return Reply.fail("user_exists", "an account with this e-mail already exists");
        }
        Store.User user = store.addUser(username, password);
        user.fbId = fbId;
        user.fbAccessToken = str(body, "fbaccess_token", null);
        user.countryCode = str(body, "country_code", "");
        applyProfile(user, obj(body, "user_profile"));
        JsonObject reply = result("ok");
        reply.addProperty("message", "account created");
        reply.addProperty("user_id", user.id);
        return Reply.json(reply);
    }

    private static void applyProfile(Store.User user, JsonObject profile) {
        if (profile == null) return;
        user.firstName = str(profile, "first_name", user.firstName);
        user.lastName = str(profile, "last_name", user.lastName);
        user.gender = str(profile, "gender", user.gender);
        user.birthday = str(profile, "birthday", user.birthday);
        user.relationshipStatus = str(profile, "relationship_status", user.relationshipStatus);
        user.countryCode = str(profile, "country_code", user.countryCode);
    }

    static Reply login(Req req) {
        JsonObject body = req.json();
        Store.User user = req.store.userByName(str(body, "username", null));
        if (user == null || !user.password.equals(str(body, "password", null))) {
            return Reply.fail("invalid_credentials", "wrong e-mail or password");
        }
        return Reply.json(loginReply(req.store, user));
    }

    static Reply loginWithFacebook(Req req) {
        JsonObject body = req.json();
        String fbId = str(body, "fbid", null);
        String fbToken = str(body, "fbaccess_token", null);
        for (Store.User user : req.store.users.values()) {
            if (user.deleted || user.fbId == null) continue;
            if (user.fbId.equals(fbId) || (fbId == null && fbToken != null && fbToken.equals(user.fbAccessToken))) {
                if (fbToken != null) user.fbAccessToken = fbToken;
                return Reply.json(loginReply(req.store, user));
            }
        }
        return Reply.fail("no_user", "no account is linked to this Facebook user");
    }

    /** {result, token, user:{id, celebrity, phone_number?, fbid?, fbaccess_token?, user_profile}} */
    static JsonObject loginReply(Store store, Store.User user) {
        JsonObject reply = result("ok");
        reply.addProperty("token", store.issueToken(user));
        JsonObject object = new JsonObject();
        object.addProperty("id", user.id);
        object.addProperty("celebrity", false);
        if (user.phoneNumber != null) object.addProperty("phone_number", user.phoneNumber);
        if (user.fbId != null) {
            object.addProperty("fbid", user.fbId);
            object.addProperty("fbaccess_token", user.fbAccessToken == null ? "" : user.fbAccessToken);
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("first_name", user.firstName);
        profile.addProperty("last_name", user.lastName);
        profile.addProperty("country_code", user.countryCode);
        profile.addProperty("birthday", user.birthday);
        profile.addProperty("gender", user.gender);
        if (user.phoneNumber != null) profile.addProperty("phone_number", user.phoneNumber);
        object.add("user_profile", profile);
        reply.add("user", object);
        return reply;
    }

    static Reply updateUser(Req req) {
        Store.User me = self(req);
        JsonObject body = req.json();
        applyProfile(me, obj(body, "user_profile"));
        applyProfile(me, body);
        return Reply.ok();
    }

    static Reply deleteUser(Req req) {
        Store.User me = self(req);
        me.deleted = true;
        req.store.revokeTokens(me);
        return Reply.ok();
    }

    /** Body {password (new), old_password?}; a given old password must match. */
    static Reply changePassword(Req req) {
        Store.User me = self(req);
        JsonObject body = req.json();
        String password = str(body, "password", str(body, "new_password", ""));
        String old = str(body, "old_password", null);
        if (old != null && !old.equals(me.password)) return Reply.fail("invalid_password", "the current password is wrong");
        if (password.isEmpty()) return Reply.fail("missing_password", "a new password is required");
        me.password = password;
        return Reply.ok("password changed");
    }

    static Reply finishOnboarding(Req req) {
        req.user().onboarded = true;
        return Reply.ok();
    }

    // ---- password reset ----

    static Reply requestPasswordReset(Req req) {
        String username = str(req.json(), "username", "");
        Store.User user = req.store.userByName(username);
        if (user == null) return Reply.fail("invalid_user", "invalid user");
        req.store.resetCodes.put(user.username.toLowerCase(Locale.US), req.store.randomDigits(6));
        return Reply.ok("reset code sent");
    }

    static Reply changePasswordReset(Req req) {
        JsonObject body = req.json();
        Store.User user = req.store.userByName(str(body, "username", ""));
        if (user == null) return Reply.fail("invalid_user", "invalid user");
        String key = user.username.toLowerCase(Locale.US);
        String code = req.store.resetCodes.get(key);
        if (code == null || !code.equals(str(body, "reset_token", "").trim())) {
            return Reply.fail("invalid_code", "invalid reset code");
        }
        String password = str(body, "password", "");
        if (password.isEmpty()) return Reply.fail("missing_password", "a new password is required");
        user.password = password;
        req.store.resetCodes.remove(key);
        return Reply.ok("password changed");
    }

    // ---- sms verification ----

    static Reply requestSms(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        String phone = str(body, "phone_number", "");
        if (Store.digits(phone).isEmpty()) return Reply.fail("invalid_phone", "a phone number is required");
        me.pendingPhone = phone;
        me.smsCode = req.store.randomDigits(4);
        return Reply.ok("verification code sent");
    }

    static Reply verifySms(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        String code = str(body, "code", "").trim();
        if (me.smsCode == null || !me.smsCode.equals(code)) return Reply.fail("invalid_code", "invalid verification code");
        me.phoneNumber = me.pendingPhone;
        me.phoneVerified = Store.now();
        me.smsCode = null;
        JsonObject reply = result("ok");
        reply.addProperty("message", "phone number verified");
        reply.addProperty("phone_number", me.phoneNumber);
        return Reply.json(reply);
    }

    // ---- tokens, ping, location, reports ----

    static Reply ping(Req req) {
        Store.User me = req.store.userForToken(req.token);
        if (me == null) return Reply.fail("unauthorized", "invalid token");
        return Reply.ok("valid token");
    }

    static Reply putToken(Req req) {
        Store.User me = self(req);
        String registrationId = str(req.json(), "android_reg", "");
        if (registrationId.isEmpty()) return Reply.fail("missing_registration", "android_reg is required");
        me.registrationIds.add(registrationId);
        return Reply.ok();
    }

    static Reply deleteRegId(Req req) {
        Store.User me = self(req);
        me.registrationIds.removeAll(req.qAll("android_reg"));
        return Reply.ok();
    }

    static Reply updateLocation(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        Double lat = dbl(body, "latitude");
        Double lng = dbl(body, "longitude");
        if (lat == null || lng == null) return Reply.fail("missing_location", "latitude and longitude are required");
        me.lat = lat;
        me.lng = lng;
        Double accuracy = dbl(body, "accuracy");
        me.accuracy = accuracy == null ? 0 : accuracy;
        me.locationTime = BackendServer.lng(body, "timestamp", Store.now());
        return Reply.ok();
    }

    static Reply funnel(Req req) {
        req.store.funnel.add(req.json());
        return Reply.ok();
    }

    static Reply writeJournal(Req req) {
        Store.User me = req.user();
        me.journal.add(str(req.json(), "entry", ""));
        return Reply.ok();
    }

    // ---- info ----

    static Reply latestVersion(Req req) {
        req.store.latestVersionChecks++;
        JsonObject reply = result("ok");
        reply.addProperty("latest_version", req.store.latestVersion);
        return Reply.json(reply);
    }

    static Reply smsCopy(Req req) {
        req.user();
        JsonObject reply = result("ok");
        JsonArray smses = new JsonArray();
        for (String copy : SMS_COPY) smses.add(text(copy));
        reply.add("smses", smses);
        return Reply.json(reply);
    }

    /** The shipped phrases, then the user's own earlier activities that are not among them. */
    static Reply phrases(Req req) {
        Store.User me = req.user();
        JsonArray phrases = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < PHRASES.length; i++) {
            phrases.add(phrase(i + 1, PHRASES[i][0], PHRASES[i][1], PHRASES[i][2], PHRASES[i][3]));
            seen.add(PHRASES[i][0].toLowerCase(Locale.US));
        }
        List<Store.Status> mine = new ArrayList<>();
        for (Store.Status status : req.store.statuses.values()) {
            if (status.senderId == me.id && !status.deleted) mine.add(0, status);
        }
        for (Store.Status status : mine) {
            String message = status.message.trim();
            if (message.isEmpty() || !seen.add(message.toLowerCase(Locale.US))) continue;
            phrases.add(phrase(status.id, message, "", CUSTOM_FG, CUSTOM_BG));
        }
        JsonObject reply = result("ok");
        reply.add("phrases", phrases);
        return Reply.json(reply);
    }

    private static JsonObject phrase(int id, String phrase, String keywords, String fg, String bg) {
        JsonObject object = new JsonObject();
        object.addProperty("phrase_id", id);
        object.addProperty("phrase", phrase);
        object.addProperty("keywords", keywords);
        object.addProperty("fgcolor", fg);
        object.addProperty("bgcolor", bg);
        return object;
    }

    static Reply fbPermissions(Req req) {
        JsonObject perms = new JsonObject();
        JsonArray read = new JsonArray();
        for (String perm : FB_READ_PERMS) read.add(text(perm));
        JsonArray write = new JsonArray();
        for (String perm : FB_WRITE_PERMS) write.add(text(perm));
        perms.add("readPerms", read);
        perms.add("writePerms", write);
        JsonObject reply = result("ok");
        reply.add("perms", perms);
        return Reply.json(reply);
    }

    static Reply onboardSettings(Req req) {
        JsonObject reply = result("ok");
        reply.addProperty("invite_setting", ONBOARD_INVITE_SETTING);
        return Reply.json(reply);
    }

    // ---- settings ----

    /** Body {settings:{name:bool}} or the names at the top level; stored names are merged. */
    static Reply storeSettings(Req req) {
        Store.User me = self(req);
        JsonObject body = req.json();
        JsonObject settings = obj(body, "settings");
        if (settings == null) settings = body;
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            String key = entry.getKey();
            if (key.equals("id") || key.equals("username") || key.equals("deviceid")) continue;
            me.settings.add(key, entry.getValue());
        }
        return Reply.ok();
    }

    static Reply fetchSettings(Req req) {
        Store.User me = self(req);
        JsonObject reply = result("ok");
        JsonObject settings = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : me.settings.entrySet()) {
            settings.add(entry.getKey(), entry.getValue());
        }
        reply.add("settings", settings);
        return Reply.json(reply);
    }

    // ---- notifications ----

    /** The user's notifications at or after "since" (seconds), newest first. */
    static Reply notificationInbox(Req req) {
        Store.User me = req.user();
        String sinceText = req.q("since");
        long since = 0;
        if (sinceText != null) {
            try {
                since = Long.parseLong(sinceText.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        JsonArray list = new JsonArray();
        List<Store.Notification> all = req.store.notifications;
        for (int i = all.size() - 1; i >= 0; i--) {
            Store.Notification notification = all.get(i);
            if (notification.userId != me.id || notification.timestamp < since) continue;
            JsonObject object = new JsonObject();
            object.addProperty("notification_id", notification.id);
            object.addProperty("timestamp", notification.timestamp);
            object.addProperty("action_button", notification.actionButton);
            object.addProperty("poll", notification.poll);
            if (notification.type != null) object.addProperty("type", notification.type);
            JsonObject data = new JsonObject();
            data.addProperty("gu_action", notification.guAction);
            data.addProperty("id", String.valueOf(notification.fromId));
            data.addProperty("status_id", notification.statusId);
            data.addProperty("message", notification.message);
            object.add("data", data);
            list.add(object);
        }
        JsonObject inbox = new JsonObject();
        inbox.add("notifications", list);
        JsonObject reply = result("ok");
        reply.add("notification_inbox", inbox);
        return Reply.json(reply);
    }

    // ---- notify list ----

    static Reply fetchNotifyList(Req req) {
        Store.User me = req.user();
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, Store.NotifyEntry> entry : me.notifyList.entrySet()) {
            if (req.store.user(entry.getKey()) == null) continue;
            JsonObject object = new JsonObject();
            object.addProperty("uid", String.valueOf(entry.getKey()));
            object.addProperty("notifiee_id", String.valueOf(entry.getValue().id));
            object.addProperty("source", entry.getValue().source);
            object.addProperty("created", entry.getValue().created);
            list.add(object);
        }
        JsonObject reply = result("ok");
        reply.add("notifylist", list);
        return Reply.json(reply);
    }

    /** Body {notifylist:[{uid, source}]}; answers the entry ids as {results:[{uid, notifiee_id}]}. */
    static Reply addNotifyList(Req req) {
        Store.User me = req.user();
        JsonArray results = new JsonArray();
        for (JsonElement element : arr(req.json(), "notifylist")) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            int userId = uid(item.get("uid"));
            if (req.store.user(userId) == null || userId == me.id) continue;
            Store.NotifyEntry entry = me.notifyList.get(userId);
            if (entry == null) {
                entry = new Store.NotifyEntry();
                entry.id = req.store.newNotifyEntryId();
                entry.created = Store.now();
                me.notifyList.put(userId, entry);
            }
            entry.source = integer(item, "source", 0);
            JsonObject object = new JsonObject();
            object.addProperty("uid", userId);
            object.addProperty("notifiee_id", entry.id);
            results.add(object);
        }
        JsonObject reply = result("ok");
        reply.add("results", results);
        return Reply.json(reply);
    }

    /** Body {notifylist:[uid]}. */
    static Reply removeNotifyList(Req req) {
        Store.User me = req.user();
        for (JsonElement element : arr(req.json(), "notifylist")) {
            int userId = element.isJsonObject() ? uid(element.getAsJsonObject().get("uid")) : uid(element);
            me.notifyList.remove(userId);
        }
        return Reply.ok();
    }

    // ---- profiles and pictures ----

    /**
     * One profile per requested id, in request order. Unknown ids get {"id"} alone (no
     * first_name), which the app reads as "unknown user".
     */
    static Reply profileBulk(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        boolean excludeBirthday = bool(body, "exclude_birthday", false);
        boolean excludeDistance = bool(body, "exclude_distance", false);
        JsonArray profiles = new JsonArray();
        for (JsonElement element : arr(body, "ids")) {
            int id = uid(element);
            Store.User user = req.store.user(id);
            if (user == null) {
                JsonObject unknown = new JsonObject();
                unknown.addProperty("id", element.isJsonPrimitive() ? element.getAsString() : String.valueOf(id));
                profiles.add(unknown);
            } else {
                profiles.add(profile(me, user, excludeBirthday, excludeDistance));
            }
        }
        JsonObject reply = result("ok");
        reply.add("profiles", profiles);
        return Reply.json(reply);
    }

    static JsonObject profile(Store.User me, Store.User user, boolean excludeBirthday, boolean excludeDistance) {
        JsonObject object = new JsonObject();
        object.addProperty("id", String.valueOf(user.id));
        object.addProperty("first_name", user.firstName);
        object.addProperty("last_name", user.lastName);
        if (!excludeBirthday) object.addProperty("birthday", user.birthday);
        if (!excludeDistance) {
            Double miles = Store.milesBetween(me, user);
            object.addProperty("distance", miles == null ? 0.0 : miles);
        }
        object.addProperty("joined", user.joined);
        object.addProperty("fb_id", fbIdNumber(user));
        object.addProperty("has_image", user.profileImage != null);
        object.add("image_info", imageInfo(user));
        return object;
    }

    static long fbIdNumber(Store.User user) {
        if (user.fbId == null) return 0;
        try {
            return Long.parseLong(user.fbId.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonObject imageInfo(Store.User user) {
        JsonObject info = new JsonObject();
        info.add("user_image_ts", num(user.profileImage == null ? 0 : user.profileImage.timestamp));
        info.add("cover_image_ts", num(user.coverImage == null ? 0 : user.coverImage.timestamp));
        return info;
    }

    static Reply userProfile(Req req) {
        Store.User me = req.user();
        Store.User user = req.store.user(req.pathInt("user_id"));
        if (user == null) return Reply.fail("no_user", "no such user");
        JsonObject profile = profile(me, user, false, false);
        profile.addProperty("gender", user.gender);
        JsonObject reply = result("ok");
        reply.add("profile", profile);
        return Reply.json(reply);
    }

    /** Body: the image bytes (TypedFile); the type is the request's Content-Type. */
    static Reply uploadPicture(Req req, boolean cover) {
        Store.User me = req.user();
        if (req.body.length == 0) return Reply.fail("missing_image", "no image sent");
        Store.Picture picture = new Store.Picture(req.body, imageType(req.contentType, req.body), Store.now());
        if (cover) {
            me.coverImage = picture;
        } else {
            me.profileImage = picture;
        }
        JsonObject reply = result("ok");
        reply.add("image_info", imageInfo(me));
        return Reply.json(reply);
    }

    static Reply servePicture(Req req, boolean cover) {
        Store.User user = req.store.user(req.pathInt("user_id"));
        Store.Picture picture = user == null ? null : cover ? user.coverImage : user.profileImage;
        if (picture == null) return Reply.error(404, "no_image", "no image");
        return Reply.bytes(picture.contentType, picture.data);
    }

    /** The sent Content-Type when it is an image type, else one read from the bytes. */
    static String imageType(String contentType, byte[] data) {
        String type = contentType == null ? "" : contentType.split(";")[0].trim();
        if (type.startsWith("image/")) return type;
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return "image/gif";
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') return "image/png";
        return "image/jpeg";
    }
}
