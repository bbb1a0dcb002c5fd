/*
 * Backend replacement for the app's own server and the web services it calls: the in-memory store
 * of users, tokens, statuses, comments, likes, images, notifications, notify lists, blocked users,
 * password reset and sms codes, and the reports the app sends. Tests read what a person would get
 * by mail or sms through the public accessors (e.g. BackendServer.store().resetCode(username)).
 */
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Store {

    /** How long a status stays current after its start time, in seconds. */
    static final long STATUS_LIFETIME = 24 * 60 * 60;
    /** Kind value of a blocked user in broadcastsettings/user. */
    static final int KIND_BLOCKED = -1;

    static class User {
        int id;
        String username;
        String password;
        String firstName = "";
        String lastName = "";
        String gender = "";
        String birthday = "";
        String countryCode = "";
        String relationshipStatus = "";
        String fbId;
        String fbAccessToken;
        String phoneNumber;
        long phoneVerified;
        String pendingPhone;
        String smsCode;
        long joined;
        boolean deleted;
        boolean onboarded;
        Double lat;
        Double lng;
        double accuracy;
        long locationTime;
        final Set<String> registrationIds = new LinkedHashSet<>();
        final JsonObject settings = new JsonObject();
        Picture profileImage;
        Picture coverImage;
        /** Notify list: user id -> entry. */
        final Map<Integer, NotifyEntry> notifyList = new LinkedHashMap<>();
        /** broadcastsettings/user: user id -> kind (-1 = blocked). */
        final Map<Integer, Integer> userSettings = new LinkedHashMap<>();
        /** Uploaded address book: phone string as uploaded -> its digits. */
        final Map<String, String> contacts = new LinkedHashMap<>();
        /** Users already matched to the address book, and new users marked read. */
        final Set<Integer> knownMatches = new LinkedHashSet<>();
        final List<String> journal = new ArrayList<>();

        String fullName() {
            return (firstName + " " + lastName).trim();
        }

        boolean blocks(int userId) {
            Integer kind = userSettings.get(userId);
            return kind != null && kind == KIND_BLOCKED;
        }
    }

    static class Picture {
        final byte[] data;
        final String contentType;
        final long timestamp;

        Picture(byte[] data, String contentType, long timestamp) {
            this.data = data;
            this.contentType = contentType;
            this.timestamp = timestamp;
        }
    }

    static class NotifyEntry {
        long id;
        int source;
        long created;
    }

    static class Recipient {
        int status;
        int src;
        long lastUpdated;
    }

    static class Poll {
        int value;
        int src;
        long lastUpdated;
    }

    static class ContactInvite {
        String number;
        String firstName;
        String lastName;
        int status;
        int src;
    }

    static class Status {
        int id;
        int senderId;
        String message = "";
        long timeCreated;
        long lastActivity;
        long startTime;
        long endTime;
        Double lat;
        Double lng;
        boolean hasPlace;
        double placeLat;
        double placeLng;
        String placeName = "";
        String placeAddress = "";
        String photoReference = "";
        boolean isPublic;
        long blastId;
        int coverImageId;
        boolean deleted;
        final Map<Integer, Recipient> recipients = new LinkedHashMap<>();
        final List<ContactInvite> contacts = new ArrayList<>();
        final Map<Integer, Poll> poll = new LinkedHashMap<>();
        final List<Integer> imageIds = new ArrayList<>();

        boolean isCurrent(long now) {
            return endTime > now;
        }

        /** Where the status happens: its place, else where the sender was. */
        Double[] location() {
            if (hasPlace) return new Double[]{placeLat, placeLng};
            if (lat != null && lng != null) return new Double[]{lat, lng};
            return null;
        }
    }

    static class Image {
        int id;
        int statusId;
        int uploaderId;
        String url;
        String contentType;
        byte[] data;
    }

    static class Comment {
        long id;
        int statusId;
        int commenterId;
        long timestamp;
        String type;
        String text;
        JsonObject mentions;
        JsonObject meta;
    }

    static class Notification {
        long id;
        int userId;
        long timestamp;
        String guAction;
        int fromId;
        long statusId;
        String message;
        boolean actionButton;
        boolean poll;
        String type;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new LinkedHashMap<>();
    /** Lower-cased username -> reset code. */
    final Map<String, String> resetCodes = new LinkedHashMap<>();
    final Map<Integer, Status> statuses = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Image> images = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<JsonObject> funnel = new ArrayList<>();
    final List<JsonObject> flags = new ArrayList<>();
    /** The app's own versionName (AndroidManifest), so the version gate stays closed by default. */
    String latestVersion = "1.0";
    int latestVersionChecks;

    private int nextUserId = 1001;
    private int nextStatusId = 5001;
    private int nextImageId = 7001;
    private long nextCommentId = 9001;
    private long nextNotificationId = 1;
    private long nextNotifyEntryId = 1;
    private final SecureRandom random = new SecureRandom();

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- users and tokens ----

    User addUser(String username, String password) {
        User user = new User();
        user.id = nextUserId++;
        user.username = username;
        user.password = password;
        user.joined = now();
        users.put(user.id, user);
        return user;
    }

    /** A live (not deleted) user, or null. */
    User user(int id) {
        User user = users.get(id);
        return user == null || user.deleted ? null : user;
    }

    User userByName(String username) {
        if (username == null) return null;
        for (User user : users.values()) {
            if (!user.deleted && user.username.equalsIgnoreCase(username.trim())) return user;
        }
        return null;
    }

    User userForToken(String token) {
        if (token == null) return null;
        Integer id = tokens.get(token);
        return id == null ? null : user(id);
    }

    String issueToken(User user) {
        String token = randomHex(16);
        tokens.put(token, user.id);
        return token;
    }

    void revokeTokens(User user) {
        tokens.values().removeIf(id -> id == user.id);
    }

    String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder builder = new StringBuilder();
        for (byte b : data) builder.append(String.format("%02x", b));
        return builder.toString();
    }

    String randomDigits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) builder.append(random.nextInt(10));
        return builder.toString();
    }

    int newStatusId() {
        return nextStatusId++;
    }

    int newImageId() {
        return nextImageId++;
    }

    long newCommentId() {
        return nextCommentId++;
    }

    long newNotifyEntryId() {
        return nextNotifyEntryId++;
    }

    // ---- statuses ----

    /** A status that exists, is not deleted and whose sender still exists, or null. */
    Status status(int id) {
        Status status = statuses.get(id);
        if (status == null || status.deleted || user(status.senderId) == null) return null;
        return status;
    }

    /** Whether the status concerns the user: sent, tagged in, or asked (poll). */
    static boolean involves(Status status, int userId) {
        return status.senderId == userId || status.recipients.containsKey(userId) || status.poll.containsKey(userId);
    }

    /** Whether the user may see the status: it concerns them or is public, and its sender isn't blocked. */
    boolean canSee(User user, Status status) {
        if (status.senderId != user.id && user.blocks(status.senderId)) return false;
        return involves(status, user.id) || status.isPublic;
    }

    /** Comments of a status, oldest first. */
    List<Comment> commentsOf(int statusId) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : comments.values()) {
            if (comment.statusId == statusId) list.add(comment);
        }
        return list;
    }

    // ---- notifications ----

    /**
     * Stores a notification for userId about something fromId did. Nothing is stored for the
     * actor himself, for unknown users, or when the receiver blocked the actor.
     */
    void notify(int userId, int fromId, String guAction, long statusId, String message,
                boolean actionButton, boolean poll, String type) {
        User receiver = user(userId);
        if (receiver == null || userId == fromId || receiver.blocks(fromId)) return;
        Notification notification = new Notification();
        notification.id = nextNotificationId++;
        notification.userId = userId;
        notification.timestamp = now();
        notification.guAction = guAction;
        notification.fromId = fromId;
        notification.statusId = statusId;
        notification.message = message;
        notification.actionButton = actionButton;
        notification.poll = poll;
        notification.type = type;
        notifications.add(notification);
    }

    // ---- geography and phones ----

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double earthMiles = 3958.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return earthMiles * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Miles between two users' last known locations, or null when one is unknown. */
    static Double milesBetween(User a, User b) {
        if (a == null || b == null || a.lat == null || b.lat == null) return null;
        return miles(a.lat, a.lng, b.lat, b.lng);
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Two phone numbers match when their last ten digits (or all, when shorter) agree. */
    static boolean samePhone(String digitsA, String digitsB) {
        if (digitsA.isEmpty() || digitsB.isEmpty()) return false;
        String a = digitsA.length() > 10 ? digitsA.substring(digitsA.length() - 10) : digitsA;
        String b = digitsB.length() > 10 ? digitsB.substring(digitsB.length() - 10) : digitsB;
        return a.equals(b);
    }

    /** Users (other than exceptId) whose verified phone matches the given number. */
    List<User> usersWithPhone(String phone, int exceptId) {
        List<User> list = new ArrayList<>();
        String wanted = digits(phone);
        for (User user : users.values()) {
            if (user.deleted || user.id == exceptId || user.phoneNumber == null) continue;
            if (samePhone(digits(user.phoneNumber), wanted)) list.add(user);
        }
        return list;
    }

    // ---- accessors for tests ----

    /** The password reset code sent to this username (the e-mail a person would read), or null. */
    public synchronized String resetCode(String username) {
        return username == null ? null : resetCodes.get(username.trim().toLowerCase(Locale.US));
    }

    /** The sms verification code last sent to this user's phone, or null. */
    public synchronized String smsCode(String username) {
        User user = userByName(username);
        return user == null ? null : user.smsCode;
    }

    /** The id of the user with this username, or null. */
    public synchronized String userId(String username) {
        User user = userByName(username);
        return user == null ? null : String.valueOf(user.id);
    }

    /** The version GET info/latestversion reports. */
    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** Push registration ids the user's devices stored with PUT token/{id}/tokens. */
    public synchronized List<String> registrationIds(String userId) {
        User user = users.get(Integer.valueOf(userId));
        return user == null ? new ArrayList<String>() : new ArrayList<>(user.registrationIds);
    }

    /** The user's last location from POST location (or a status post): {lat, lng}, or null. */
    public synchronized double[] location(String userId) {
        User user = users.get(Integer.valueOf(userId));
        return user == null || user.lat == null ? null : new double[]{user.lat, user.lng};
    }

    /** Bodies of POST funnel and funnel/cancel, as JSON text, oldest first. */
    public synchronized List<String> funnelEvents() {
        List<String> list = new ArrayList<>();
        for (JsonObject event : funnel) list.add(event.toString());
        return list;
    }

    /** Bodies of POST flag (reports of statuses and images), as JSON text. */
    public synchronized List<String> flags() {
        List<String> list = new ArrayList<>();
        for (JsonObject flag : flags) list.add(flag.toString());
        return list;
    }

    /**
     * The push data GCM carries to the user's devices for each notification stored for them,
     * oldest first, as string values (as GCM delivers them).
     */
    public synchronized List<Map<String, String>> pushes(String userId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Notification notification : notifications) {
            if (notification.userId != Integer.parseInt(userId)) continue;
            Map<String, String> data = new LinkedHashMap<>();
            data.put("gu_action", notification.guAction);
            data.put("message", notification.message);
            data.put("notification_id", String.valueOf(notification.id));
            data.put("id", String.valueOf(notification.fromId));
            data.put("status_id", String.valueOf(notification.statusId));
            data.put("poll", String.valueOf(notification.poll));
            data.put("action_button", String.valueOf(notification.actionButton));
            if (notification.type != null) data.put("type", notification.type);
            list.add(data);
        }
        return list;
    }

    /** How many times GET info/latestversion was answered. */
    public synchronized int latestVersionChecks() {
        return latestVersionChecks;
    }
}
