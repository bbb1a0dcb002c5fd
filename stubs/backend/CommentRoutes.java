/*
 * Backend replacement for the app's own server and the web services it calls: comment routes
 * (post, edit, delete, one thread, threads in bulk). A comment tells the status sender and the
 * earlier commenters; people @-mentioned in it get a mention instead.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import static backend.BackendServer.BASE;
import static backend.BackendServer.Reply;
import static backend.BackendServer.Req;
import static backend.BackendServer.arr;
import static backend.BackendServer.has;
import static backend.BackendServer.integer;
import static backend.BackendServer.lng;
import static backend.BackendServer.obj;
import static backend.BackendServer.result;
import static backend.BackendServer.str;
import static backend.BackendServer.uid;

class CommentRoutes {

    static void register(BackendServer server) {
        server.route("POST", BASE + "/comment", CommentRoutes::postComment);
        server.route("PUT", BASE + "/comment/comment/{comment_id}", CommentRoutes::editComment);
        server.route("DELETE", BASE + "/comment/comment/{comment_id}", CommentRoutes::deleteComment);
        server.route("GET", BASE + "/comment/thread/{status_id}", CommentRoutes::thread);
        server.route("POST", BASE + "/comment/thread/bulk", CommentRoutes::threadBulk);
    }

    /** {comment_id, status_id, commenter_id, timestamp, type, comment, mentions?, meta?} */
    static JsonObject commentJson(Store.Comment comment) {
        JsonObject object = new JsonObject();
        object.addProperty("comment_id", comment.id);
        object.addProperty("status_id", comment.statusId);
        object.addProperty("commenter_id", comment.commenterId);
        object.addProperty("timestamp", comment.timestamp);
        object.addProperty("type", comment.type);
        object.addProperty("comment", comment.text);
        if (comment.mentions != null) object.add("mentions", comment.mentions);
        if (comment.meta != null) object.add("meta", comment.meta);
        return object;
    }

    /** Body {status_id, comment, type? (text when absent), meta?, mentions?{people:[{id,…}], places}}. */
    static Reply postComment(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        Store store = req.store;
        Store.Status status = StatusRoutes.visibleStatus(req, me, integer(body, "status_id", -1));
        Store.Comment comment = new Store.Comment();
        comment.id = store.newCommentId();
        comment.statusId = status.id;
        comment.commenterId = me.id;
        comment.timestamp = Store.now();
        comment.type = str(body, "type", "text");
        comment.text = str(body, "comment", "");
        comment.mentions = obj(body, "mentions");
        comment.meta = obj(body, "meta");

        Set<Integer> mentioned = mentionedUsers(comment.mentions);
        Set<Integer> told = new LinkedHashSet<>();
        told.add(status.senderId);
        for (Store.Comment earlier : store.commentsOf(status.id)) told.add(earlier.commenterId);
        store.comments.put(comment.id, comment);
        status.lastActivity = comment.timestamp;

        String what = comment.type.equals("text") ? ": " + comment.text : " a picture";
        for (Integer userId : mentioned) {
            Store.User user = store.user(userId);
            if (user == null || !store.canSee(user, status)) continue;
            store.notify(userId, me.id, "view_mention", status.id,
                    StatusRoutes.bold(me) + " mentioned you on *" + status.message + "*" + what, false, false, null);
        }
        for (Integer userId : told) {
            if (mentioned.contains(userId)) continue;
            store.notify(userId, me.id, "view_comment_thread", status.id,
                    StatusRoutes.bold(me) + (comment.type.equals("text") ? " commented on *" : " posted on *")
                            + status.message + "*" + what, false, false, null);
        }
        JsonObject reply = result("ok");
        reply.addProperty("comment_id", comment.id);
        return Reply.json(reply);
    }

    static Set<Integer> mentionedUsers(JsonObject mentions) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonElement element : arr(mentions, "people")) {
            if (element.isJsonObject()) {
                int id = uid(element.getAsJsonObject().get("id"));
                if (id > 0) ids.add(id);
            }
        }
        return ids;
    }

    /** Body {status_id, comment, mentions?}; only the commenter may edit. */
    static Reply editComment(Req req) {
        Store.User me = req.user();
        Store.Comment comment = req.store.comments.get(commentId(req));
        if (comment == null || comment.commenterId != me.id) return Reply.fail("not_allowed", "not your comment");
        JsonObject body = req.json();
        comment.text = str(body, "comment", comment.text);
        if (has(body, "mentions")) comment.mentions = obj(body, "mentions");
        return Reply.ok();
    }

    /** The commenter or the status sender may delete. */
    static Reply deleteComment(Req req) {
        Store.User me = req.user();
        Store.Comment comment = req.store.comments.get(commentId(req));
        if (comment == null) return Reply.fail("not_found", "no such comment");
        Store.Status status = req.store.statuses.get(comment.statusId);
        if (comment.commenterId != me.id && (status == null || status.senderId != me.id)) {
            return Reply.fail("not_allowed", "not your comment");
        }
        req.store.comments.remove(comment.id);
        return Reply.ok();
    }

    private static long commentId(Req req) {
        try {
            return Long.parseLong(req.path("comment_id"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static Reply thread(Req req) {
        Store.User me = req.user();
        Store.Status status = StatusRoutes.visibleStatus(req, me, req.pathInt("status_id"));
        JsonObject thread = new JsonObject();
        thread.addProperty("status_id", status.id);
        thread.add("comments", comments(req.store, status.id, 0));
        JsonObject reply = result("ok");
        reply.add("thread", thread);
        return Reply.json(reply);
    }

    /** Body {status_ids:[id], since:{"<id>": last comment id}}: newer comments per visible status. */
    static Reply threadBulk(Req req) {
        Store.User me = req.user();
        JsonObject body = req.json();
        JsonObject since = obj(body, "since");
        JsonObject byStatus = new JsonObject();
        for (JsonElement element : arr(body, "status_ids")) {
            Store.Status status = req.store.status(uid(element));
            if (status == null || !req.store.canSee(me, status)) continue;
            JsonObject thread = new JsonObject();
            thread.add("comments", comments(req.store, status.id, lng(since, String.valueOf(status.id), 0)));
            byStatus.add(String.valueOf(status.id), thread);
        }
        JsonObject reply = result("ok");
        reply.add("comments", byStatus);
        return Reply.json(reply);
    }

    private static JsonArray comments(Store store, int statusId, long afterId) {
        JsonArray list = new JsonArray();
        for (Store.Comment comment : store.commentsOf(statusId)) {
            if (comment.id > afterId) list.add(commentJson(comment));
        }
        return list;
    }
}
