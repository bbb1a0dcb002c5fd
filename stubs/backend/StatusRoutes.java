/*
 * Backend replacement for the app's own server and the web services it calls: status routes
 * (create, edit, fetch, delete, untag, end, inbox, discover, bulk, likes, answers, rebroadcast,
 * pictures and their files, history). Invitees and asked friends see a status in their inbox;
 * public statuses show in discover to others near the requester's latitude/longitude.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.BASE;
import static backend.BackendServer.Reply;
import static backend.BackendServer.Req;
import static backend.BackendServer.arr;
import static backend.BackendServer.bool;
import static backend.BackendServer.dbl;
import static backend.BackendServer.has;
import static backend.BackendServer.integer;
import static backend.BackendServer.lng;
import static backend.BackendServer.result;
import static backend.BackendServer.str;
import static backend.BackendServer.uid;

class StatusRoutes {

    /** Public statuses farther than this from the requester stay out of discover. */
    static final double DISCOVER_RADIUS_MILES = 50;

    static void register(BackendServer server) {
        server.route("POST", BASE + "/status", StatusRoutes::sendStatus);
        server.route("PUT", BASE + "/status", StatusRoutes::updateStatus);
        server.route("GET", BASE + "/status/inbox", StatusRoutes::inbox);
        server.route("GET", BASE + "/status/discover", StatusRoutes::discover);
        server.route("POST", BASE + "/status/bulk", StatusRoutes::bulk);
        server.route("GET", BASE + "/status/{status_id}", StatusRoutes::fetchStatus);
        server.route("DELETE", BASE + "/status/{status_id}", StatusRoutes::deleteStatus);
        server.route("DELETE", BASE + "/status/remove/{status_id}", StatusRoutes::removeStatus);
        server.route("DELETE", BASE + "/status/end/{status_id}", StatusRoutes::endStatus);
        server.route("PUT", BASE + "/status/like/{status_id}", StatusRoutes::like);
        server.route("PUT", BASE + "/status/recipient/{status_id}", StatusRoutes::respond);
        server.route("POST", BASE + "/status/rebroadcast", StatusRoutes::rebroadcast);
        server.route("POST", BASE + "/status/{status_id}/picture", StatusRoutes::uploadPicture);
        server.route("PUT", BASE + "/status/{status_id}/picture/add", StatusRoutes::addPicture);
        server.route("GET", BASE + "/status/{status_id}/picture/{image_id}", StatusRoutes::servePicture);
        server.route("GET", BASE + "/status/{status_id}/picture/{image_id}/{file}", StatusRoutes::servePicture);
        server.route("GET", BASE + "/broadcast/broadcasts", StatusRoutes::history);
        server.route("GET", BASE + "/broadcast/broadcasts/{user_id}", StatusRoutes::history);
    }

    // ---- the status object ----

    /**
     * The status as the app's parsers read it. recipient_status and contacts come before images,
     * and each image lists id and image_id before image_url, as StatusInboxTask needs.
     */
    static JsonObject statusJson(Store store, Store.Status status, Store.User me, Double[] from) {
        JsonObject object = new JsonObject();
        object.addProperty("id", status.senderId);
        object.addProperty("status_id", status.id);
        object.addProperty("message", status.message);
        object.addProperty("time_created", status.timeCreated);
        object.addProperty("last_activity", status.lastActivity);
        object.addProperty("last_updated", status.lastActivity);
        object.addProperty("start_time", status.startTime);
        object.addProperty("end_time", status.endTime);
        if (status.lat != null && status.lng != null) {
            object.addProperty("latitude", status.lat);
            object.addProperty("longitude", status.lng);
        }
        if (status.hasPlace) {
            object.addProperty("slatitude", status.placeLat);
            object.addProperty("slongitude", status.placeLng);
            object.addProperty("slocation", status.placeName);
            object.addProperty("saddress", status.placeAddress);
            object.addProperty("photo_reference_id", status.photoReference);
        }
        Double miles = distance(status, from);
        object.addProperty("distance", miles == null ? 0.0 : miles);
        object.addProperty("cover_image_id", status.coverImageId);
        object.addProperty("show_in_public", status.isPublic);
        object.addProperty("muted", false);
        JsonObject settings = new JsonObject();
        settings.addProperty("GUPushNotificationsEnabled",
                bool(me.settings, "GUPushNotificationsEnabled", bool(me.settings, "RemoteNotificationsAuthorized", true)));
        settings.addProperty("GUAutoSaveGroupUpImages", bool(me.settings, "GUAutoSaveGroupUpImages", true));
        object.add("settings", settings);

        JsonObject recipients = new JsonObject();
        for (Map.Entry<Integer, Store.Recipient> entry : status.recipients.entrySet()) {
            if (store.user(entry.getKey()) == null) continue;
            JsonObject recipient = new JsonObject();
            recipient.addProperty("id", entry.getKey());
            recipient.addProperty("status", entry.getValue().status);
            recipient.addProperty("last_updated", entry.getValue().lastUpdated);
            recipient.addProperty("src", entry.getValue().src);
            recipients.add(String.valueOf(entry.getKey()), recipient);
        }
        object.add("recipient_status", recipients);

        JsonArray contacts = new JsonArray();
        for (Store.ContactInvite invite : status.contacts) {
            JsonObject contact = new JsonObject();
            contact.addProperty("phonehash", Store.digits(invite.number));
            contact.addProperty("status", invite.status);
            contact.addProperty("first_name", invite.firstName);
            contact.addProperty("last_name", invite.lastName);
            contact.addProperty("src", invite.src);
            contacts.add(contact);
        }
        object.add("contacts", contacts);

        JsonArray poll = new JsonArray();
        for (Map.Entry<Integer, Store.Poll> entry : status.poll.entrySet()) {
            if (store.user(entry.getKey()) == null) continue;
            JsonObject recipient = new JsonObject();
            recipient.addProperty("id", entry.getKey());
            recipient.addProperty("value", entry.getValue().value);
            recipient.addProperty("src", entry.getValue().src);
            poll.add(recipient);
        }
        object.add("poll_recipients", poll);

        JsonArray images = new JsonArray();
        for (Integer imageId : status.imageIds) {
            Store.Image image = store.images.get(imageId);
            if (image == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", image.uploaderId);
            item.addProperty("image_id", image.id);
            item.addProperty("image_url", image.url);
            images.add(item);
        }
        object.add("images", images);

        JsonArray comments = new JsonArray();
        for (Store.Comment comment : store.commentsOf(status.id)) {
            comments.add(CommentRoutes.commentJson(comment));
        }
        JsonObject commentsObject = new JsonObject();
        commentsObject.add("comments", comments);
        object.add("comments", commentsObject);
        return object;
    }

    /** Miles from the given point to where the status happens, or null when either is unknown. */
    static Double distance(Store.Status status, Double[] from) {
        Double[] at = status.location();
        if (from == null || at == null) return null;
        return Store.miles(from[0], from[1], at[0], at[1]);
    }

    static Double[] locationOf(Store.User user) {
        return user.lat == null ? null : new Double[]{user.lat, user.lng};
    }

    static Store.Status visibleStatus(Req req, Store.User me, int statusId) {
        Store.Status status = req.store.status(statusId);
        if (status == null || !req.store.canSee(me, status)) {
            throw new BackendServer.HttpError(Reply.fail("not_found", "no such GroupUp"));
        }
        return status;
    }

    static String bold(Store.User user) {
        return "**" + user.fullName() + "**";
    }

    // ---- create and edit ----

    static Reply sendStatus(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        Store store = req.store;
        long now = Store.now();
        Store.Status status = new Store.Status();
        status.id = store.newStatusId();
        status.senderId = me.id;
        status.message = str(body, "message", "");
        status.timeCreated = now;
        status.lastActivity = now;
        status.startTime = lng(body, "start_time", now);
        status.endTime = status.startTime + Store.STATUS_LIFETIME;
        status.lat = dbl(body, "latitude");
        status.lng = dbl(body, "longitude");
        if (status.lat != null && status.lng != null) {
            me.lat = status.lat;
            me.lng = status.lng;
            me.locationTime = now;
        }
        applyPlace(status, body);
        status.isPublic = bool(body, "show_in_public", false);
        status.blastId = lng(body, "blast_id", 0);
        addRecipients(store, status, me, arr(body, "broadcast_recipients"));
        addContacts(status, arr(body, "contacts"));
        for (JsonElement element : arr(body, "poll_recipients")) {
            if (!element.isJsonObject()) continue;
            int userId = uid(element.getAsJsonObject().get("id"));
            if (store.user(userId) == null || userId == me.id
                    || status.recipients.containsKey(userId) || status.poll.containsKey(userId)) continue;
            Store.Poll poll = new Store.Poll();
            poll.src = integer(element.getAsJsonObject(), "src", 0);
            poll.lastUpdated = now;
            status.poll.put(userId, poll);
            store.notify(userId, me.id, "view_status", status.id,
                    bold(me) + " wants to *" + status.message + "*", true, true, "new_poll");
        }
        store.statuses.put(status.id, status);
        JsonObject reply = result("ok");
        reply.addProperty("status_id", status.id);
        return Reply.json(reply);
    }

    private static void applyPlace(Store.Status status, JsonObject body) {
        Double placeLat = dbl(body, "slatitude");
        Double placeLng = dbl(body, "slongitude");
        if (placeLat == null || placeLng == null) return;
        status.hasPlace = true;
        status.placeLat = placeLat;
        status.placeLng = placeLng;
        status.placeName = str(body, "slocation", "");
        status.placeAddress = str(body, "saddress", "");
        status.photoReference = str(body, "photo_reference_id", "");
    }

    /** Tags users ({id, src}) who aren't tagged yet and tells each of them. */
    private static void addRecipients(Store store, Store.Status status, Store.User me, JsonArray list) {
        for (JsonElement element : list) {
            if (!element.isJsonObject()) continue;
            int userId = uid(element.getAsJsonObject().get("id"));
            if (store.user(userId) == null || userId == status.senderId || status.recipients.containsKey(userId)) {
                continue;
            }
            Store.Recipient recipient = new Store.Recipient();
            recipient.src = integer(element.getAsJsonObject(), "src", 0);
            recipient.lastUpdated = Store.now();
            status.recipients.put(userId, recipient);
            status.poll.remove(userId);
            store.notify(userId, me.id, "view_status", status.id,
                    bold(me) + " invited you to *" + status.message + "*", true, false, null);
        }
    }

    /** Address-book invitees ({number, first_name, last_name}) not invited yet. */
    private static void addContacts(Store.Status status, JsonArray list) {
        for (JsonElement element : list) {
            if (!element.isJsonObject()) continue;
            JsonObject contact = element.getAsJsonObject();
            String number = str(contact, "number", "");
            if (Store.digits(number).isEmpty()) continue;
            boolean known = false;
            for (Store.ContactInvite invite : status.contacts) {
                if (Store.samePhone(Store.digits(invite.number), Store.digits(number))) known = true;
            }
            if (known) continue;
            Store.ContactInvite invite = new Store.ContactInvite();
            invite.number = number;
            invite.firstName = str(contact, "first_name", "");
            invite.lastName = str(contact, "last_name", "");
            invite.src = 3;
            status.contacts.add(invite);
        }
    }

    static Reply updateStatus(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        Store.Status status = req.store.status(integer(body, "status_id", -1));
        if (status == null || status.senderId != me.id) return Reply.fail("not_allowed", "not your GroupUp");
        if (has(body, "message")) status.message = str(body, "message", status.message);
        Double lat = dbl(body, "latitude");
        Double lng = dbl(body, "longitude");
        if (lat != null && lng != null) {
            status.lat = lat;
            status.lng = lng;
        }
        applyPlace(status, body);
        if (has(body, "start_time")) {
            status.startTime = lng(body, "start_time", status.startTime);
            if (status.isCurrent(Store.now())) status.endTime = status.startTime + Store.STATUS_LIFETIME;
        }
        if (has(body, "cover_image_id")) {
            int coverId = integer(body, "cover_image_id", 0);
            if (status.imageIds.contains(coverId)) status.coverImageId = coverId;
        }
        status.lastActivity = Store.now();
        return Reply.ok();
    }

    // ---- fetch ----

    static Reply fetchStatus(Req req) {
        Store.User me = req.user();
        Store.Status status = visibleStatus(req, me, req.pathInt("status_id"));
        JsonObject reply = result("ok");
        reply.add("status", statusJson(req.store, status, me, locationOf(me)));
        return Reply.json(reply);
    }

    /** Current statuses the user sent, is tagged in or was asked about; latest activity first. */
    static Reply inbox(Req req) {
        Store.User me = req.user();
        long now = Store.now();
        List<Store.Status> list = new ArrayList<>();
        for (Store.Status status : req.store.statuses.values()) {
            if (req.store.status(status.id) == null || !status.isCurrent(now)) continue;
            if (Store.involves(status, me.id) && req.store.canSee(me, status)) list.add(status);
        }
        Collections.sort(list, new Comparator<Store.Status>() {
            @Override
            public int compare(Store.Status a, Store.Status b) {
                int byActivity = Long.compare(b.lastActivity, a.lastActivity);
                return byActivity != 0 ? byActivity : Integer.compare(b.id, a.id);
            }
        });
        JsonArray statuses = new JsonArray();
        for (Store.Status status : list) statuses.add(statusJson(req.store, status, me, locationOf(me)));
        JsonObject inbox = new JsonObject();
        inbox.add("statuses", statuses);
        JsonObject reply = result("ok");
        reply.add("status_inbox", inbox);
        return Reply.json(reply);
    }

    /**
     * Current public statuses of others within DISCOVER_RADIUS_MILES of the sent
     * latitude/longitude, nearest first. Without a known position: all of them, newest first.
     */
    static Reply discover(Req req) {
        Store.User me = req.user();
        Double lat = req.qDouble("latitude");
        Double lng = req.qDouble("longitude");
        if (lat != null && lng != null && !(lat == 0 && lng == 0)) {
            me.lat = lat;
            me.lng = lng;
            me.locationTime = Store.now();
        }
        final Double[] from = locationOf(me);
        long now = Store.now();
        final List<Store.Status> list = new ArrayList<>();
        for (Store.Status status : req.store.statuses.values()) {
            if (req.store.status(status.id) == null || !status.isCurrent(now) || !status.isPublic) continue;
            if (status.senderId == me.id || !req.store.canSee(me, status)) continue;
            if (from != null) {
                Double miles = distance(status, from);
                if (miles == null || miles > DISCOVER_RADIUS_MILES) continue;
            }
            list.add(status);
        }
        Collections.sort(list, new Comparator<Store.Status>() {
            @Override
            public int compare(Store.Status a, Store.Status b) {
                if (from != null) {
                    int byDistance = Double.compare(distance(a, from), distance(b, from));
                    if (byDistance != 0) return byDistance;
                }
                return Integer.compare(b.id, a.id);
            }
        });
        JsonArray statuses = new JsonArray();
        for (Store.Status status : list) {
            JsonObject item = new JsonObject();
            item.addProperty("status_id", status.id);
            item.addProperty("id", status.senderId);
            Double miles = distance(status, from);
            item.addProperty("distance", miles == null ? 0.0 : miles);
            statuses.add(item);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.add("statuses", statuses);
        JsonObject reply = result("ok");
        reply.add("statuses", wrapper);
        return Reply.json(reply);
    }

    /** Body {status_ids:[id]}: the ones the user may see, in request order. */
    static Reply bulk(Req req) {
        Store.User me = req.user();
        JsonArray statuses = new JsonArray();
        for (JsonElement element : arr(req.json(), "status_ids")) {
            Store.Status status = req.store.status(uid(element));
            if (status == null || !req.store.canSee(me, status)) continue;
            statuses.add(statusJson(req.store, status, me, locationOf(me)));
        }
        JsonObject reply = result("ok");
        reply.add("statuses", statuses);
        return Reply.json(reply);
    }

    // ---- delete, untag, end ----

    static Reply deleteStatus(Req req) {
        Store.User me = req.user();
        Store.Status status = req.store.status(req.pathInt("status_id"));
        if (status == null || status.senderId != me.id) return Reply.fail("not_allowed", "not your GroupUp");
        status.deleted = true;
        return Reply.ok();
    }

    /** Untags the user from someone else's status. */
    static Reply removeStatus(Req req) {
        Store.User me = req.user();
        Store.Status status = req.store.status(req.pathInt("status_id"));
        if (status == null || status.senderId == me.id || !Store.involves(status, me.id)) {
            return Reply.fail("not_allowed", "you are not tagged in this GroupUp");
        }
        status.recipients.remove(me.id);
        status.poll.remove(me.id);
        return Reply.ok();
    }

    static Reply endStatus(Req req) {
        Store.User me = req.user();
        Store.Status status = req.store.status(req.pathInt("status_id"));
        if (status == null || status.senderId != me.id) return Reply.fail("not_allowed", "not your GroupUp");
        long now = Store.now();
        status.endTime = Math.min(status.endTime, now);
        status.lastActivity = now;
        return Reply.ok();
    }

    // ---- likes and answers ----

    /** Likes the status; the sender is told of a new like. */
    static Reply like(Req req) {
        Store.User me = req.user();
        Store.Status status = visibleStatus(req, me, req.pathInt("status_id"));
        Store.Poll poll = status.poll.get(me.id);
        boolean wasLiked = poll != null && poll.value == 1;
        if (poll == null) {
            poll = new Store.Poll();
            Store.Recipient recipient = status.recipients.get(me.id);
            poll.src = recipient != null ? recipient.src : 7;
            status.poll.put(me.id, poll);
        }
        poll.value = 1;
        poll.lastUpdated = Store.now();
        status.lastActivity = Store.now();
        if (!wasLiked) {
            req.store.notify(status.senderId, me.id, "view_status", status.id,
                    bold(me) + " likes your GroupUp *" + status.message + "*", false, true, "like_own");
        }
        return Reply.ok();
    }

    /** Body {status:int}: the tagged user's answer (RSVP_STATUS). */
    static Reply respond(Req req) {
        Store.User me = req.user();
        Store.Status status = visibleStatus(req, me, req.pathInt("status_id"));
        Store.Recipient recipient = status.recipients.get(me.id);
        if (recipient == null) return Reply.fail("not_allowed", "you are not tagged in this GroupUp");
        recipient.status = integer(req.json(), "status", recipient.status);
        recipient.lastUpdated = Store.now();
        status.lastActivity = Store.now();
        return Reply.ok();
    }

    /** Body {status_id, broadcast_recipients:[{id, src}], contacts:[{number, first_name, last_name}]}. */
    static Reply rebroadcast(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        Store.Status status = visibleStatus(req, me, integer(body, "status_id", -1));
        addRecipients(req.store, status, me, arr(body, "broadcast_recipients"));
        addContacts(status, arr(body, "contacts"));
        status.lastActivity = Store.now();
        return Reply.ok();
    }

    // ---- pictures ----

    /** Body: the image bytes. Query: set_cover, replace_cover_image, filename, width, height. */
    static Reply uploadPicture(Req req) {
        Store.User me = req.user();
        Store.Status status = visibleStatus(req, me, req.pathInt("status_id"));
        if (req.body.length == 0) return Reply.fail("missing_image", "no image sent");
        Store.Image image = new Store.Image();
        image.id = req.store.newImageId();
        image.statusId = status.id;
        image.uploaderId = me.id;
        image.contentType = AccountRoutes.imageType(req.contentType, req.body);
        image.data = req.body;
        // The URL ends in the sent file's extension (.../picture/5/image.gif): the app reads an
        // image comment's type from it.
        String filename = req.q("filename");
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        image.url = req.baseUrl + BASE + "/status/" + status.id + "/picture/" + image.id
                + (dot < 0 ? "" : "/image" + filename.substring(dot));
        addImage(req.store, status, image, "true".equalsIgnoreCase(req.q("set_cover")),
                "true".equalsIgnoreCase(req.q("replace_cover_image")));
        JsonObject reply = result("ok");
        reply.addProperty("image_id", image.id);
        reply.addProperty("image_url", image.url);
        return Reply.json(reply);
    }

    /** Body {url, "content-type", set_cover, replace_cover_image}: a picture held elsewhere (Giphy, Flickr). */
    static Reply addPicture(Req req) {
        Store.User me = req.user();
        Store.Status status = visibleStatus(req, me, req.pathInt("status_id"));
        JsonObject body = req.json();
        String url = str(body, "url", "");
        if (url.isEmpty()) return Reply.fail("missing_url", "no picture url sent");
        Store.Image image = new Store.Image();
        image.id = req.store.newImageId();
        image.statusId = status.id;
        image.uploaderId = me.id;
        image.contentType = str(body, "content-type", "image/jpeg");
        image.url = url;
        addImage(req.store, status, image, bool(body, "set_cover", false), bool(body, "replace_cover_image", false));
        JsonObject reply = result("ok");
        reply.addProperty("image_id", image.id);
        return Reply.json(reply);
    }

    private static void addImage(Store store, Store.Status status, Store.Image image, boolean setCover, boolean replaceCover) {
        store.images.put(image.id, image);
        if (setCover) {
            if (replaceCover && status.coverImageId != 0) {
                status.imageIds.remove(Integer.valueOf(status.coverImageId));
            }
            status.coverImageId = image.id;
        }
        status.imageIds.add(image.id);
        status.lastActivity = Store.now();
    }

    static Reply servePicture(Req req) {
        Store.Image image = req.store.images.get(req.pathInt("image_id"));
        if (image == null || image.data == null || image.statusId != req.pathInt("status_id")) {
            return Reply.error(404, "no_image", "no image");
        }
        return Reply.bytes(image.contentType, image.data);
    }

    // ---- history ----

    /**
     * Statuses the user (path, else the token's user) sent or is tagged in, that the requester may
     * see; newest first. current_statuses (not ended) on the first page only; archived ones paged by
     * start/length.
     */
    static Reply history(Req req) {
        Store.User me = req.user();
        Store.User target = me;
        if (req.path("user_id") != null) {
            target = req.store.user(req.pathInt("user_id"));
            if (target == null) return Reply.fail("no_user", "no such user");
        }
        int start = Math.max(0, req.qInt("start", 0));
        int length = Math.max(0, req.qInt("length", 25));
        long now = Store.now();
        int created = 0;
        int tagged = 0;
        List<Store.Status> list = new ArrayList<>();
        for (Store.Status status : req.store.statuses.values()) {
            if (req.store.status(status.id) == null) continue;
            boolean sent = status.senderId == target.id;
            boolean isTagged = status.recipients.containsKey(target.id);
            if (sent) created++;
            if (isTagged) tagged++;
            if ((sent || isTagged) && req.store.canSee(me, status)) list.add(status);
        }
        Collections.sort(list, new Comparator<Store.Status>() {
            @Override
            public int compare(Store.Status a, Store.Status b) {
                int byStart = Long.compare(b.startTime, a.startTime);
                return byStart != 0 ? byStart : Integer.compare(b.id, a.id);
            }
        });
        JsonArray current = new JsonArray();
        JsonArray archived = new JsonArray();
        int archivedIndex = 0;
        for (Store.Status status : list) {
            if (status.isCurrent(now)) {
                if (start == 0) current.add(statusJson(req.store, status, me, locationOf(me)));
            } else {
                if (archivedIndex >= start && archivedIndex < start + length) {
                    archived.add(statusJson(req.store, status, me, locationOf(me)));
                }
                archivedIndex++;
            }
        }
        JsonObject reply = result("ok");
        reply.addProperty("total_created", created);
        reply.addProperty("total_tagged", tagged);
        reply.add("current_statuses", current);
        reply.add("archived_statuses", archived);
        return Reply.json(reply);
    }
}
