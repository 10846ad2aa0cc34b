// Stand-in for the Stream REST service: users, clips, shares, flags, app sessions and devices,
// kept in memory.
package com.torritra.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Stream REST service (RestService's paths under server_stream_api_url). It keeps
 * what is posted in memory (users, clips, shares, flags, app sessions, devices) and answers
 * later calls from it. Every answer is JSON; a failure has an HTTP error status and {"error":"..."}.
 *
 * <pre>
 * user     = {"_id","email","name","image_url","network","screen_name","auth_token"}
 * clip     = ClipFeedData of the brand stream: {"_id","c_id"(= _id),"app_id","user":[names],"p_name",
 *            "brand","brand_dis","rect":[l,t,w,h],"s3_path","s3_url","source_url","alt_url","updated_at",
 *            "access":"public"|"private","shared_list":[types],"reclip":n,"domain","landing_page","hashtags":[]}
 * share    = ClipFeedData of a user's stream: {"_id"(share id),"c_id"(clip id),"order","data":[ShareData],
 *            "updated_at", and the clip's "app_id","p_name","brand","brand_dis","rect","s3_path","s3_url",
 *            "source_url","alt_url","access","shared_list","landing_page","hashtags"}
 * POST /users                 MAZUser, user {"email","password","name","image_url","network":"email"|"facebook"|
 *                             "twitter","screen_name"} -> {"success":true,"user":user}; an e-mail account that
 *                             exists -> 422; a social login of a known e-mail signs that user in
 * POST /users/sign_in         MAZUser, user {"email","password"} -> {"success":true,"user":user}; wrong -> 422
 * POST /users/twitter_login   MAZUser, user {"screen_name","token","image_url"} -> {"success":true,"exists":true,
 *                             "user":user} or {"success":true,"exists":false}
 * POST /users/password        MAZUser, user {"email"} -> {"success":true,"message":"..."}; unknown e-mail -> 404
 * POST /clippings             CreateStream (auth_token) -> {"success":true,"clipping":clip,"share":share}
 * DELETE /clippings/{id}      ?auth_token: id of an own share -> {"success":true,"deleted":id}
 * POST /clippings/{id}/flag   FlagClip -> {"success":true,"flags":n}; the clip leaves the flagger's brand stream
 * GET /clippings              ?brand[&auth_token|uid] -> [clip...] public clips of the brand, newest first
 * GET /clippings/user         ?auth_token -> [share...] the signed-in user's shares, newest first
 * POST /clippings/{id}/reshare ReStream (auth_token), id = clip id -> {"success":true,"share":share}
 * POST /devices               -> {"success":true,"devices":n}
 * POST /devices/{uid}/status, /devices/{uid}/stream_access -> {"success":true,"device":{"uid",..flags}}
 * POST /app_sessions/batch    -> {"success":true,"app_sessions":n}
 * </pre>
 * The auth_token is read from the JSON body or the query. A missing or unknown one where it is
 * needed -> 401; an unknown id -> 404; deleting another user's clip -> 403. At start the brand
 * stream holds 3 clips of the brand (strings.xml's stream_brand), their images in the S3 stand-in at
 * {@code <server_s3_endpoint>/magappzine/clips/brand_clip_N.png}. A posted clip's s3_url is
 * {@code <server_s3_endpoint>/stream/<s3_path>}, an image this stand-in does not hold (the SDK's own
 * S3 upload cannot authenticate here).
 */
class StreamHandler implements StandInServer.Handler {
	private final String mBasePath;
	private final String mLandingBase;
	private final String mS3Endpoint;
	private final Gson mGson = new Gson();
	/** Users by auth token. */
	private final Map<String, JsonObject> mUsers = new LinkedHashMap<String, JsonObject>();
	/** Passwords by e-mail address. */
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	/** Clips by id; each also keeps "flagged_by" (ids of who flagged it). */
	private final Map<String, JsonObject> mClips = new LinkedHashMap<String, JsonObject>();
	/** Shares by id; each also keeps "user" (user id). */
	private final Map<String, JsonObject> mShares = new LinkedHashMap<String, JsonObject>();
	private final List<JsonObject> mSessions = new ArrayList<JsonObject>();
	private final Map<String, JsonObject> mDevices = new LinkedHashMap<String, JsonObject>();
	private int mNextId = 1;

	/** An answer with an HTTP error status and {"error":message}. */
	private static class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	StreamHandler(String basePath, String baseUrl, String s3Endpoint, S3Handler s3, String brand, String brandName) {
		mBasePath = basePath;
		mLandingBase = baseUrl + basePath + "/c/";
		mS3Endpoint = s3Endpoint;
		for (int i = 0; i < FeedHandler.ISSUES.length; i++) {
			String[] issue = FeedHandler.ISSUES[i];
			String key = "clips/brand_clip_" + (i + 1) + ".png";
			s3.put(key, () -> S3Handler.png(480, 320, Color.BLACK, issue[1], 0), "image/png", S3Handler.time(issue[5]));
			JsonObject clipping = mGson.fromJson("{\"rect\":[0.1,0.2,0.6,0.3],\"p_name\":\"com.torritra.jiujitsu\"}", JsonObject.class);
			clipping.addProperty("source_url", "http://www.example.com/issues/" + issue[0]);
			clipping.addProperty("s3_path", key);
			clipping.addProperty("brand", brand);
			clipping.addProperty("brand_dis", brandName);
			JsonObject clip = newClip(clipping, brandName, false);
			clip.addProperty("s3_url", s3Endpoint + "/" + FeedHandler.BUCKET + "/" + key);
			clip.getAsJsonArray("hashtags").add(brand);
			clip.addProperty("updated_at", Instant.ofEpochMilli(S3Handler.time(issue[5])).toString());
		}
	}

	@Override
	public synchronized void handle(StandInServer.Exchange exchange) {
		try {
			JsonObject body = new JsonObject();
			if (exchange.body.length > 0) {
				try {
					body = mGson.fromJson(new String(exchange.body, StandardCharsets.UTF_8), JsonObject.class);
					body = body == null ? new JsonObject() : body;
				} catch (RuntimeException e) {
					throw new Failure(400, "The request body is no JSON object.");
				}
			}
			for (Map.Entry<String, String> param : exchange.query.entrySet()) {
				body.addProperty(param.getKey(), param.getValue());
			}
			String[] path = exchange.path.substring(mBasePath.length()).replaceAll("^/+|/+$", "").split("/");
			String id = path.length > 1 ? path[1] : null;
			if (path.length > 2 || ("clippings".equals(path[0]) && id != null && !"user".equals(id))) {
				path[1] = "{}";
			}
			String route = exchange.method + " " + String.join("/", path);
			exchange.sendText(200, "application/json", answer(route, id, body, mUsers.get(text(body, "auth_token"))).toString());
		} catch (Failure failure) {
			JsonObject error = new JsonObject();
			error.addProperty("error", failure.getMessage());
			exchange.sendText(failure.status, "application/json", error.toString());
		}
	}

	private JsonElement answer(String route, String id, JsonObject body, JsonObject user) throws Failure {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		JsonObject fields = object(body, "user");
		String email = text(fields, "email").trim().toLowerCase(Locale.US);
		switch (route) {
			case "POST users":
				answer.add("user", createUser(fields, email));
				return answer;
			case "POST users/sign_in":
				if (!mPasswords.containsKey(email) || !mPasswords.get(email).equals(text(fields, "password"))) {
					throw new Failure(422, "Wrong e-mail address or password.");
				}
				answer.add("user", findUser("email", email));
				return answer;
			case "POST users/twitter_login":
				JsonObject twitter = findUser("screen_name", text(fields, "screen_name"));
				answer.addProperty("exists", twitter != null);
				if (twitter != null) {
					answer.add("user", twitter);
				}
				return answer;
			case "POST users/password":
				if (findUser("email", email) == null) {
					throw new Failure(404, "No account uses the e-mail address " + email + ".");
				}
				answer.addProperty("message", "Instructions to reset your password were sent to " + email + ".");
				return answer;
			case "GET clippings":
				JsonArray clips = new JsonArray();
				JsonPrimitive viewer = new JsonPrimitive(user != null ? text(user, "_id") : text(body, "uid"));
				for (JsonObject clip : newestFirst(mClips)) {
					if ("public".equals(text(clip, "access")) && (!body.has("brand") || text(body, "brand").equals(text(clip, "brand")))
							&& !clip.getAsJsonArray("flagged_by").contains(viewer)) {
						clips.add(publicClip(clip));
					}
				}
				return clips;
			case "GET clippings/user":
				signedIn(user, "Sign in to see your stream.");
				JsonArray shares = new JsonArray();
				for (JsonObject share : newestFirst(mShares)) {
					if (text(share, "user").equals(text(user, "_id"))) {
						shares.add(shareView(share));
					}
				}
				return shares;
			case "POST clippings":
				signedIn(user, "Sign in to stream clips.");
				JsonObject clipping = object(body, "clipping");
				JsonObject clip = newClip(clipping, text(user, "name"), body.has("private") && body.get("private").getAsBoolean());
				clip.addProperty("s3_url", mS3Endpoint + "/stream/" + text(clipping, "s3_path"));
				JsonObject share = newShare(clip, user, object(body, "share"));
				answer.add("clipping", publicClip(clip));
				answer.add("share", shareView(share));
				return answer;
			case "POST clippings/{}/reshare":
				signedIn(user, "Sign in to restream clips.");
				JsonObject original = clip(id);
				original.addProperty("reclip", original.get("reclip").getAsInt() + 1);
				original.getAsJsonArray("user").add(text(user, "name"));
				answer.add("share", shareView(newShare(original, user, object(body, "share"))));
				return answer;
			case "POST clippings/{}/flag":
				JsonArray flags = clip(id).getAsJsonArray("flagged_by");
				flags.add(user != null ? text(user, "_id") : text(body, "uid"));
				answer.addProperty("flags", flags.size());
				return answer;
			case "DELETE clippings/{}":
				signedIn(user, "Sign in to delete clips.");
				if (!mShares.containsKey(id)) {
					throw new Failure(404, "No share " + id + ".");
				}
				if (!text(mShares.get(id), "user").equals(text(user, "_id"))) {
					throw new Failure(403, "Only your own clips can be deleted.");
				}
				mShares.remove(id);
				answer.addProperty("deleted", id);
				return answer;
			case "POST devices":
				JsonObject device = object(body, "device");
				device(device.has("uid") ? text(device, "uid") : "device_" + (mDevices.size() + 1)).add("device", device);
				answer.addProperty("devices", mDevices.size());
				return answer;
			case "POST devices/{}/status":
			case "POST devices/{}/stream_access":
				JsonObject access = device(id);
				access.addProperty(route.substring(route.lastIndexOf('/') + 1), true);
				for (String flag : new String[] { "stream", "clip" }) {
					if (body.has(flag)) {
						access.add(flag, body.get(flag));
					}
				}
				answer.add("device", access);
				return answer;
			case "POST app_sessions/batch":
				for (JsonElement session : array(body, "app_sessions")) {
					mSessions.add(session.getAsJsonObject());
				}
				answer.addProperty("app_sessions", mSessions.size());
				return answer;
			default:
				throw new Failure(404, "No such call: " + route);
		}
	}

	private JsonObject createUser(JsonObject fields, String email) throws Failure {
		String network = fields.has("network") ? text(fields, "network") : "email";
		JsonObject user = findUser("email", email);
		if (email.isEmpty()) {
			throw new Failure(422, "An e-mail address is needed.");
		} else if ("email".equals(network) && user != null) {
			throw new Failure(422, "An account with the e-mail address " + email + " exists already.");
		} else if ("email".equals(network) && text(fields, "password").isEmpty()) {
			throw new Failure(422, "A password is needed.");
		}
		if (user == null) {
			user = new JsonObject();
			user.addProperty("_id", "u" + mNextId++);
			user.addProperty("email", email);
			user.addProperty("auth_token", UUID.randomUUID().toString());
			user.addProperty("name", email.replaceAll("@.*", ""));
			mUsers.put(text(user, "auth_token"), user);
		}
		for (String field : new String[] { "screen_name", "name", "image_url" }) {
			if (!text(fields, field).isEmpty() || !user.has(field)) {
				user.addProperty(field, text(fields, field));
			}
		}
		if (text(fields, "name").isEmpty() && !text(fields, "screen_name").isEmpty()) {
			user.addProperty("name", text(fields, "screen_name"));
		}
		user.addProperty("network", network);
		if ("email".equals(network)) {
			mPasswords.put(email, text(fields, "password"));
		}
		return user;
	}

	private JsonObject newClip(JsonObject clipping, String userName, boolean isPrivate) {
		String id = "c" + mNextId++;
		String source = text(clipping, "source_url");
		JsonObject clip = new JsonObject();
		clip.addProperty("_id", id);
		clip.addProperty("c_id", id);
		clip.addProperty("app_id", 1);
		clip.add("user", new JsonArray());
		clip.getAsJsonArray("user").add(userName);
		for (String field : new String[] { "p_name", "brand", "brand_dis", "s3_path", "source_url", "alt_url" }) {
			clip.addProperty(field, text(clipping, field));
		}
		clip.add("rect", clipping.has("rect") ? clipping.get("rect") : new JsonArray());
		clip.addProperty("updated_at", Instant.now().toString());
		clip.addProperty("access", isPrivate ? "private" : "public");
		clip.add("shared_list", new JsonArray());
		clip.addProperty("reclip", 0);
		clip.addProperty("domain", source.isEmpty() ? "" : String.valueOf(URI.create(source).getHost()));
		clip.addProperty("landing_page", mLandingBase + id);
		clip.add("hashtags", new JsonArray());
		clip.add("flagged_by", new JsonArray());
		mClips.put(id, clip);
		return clip;
	}

	/** Stores a share of the clip; its share types and hashtags join the clip's. */
	private JsonObject newShare(JsonObject clip, JsonObject user, JsonObject share) {
		String id = "s" + mNextId++;
		JsonObject stored = new JsonObject();
		stored.addProperty("_id", id);
		stored.addProperty("c_id", text(clip, "_id"));
		stored.addProperty("order", String.valueOf(mShares.size() + 1));
		stored.addProperty("user", text(user, "_id"));
		stored.add("data", array(share, "data"));
		stored.addProperty("updated_at", Instant.now().toString());
		for (JsonElement data : array(share, "data")) {
			JsonObject item = data.getAsJsonObject();
			if (!text(item, "type").isEmpty()) {
				addNew(clip.getAsJsonArray("shared_list"), item.get("type"));
			}
			for (JsonElement tag : array(item, "hashtags")) {
				addNew(clip.getAsJsonArray("hashtags"), tag);
			}
		}
		mShares.put(id, stored);
		return stored;
	}

	/** A clip as the service shows it, without what it keeps for itself. */
	private static JsonObject publicClip(JsonObject clip) {
		JsonObject view = clip.deepCopy();
		view.remove("flagged_by");
		return view;
	}

	/** A share with its clip's fields, as a user's stream shows it. */
	private JsonObject shareView(JsonObject share) {
		JsonObject clip = mClips.get(text(share, "c_id"));
		JsonObject view = clip == null ? new JsonObject() : publicClip(clip);
		view.remove("user");
		view.remove("reclip");
		view.remove("domain");
		for (String field : new String[] { "_id", "c_id", "order", "data", "updated_at" }) {
			view.add(field, share.get(field));
		}
		return view;
	}

	/** The clip of that id, or of the share of that id. */
	private JsonObject clip(String id) throws Failure {
		JsonObject share = mShares.get(id);
		JsonObject clip = mClips.get(share != null ? text(share, "c_id") : id);
		if (clip == null) {
			throw new Failure(404, "No clip " + id + ".");
		}
		return clip;
	}

	private JsonObject findUser(String field, String value) {
		for (JsonObject user : mUsers.values()) {
			if (!value.isEmpty() && value.equalsIgnoreCase(text(user, field))) {
				return user;
			}
		}
		return null;
	}

	private JsonObject device(String uid) {
		return mDevices.computeIfAbsent(uid, u -> {
			JsonObject device = new JsonObject();
			device.addProperty("uid", u);
			return device;
		});
	}

	private static void signedIn(JsonObject user, String message) throws Failure {
		if (user == null) {
			throw new Failure(401, message);
		}
	}

	private static void addNew(JsonArray array, JsonElement value) {
		if (!array.contains(value)) {
			array.add(value);
		}
	}

	private static List<JsonObject> newestFirst(Map<String, JsonObject> map) {
		List<JsonObject> list = new ArrayList<JsonObject>(map.values());
		Collections.reverse(list);
		return list;
	}

	private static String text(JsonObject object, String field) {
		JsonElement value = object == null ? null : object.get(field);
		return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static JsonObject object(JsonObject object, String field) {
		return object.has(field) && object.get(field).isJsonObject() ? object.getAsJsonObject(field) : new JsonObject();
	}

	private static JsonArray array(JsonObject object, String field) {
		return object.has(field) && object.get(field).isJsonArray() ? object.getAsJsonArray(field) : new JsonArray();
	}
}
