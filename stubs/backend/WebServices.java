/*
 * Backend replacement for the app's own server and the web services it calls: the Google Places
 * text search and place photos, the Giphy search and the Flickr search, answered from a small data
 * set shipped here (places with coordinates, GIF and photo entries with tags). The images are
 * drawn in code (tiny JPEG/GIF files); nothing is fetched.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import static backend.BackendServer.Reply;
import static backend.BackendServer.Req;
import static backend.BackendServer.text;

/**
 * Routes set up by register answer each search by scanning the fixed arrays. words splits a query
 * into lowercase runs of letters or digits. Places needs every word in the name, address or types
 * (allIn), while Giphy and Flickr accept any word found in a title or tag (anyTag). Results carry
 * URLs on this same server that lead back to placePhoto, giphyFile or flickrFile, which look the
 * id up again. Every picture comes from image, which draws it once for each format, seed and size
 * and then serves the cached bytes.
 */
class WebServices {

    static class Place {
        final String id;
        final String name;
        final String address;
        final double lat;
        final double lng;
        final String[] types;

        Place(String id, String name, String address, double lat, double lng, String... types) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
            this.types = types;
        }

        String photoReference() {
            return "photo-" + id;
        }
    }

    /** A GIF (Giphy) or a photo (Flickr) entry. */
    static class Media {
        final String id;
        final String title;
        final String[] tags;

        Media(String id, String title, String... tags) {
            this.id = id;
            this.title = title;
            this.tags = tags;
        }
    }

    static final Place[] PLACES = {
            new Place("sf-ferry", "Ferry Building Marketplace", "1 Ferry Building, San Francisco, CA 94111, USA",
                    37.7955, -122.3937, "food", "market", "cafe"),
            new Place("sf-dolores", "Dolores Park", "Dolores St & 19th St, San Francisco, CA 94114, USA",
                    37.7596, -122.4269, "park"),
            new Place("sf-ggpark", "Golden Gate Park", "501 Stanyan St, San Francisco, CA 94117, USA",
                    37.7694, -122.4862, "park"),
            new Place("sf-mission-coffee", "Mission Street Coffee Roasters", "2400 Mission St, San Francisco, CA 94110, USA",
                    37.7590, -122.4190, "cafe", "coffee"),
            new Place("sf-courts", "Embarcadero Basketball Courts", "Embarcadero & Washington St, San Francisco, CA 94111, USA",
                    37.7966, -122.3965, "gym", "basketball", "sports"),
            new Place("ny-central", "Central Park", "New York, NY 10024, USA",
                    40.7829, -73.9654, "park"),
            new Place("ny-bryant", "Bryant Park", "6th Ave & W 42nd St, New York, NY 10018, USA",
                    40.7536, -73.9832, "park"),
            new Place("ny-water-coffee", "Water Street Coffee Bar", "120 Water St, New York, NY 10005, USA",
                    40.7060, -74.0060, "cafe", "coffee"),
            new Place("ny-riverside-cinema", "Riverside Cinema", "2566 Broadway, New York, NY 10025, USA",
                    40.7937, -73.9720, "movie_theater", "cinema", "movie"),
    };

    static final Media[] GIFS = {
            new Media("gif-dance", "dancing party", "dance", "party", "celebrate"),
            new Media("gif-cat", "cat high five", "cat", "cute", "highfive"),
            new Media("gif-coffee", "coffee time", "coffee", "morning", "cafe"),
            new Media("gif-thumbs", "thumbs up", "yes", "ok", "thumbs"),
            new Media("gif-beach", "beach waves", "beach", "summer", "ocean"),
            new Media("gif-dunk", "basketball dunk", "basketball", "sports", "dunk"),
    };

    static final Media[] PHOTOS = {
            new Media("9001001", "Sunset over the bay", "sunset", "beach", "ocean"),
            new Media("9001002", "Mountain trail", "mountain", "hiking", "nature"),
            new Media("9001003", "Latte art", "coffee", "cafe", "latte"),
            new Media("9001004", "City lights", "city", "night", "skyline"),
            new Media("9001005", "Picnic in the park", "park", "picnic", "summer"),
            new Media("9001006", "Pickup game", "basketball", "sports", "court"),
    };

    private static final Map<String, byte[]> IMAGE_CACHE = new HashMap<>();

    static void register(BackendServer server) {
        server.route("GET", "/places/textsearch/json", WebServices::placesTextSearch);
        server.route("GET", "/places/photo", WebServices::placePhoto);
        server.route("GET", "/giphy/search", WebServices::giphySearch);
        server.route("GET", "/giphy/media/{gif_id}/{file}", WebServices::giphyFile);
        server.route("GET", "/flickr/search", WebServices::flickrSearch);
        server.route("GET", "/flickr/photo/{file}", WebServices::flickrFile);
        server.route("GET", "/facebook/picture/{user_id}", WebServices::facebookPicture);
    }

    // ---- matching ----

    static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        if (query == null) return words;
        for (String word : query.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    /** Every word occurs in the text. */
    static boolean allIn(List<String> words, String text) {
        String haystack = text.toLowerCase(Locale.US);
        for (String word : words) {
            if (!haystack.contains(word)) return false;
        }
        return true;
    }

    /** Some word occurs in one of the tags (or the title). */
    static boolean anyTag(List<String> words, Media media) {
        for (String word : words) {
            if (media.title.toLowerCase(Locale.US).contains(word)) return true;
            for (String tag : media.tags) {
                if (tag.contains(word) || word.contains(tag)) return true;
            }
        }
        return false;
    }

    // ---- Places ----

    /** query=…&location=lat,lng: places whose name, address or type holds every word, nearest first. */
    static Reply placesTextSearch(Req req) {
        List<String> words = words(req.q("query"));
        final double[] from = parseLocation(req.q("location"));
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            if (allIn(words, place.name + " " + place.address + " " + String.join(" ", place.types))) found.add(place);
        }
        if (from != null) {
            // Results come strictly nearest first, while Google's text search ranks by relevance
            // and uses the location only as a bias.
            Collections.sort(found, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Double.compare(Store.miles(from[0], from[1], a.lat, a.lng),
                            Store.miles(from[0], from[1], b.lat, b.lng));
                }
            });
        }
        JsonArray results = new JsonArray();
        for (Place place : found) {
            JsonObject object = new JsonObject();
            object.addProperty("place_id", place.id);
            object.addProperty("name", place.name);
            object.addProperty("formatted_address", place.address);
            JsonObject location = new JsonObject();
            location.addProperty("lat", place.lat);
            location.addProperty("lng", place.lng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            object.add("geometry", geometry);
            JsonArray types = new JsonArray();
            for (String type : place.types) types.add(text(type));
            object.add("types", types);
            JsonArray photos = new JsonArray();
            JsonObject photo = new JsonObject();
            photo.addProperty("photo_reference", place.photoReference());
            // The photo size is always 64x48 and no next_page_token is ever sent, so every match
            // arrives in one page, unlike Google's paged results.
            photo.addProperty("height", 48);
            photo.addProperty("width", 64);
            photos.add(photo);
            object.add("photos", photos);
            results.add(object);
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return Reply.json(reply);
    }

    static double[] parseLocation(String location) {
        if (location == null) return null;
        String[] parts = location.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Reply placePhoto(Req req) {
        // Google's photo endpoint requires maxwidth or maxheight, but both are ignored here and
        // the picture is always 64x48.
        String reference = req.q("photoreference");
        for (Place place : PLACES) {
            if (place.photoReference().equals(reference)) {
                return Reply.bytes("image/jpeg", image("jpg", place.id, 64, 48));
            }
        }
        return Reply.error(404, "not_found", "no such photo");
    }

    /** The Facebook profile picture the stand-in Graph API's "me/picture" points at. */
    static Reply facebookPicture(Req req) {
        return Reply.bytes("image/jpeg", image("jpg", "facebook-" + req.path("user_id"), 200, 200));
    }

    // ---- Giphy ----

    /** q=…&limit=n: GIFs with a matching tag, as data[].images.{fixed_width_downsampled,original}. */
    static Reply giphySearch(Req req) {
        List<String> words = words(req.q("q"));
        int limit = req.qInt("limit", 25);
        JsonArray data = new JsonArray();
        for (Media gif : GIFS) {
            if (data.size() >= limit || words.isEmpty() || !anyTag(words, gif)) continue;
            String base = req.baseUrl + "/giphy/media/" + gif.id;
            JsonObject images = new JsonObject();
            // Giphy's fixed_width_downsampled rendition is 200 pixels wide, but here it is 24
            // pixels square and the original is 48.
            images.add("fixed_width_downsampled", gifRendition(base + "/200w_d.gif", 24));
            images.add("original", gifRendition(base + "/giphy.gif", 48));
            JsonObject object = new JsonObject();
            object.addProperty("type", "gif");
            object.addProperty("id", gif.id);
            object.addProperty("title", gif.title);
            object.add("images", images);
            data.add(object);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("status", 200);
        meta.addProperty("msg", "OK");
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("meta", meta);
        return Reply.json(reply);
    }

    private static JsonObject gifRendition(String url, int size) {
        JsonObject object = new JsonObject();
        object.addProperty("url", url);
        object.addProperty("width", String.valueOf(size));
        object.addProperty("height", String.valueOf(size));
        return object;
    }

    static Reply giphyFile(Req req) {
        String id = req.path("gif_id");
        String file = req.path("file");
        for (Media gif : GIFS) {
            if (!gif.id.equals(id)) continue;
            if (file.equals("giphy.gif")) return Reply.bytes("image/gif", image("gif", gif.id, 48, 48));
            if (file.equals("200w_d.gif") || file.equals("200_d.gif")) return Reply.bytes("image/gif", image("gif", gif.id, 24, 24));
        }
        return Reply.error(404, "not_found", "no such gif");
    }

    // ---- Flickr ----

    /** tags=a,b&text=…&per_page=&page=: photos matching a tag or the text, as {"photos":[{id,title,url}]}. */
    static Reply flickrSearch(Req req) {
        List<String> words = words(req.q("tags"));
        words.addAll(words(req.q("text")));
        int perPage = Math.max(1, req.qInt("per_page", 100));
        int page = Math.max(1, req.qInt("page", 1));
        List<Media> found = new ArrayList<>();
        for (Media photo : PHOTOS) {
            if (!words.isEmpty() && anyTag(words, photo)) found.add(photo);
        }
        JsonArray photos = new JsonArray();
        for (int i = (page - 1) * perPage; i < found.size() && i < page * perPage; i++) {
            Media photo = found.get(i);
            JsonObject object = new JsonObject();
            object.addProperty("id", photo.id);
            object.addProperty("title", photo.title);
            object.addProperty("url", req.baseUrl + "/flickr/photo/" + photo.id + ".jpg");
            photos.add(object);
        }
        JsonObject reply = new JsonObject();
        reply.add("photos", photos);
        reply.addProperty("page", page);
        reply.addProperty("per_page", perPage);
        reply.addProperty("total", found.size());
        return Reply.json(reply);
    }

    static Reply flickrFile(Req req) {
        String file = req.path("file");
        String id = file.endsWith(".jpg") ? file.substring(0, file.length() - 4) : file;
        for (Media photo : PHOTOS) {
            if (photo.id.equals(id)) return Reply.bytes("image/jpeg", image("jpg", photo.id, 64, 48));
        }
        return Reply.error(404, "not_found", "no such photo");
    }

    // ---- images ----

    /** A small picture for the entry: a colour field with a disc, both colours from the id. */
    static synchronized byte[] image(String format, String seed, int width, int height) {
        String key = format + "/" + seed + "/" + width + "x" + height;
        byte[] cached = IMAGE_CACHE.get(key);
        if (cached != null) return cached;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage picture = new BufferedImage(width, height,
                format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        int hash = seed.hashCode();
        Color background = Color.getHSBColor(((hash >>> 8) & 0xff) / 255f, 0.6f, 0.9f);
        Color disc = Color.getHSBColor((hash & 0xff) / 255f, 0.8f, 0.5f);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(disc);
        int size = Math.min(width, height) / 2;
        graphics.fillOval((width - size) / 2, (height - size) / 2, size, size);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] data = out.toByteArray();
        IMAGE_CACHE.put(key, data);
        return data;
    }
}
