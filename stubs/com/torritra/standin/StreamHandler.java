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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Stream REST service (RestService's paths under server_stream_api_url). It keeps
 * what is posted in memory (users, clips, shares, flags, events, app sessions, devices) and answers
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
 * POST /users/sign_in         MAZUser, user {"email","password"} -> {"success":true,"user":user}; wrong -> 401
 * POST /users/twitter_login   MAZUser, user {"screen_name","token","image_url"} -> {"success":true,"exists":true,
 *                             "user":user} or {"success":true,"exists":false}
 * POST /users/password        MAZUser, user {"email"} -> {"success":true,"message":"..."}; unknown e-mail -> 404
 * POST /clippings             CreateStream (auth_token) -> {"success":true,"clipping":clip,"share":share}
 * DELETE /clippings/{id}      ?auth_token: id of an own share (or own clip, with its shares) -> {"success":true,"deleted":id}
 * POST /clippings/{id}/flag   FlagClip -> {"success":true,"flags":n}; the clip leaves the flagger's brand stream
 * GET /clippings              ?brand[&auth_token|uid] -> [clip...] public clips of the brand, newest first
 * GET /clippings/user         ?auth_token -> [share...] the signed-in user's shares, newest first
 * POST /clippings/{id}/reshare ReStream (auth_token), id = clip id -> {"success":true,"share":share}
 * GET /clippings/{id}/user_clipping -> {"success":true,"clipping":clip}     (id: clip or share id)
 * GET /clippings/{id}/user_share    -> {"success":true,"share":share}       (id: share id)
 * POST /events                -> {"success":true,"events":n}
 * POST /devices               -> {"success":true,"devices":n}
 * POST /devices/{uid}/status, /devices/{uid}/stream_access -> {"success":true,"device":{"uid",..flags}}
 * POST /app_sessions/batch    -> {"success":true,"app_sessions":n}
 * GET /c/{id}                 the clip's landing page (HTML)
 * </pre>
 * A missing or unknown auth_token where one is needed -> 401; an unknown id -> 404.
 */
class StreamHandler implements StandInServer.Handler {
	private final String mBasePath;
	private final String mLandingBase;
	private final String mS3Endpoint;
	private final Gson mGson = new Gson();
	private final Map<String, JsonObject> mUsers = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mPasswords = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mClips = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mShares = new LinkedHashMap<String, JsonObject>();
	private final List<JsonObject> mEvents = new ArrayList<JsonObject>();
	private final List<JsonObject> mSessions = new ArrayList<JsonObject>();
	private final Map<String, JsonObject> mDevices = new LinkedHashMap<String, JsonObject>();
	private int mNextId = 1;

	StreamHandler(String basePath, String baseUrl, String s3Endpoint, S3Handler s3, String brand, String brandName) {
		mBasePath = basePath;
		mLandingBase = baseUrl + basePath + "/c/";
		mS3Endpoint = s3Endpoint;
		for (int i = 0; i < FeedHandler.ISSUES.length; i++) {
			String[] issue = FeedHandler.ISSUES[i];
			String key = "clips/brand_clip_" + (i + 1) + ".png";
			s3.put(key, () -> S3Handler.png(480, 320, Color.BLACK, issue[1], 0), "image/png", S3Handler.time(issue[5]));
			JsonObject clipping = new JsonObject();
			clipping.add("rect", floats(0.1f, 0.2f, 0.6f, 0.3f));
			clipping.addProperty("source_url", "http://www.example.com/issues/" + issue[0]);
			clipping.addProperty("s3_path", key);
			clipping.addProperty("p_name", "com.torritra.jiujitsu");
			clipping.addProperty("brand", brand);
			clipping.addProperty("brand_dis", brandName);
			JsonObject clip = newClip(clipping, null, brandName, false);
			clip.addProperty("s3_url", s3Endpoint + "/" + FeedHandler.BUCKET + "/" + key);
			clip.add("hashtags", strings(brand));
			clip.addProperty("updated_at", Instant.ofEpochMilli(S3Handler.time(issue[5])).toString());
		}
	}

	@Override
	public synchronized void handle(StandInServer.Exchange exchange) {
		String[] path = exchange.path.substring(mBasePath.length()).replaceAll("^/+|/+$", "").split("/");
		JsonObject body = new JsonObject();
		if (exchange.body.length > 0) {
			try {
				body = mGson.fromJson(new String(exchange.body, StandardCharsets.UTF_8), JsonObject.class);
			} catch (RuntimeException e) {
				error(exchange, 400, "The request body is no JSON object.");
				return;
			}
		}
		for (Map.Entry<String, String> param : exchange.query.entrySet()) {
			body.addProperty(param.getKey(), param.getValue());
		}
		JsonObject user = mUsers.get(text(body, "auth_token"));
		String id = path.length > 1 ? path[1] : null;
		if (path.length > 2 || "c".equals(path[0]) || ("clippings".equals(path[0]) && id != null && !"user".equals(id))) {
			path[1] = "{}";
		}
		String route = exchange.method + " " + String.join("/", path);
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		switch (route) {
			case "POST users":
				createUser(exchange, object(body, "user"), answer);
				return;
			case "POST users/sign_in":
				JsonObject login = object(body, "user");
				JsonObject known = mPasswords.get(lower(text(login, "email")));
				if (known == null || !known.get("password").getAsString().equals(text(login, "password"))) {
					error(exchange, 401, "Wrong e-mail address or password.");
					return;
				}
				answer.add("user", mUsers.get(known.get("auth_token").getAsString()));
				break;
			case "POST users/twitter_login":
				JsonObject twitter = findUser("screen_name", text(object(body, "user"), "screen_name"));
				answer.addProperty("exists", twitter != null);
				if (twitter != null) {
					answer.add("user", twitter);
				}
				break;
			case "POST users/password":
				String email = lower(text(object(body, "user"), "email"));
				if (findUser("email", email) == null) {
					error(exchange, 404, "No account uses the e-mail address " + email + ".");
					return;
				}
				answer.addProperty("message", "Instructions to reset your password were sent to " + email + ".");
				break;
			case "GET clippings":
				JsonArray brandClips = new JsonArray();
				String viewer = user != null ? user.get("_id").getAsString() : text(body, "uid");
				for (JsonObject clip : reversed(mClips)) {
					if ("public".equals(text(clip, "access")) && (!body.has("brand") || text(body, "brand").equals(text(clip, "brand")))
							&& !clip.getAsJsonArray("flagged_by").contains(new JsonPrimitive(String.valueOf(viewer)))) {
						brandClips.add(publicClip(clip));
					}
				}
				exchange.sendText(200, "application/json", brandClips.toString());
				return;
			case "GET clippings/user":
				if (user == null) {
					error(exchange, 401, "Sign in to see your stream.");
					return;
				}
				JsonArray shares = new JsonArray();
				for (JsonObject share : reversed(mShares)) {
					if (text(share, "user").equals(text(user, "_id"))) {
						shares.add(shareView(share));
					}
				}
				exchange.sendText(200, "application/json", shares.toString());
				return;
			case "POST clippings":
				if (user == null) {
					error(exchange, 401, "Sign in to stream clips.");
					return;
				}
				JsonObject clipping = object(body, "clipping");
				JsonObject clip = newClip(clipping, user, text(user, "name"), body.has("private") && body.get("private").getAsBoolean());
				clip.addProperty("s3_url", mS3Endpoint + "/stream/" + text(clipping, "s3_path"));
				JsonObject share = newShare(clip, user, object(body, "share"));
				answer.add("clipping", publicClip(clip));
				answer.add("share", shareView(share));
				break;
			case "POST clippings/{}/reshare":
				JsonObject original = clipOf(id);
				if (user == null || original == null) {
					error(exchange, user == null ? 401 : 404, user == null ? "Sign in to restream clips." : "No clip " + id + ".");
					return;
				}
				original.addProperty("reclip", original.get("reclip").getAsInt() + 1);
				original.getAsJsonArray("user").add(text(user, "name"));
				answer.add("share", shareView(newShare(original, user, object(body, "share"))));
				break;
			case "POST clippings/{}/flag":
				JsonObject flagged = clipOf(id);
				if (flagged == null) {
					error(exchange, 404, "No clip " + id + ".");
					return;
				}
				flagged.getAsJsonArray("flagged_by").add(user != null ? text(user, "_id") : text(body, "uid"));
				answer.addProperty("flags", flagged.getAsJsonArray("flagged_by").size());
				break;
			case "DELETE clippings/{}":
				delete(exchange, id, user, answer);
				return;
			case "GET clippings/{}/user_clipping":
				JsonObject found = clipOf(id);
				if (found == null) {
					error(exchange, 404, "No clip " + id + ".");
					return;
				}
				answer.add("clipping", publicClip(found));
				break;
			case "GET clippings/{}/user_share":
				if (!mShares.containsKey(id)) {
					error(exchange, 404, "No share " + id + ".");
					return;
				}
				answer.add("share", shareView(mShares.get(id)));
				break;
			case "POST events":
				mEvents.add(body);
				answer.addProperty("events", mEvents.size());
				break;
			case "POST devices":
				JsonObject device = object(body, "device");
				String uid = device.has("uid") ? text(device, "uid") : "device_" + (mDevices.size() + 1);
				device(uid).add("device", device);
				answer.addProperty("devices", mDevices.size());
				break;
			case "POST devices/{}/status":
			case "POST devices/{}/stream_access":
				JsonObject access = device(id);
				access.addProperty(path[2], true);
				for (String flag : new String[] { "stream", "clip" }) {
					if (body.has(flag)) {
						access.add(flag, body.get(flag));
					}
				}
				answer.add("device", access);
				break;
			case "POST app_sessions/batch":
				for (JsonElement session : array(body, "app_sessions")) {
					mSessions.add(session.getAsJsonObject());
				}
				answer.addProperty("app_sessions", mSessions.size());
				break;
			case "GET c/{}":
				JsonObject page = mClips.get(id);
				if (page == null) {
					error(exchange, 404, "No clip " + id + ".");
					return;
				}
				exchange.sendText(200, "text/html", "<html><body><h1>" + text(page, "brand_dis") + "</h1><img src=\""
						+ text(page, "s3_url") + "\"><p><a href=\"" + text(page, "source_url") + "\">Source</a></p></body></html>");
				return;
			default:
				error(exchange, 404, "No such call: " + exchange.method + " " + exchange.path);
				return;
		}
		exchange.sendText(200, "application/json", answer.toString());
	}

	private void createUser(StandInServer.Exchange exchange, JsonObject fields, JsonObject answer) {
		String email = lower(text(fields, "email"));
		String network = fields != null && fields.has("network") ? text(fields, "network") : "email";
		JsonObject existing = findUser("email", email);
		if (email.isEmpty()) {
			error(exchange, 422, "An e-mail address is needed.");
			return;
		} else if ("email".equals(network) && existing != null) {
			error(exchange, 422, "An account with the e-mail address " + email + " exists already.");
			return;
		} else if ("email".equals(network) && text(fields, "password").isEmpty()) {
			error(exchange, 422, "A password is needed.");
			return;
		}
		JsonObject user = existing != null ? existing : new JsonObject();
		if (existing == null) {
			user.addProperty("_id", "u" + mNextId++);
			user.addProperty("email", email);
			user.addProperty("auth_token", UUID.randomUUID().toString());
			mUsers.put(text(user, "auth_token"), user);
		}
		String name = !text(fields, "name").isEmpty() ? text(fields, "name")
				: !text(fields, "screen_name").isEmpty() ? text(fields, "screen_name") : email.replaceAll("@.*", "");
		user.addProperty("name", existing != null && text(fields, "name").isEmpty() ? text(existing, "name") : name);
		for (String field : new String[] { "image_url", "screen_name" }) {
			if (!text(fields, field).isEmpty() || !user.has(field)) {
				user.addProperty(field, text(fields, field));
			}
		}
		user.addProperty("network", network);
		if ("email".equals(network)) {
			JsonObject password = new JsonObject();
			password.addProperty("password", text(fields, "password"));
			password.addProperty("auth_token", text(user, "auth_token"));
			mPasswords.put(email, password);
		}
		answer.add("user", user);
		exchange.sendText(200, "application/json", answer.toString());
	}

	private void delete(StandInServer.Exchange exchange, String id, JsonObject user, JsonObject answer) {
		JsonObject share = mShares.get(id);
		JsonObject clip = mClips.get(id);
		String owner = share != null ? text(share, "user") : clip != null ? text(clip, "owner") : null;
		if (user == null) {
			error(exchange, 401, "Sign in to delete clips.");
		} else if (owner == null) {
			error(exchange, 404, "No clip " + id + ".");
		} else if (!owner.equals(text(user, "_id"))) {
			error(exchange, 403, "Only your own clips can be deleted.");
		} else {
			mShares.remove(id);
			if (clip != null) {
				mClips.remove(id);
				mShares.values().removeIf(s -> id.equals(text(s, "c_id")));
			}
			answer.addProperty("deleted", id);
			exchange.sendText(200, "application/json", answer.toString());
		}
	}

	private JsonObject newClip(JsonObject clipping, JsonObject owner, String userName, boolean isPrivate) {
		String id = "c" + mNextId++;
		JsonObject clip = new JsonObject();
		clip.addProperty("_id", id);
		clip.addProperty("c_id", id);
		clip.addProperty("app_id", 1);
		clip.add("user", strings(userName));
		for (String field : new String[] { "p_name", "brand", "brand_dis", "s3_path", "source_url", "alt_url" }) {
			clip.addProperty(field, text(clipping, field));
		}
		clip.add("rect", clipping.has("rect") ? clipping.get("rect") : new JsonArray());
		clip.addProperty("updated_at", Instant.now().toString());
		clip.addProperty("access", isPrivate ? "private" : "public");
		clip.add("shared_list", new JsonArray());
		clip.addProperty("reclip", 0);
		clip.addProperty("domain", text(clipping, "source_url").isEmpty() ? "" : String.valueOf(URI.create(text(clipping, "source_url")).getHost()));
		clip.addProperty("landing_page", mLandingBase + id);
		clip.add("hashtags", new JsonArray());
		clip.addProperty("owner", owner == null ? "" : text(owner, "_id"));
		clip.add("flagged_by", new JsonArray());
		mClips.put(id, clip);
		return clip;
	}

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
			if (!text(item, "type").isEmpty() && !clip.getAsJsonArray("shared_list").contains(item.get("type"))) {
				clip.getAsJsonArray("shared_list").add(item.get("type"));
			}
			for (JsonElement tag : array(item, "hashtags")) {
				if (!clip.getAsJsonArray("hashtags").contains(tag)) {
					clip.getAsJsonArray("hashtags").add(tag);
				}
			}
		}
		mShares.put(id, stored);
		return stored;
	}

	/** A clip as the service shows it, without what it keeps for itself. */
	private JsonObject publicClip(JsonObject clip) {
		JsonObject view = clip.deepCopy();
		view.remove("owner");
		view.remove("flagged_by");
		return view;
	}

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

	private JsonObject clipOf(String id) {
		JsonObject share = mShares.get(id);
		return mClips.get(share != null ? text(share, "c_id") : id);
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

	private static void error(StandInServer.Exchange exchange, int status, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		exchange.sendText(status, "application/json", error.toString());
	}

	private static List<JsonObject> reversed(Map<String, JsonObject> map) {
		List<JsonObject> list = new ArrayList<JsonObject>(map.values());
		java.util.Collections.reverse(list);
		return list;
	}

	private static String text(JsonObject object, String field) {
		JsonElement value = object == null ? null : object.get(field);
		return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static String lower(String text) {
		return text.trim().toLowerCase(java.util.Locale.US);
	}

	private static JsonObject object(JsonObject object, String field) {
		return object != null && object.has(field) && object.get(field).isJsonObject() ? object.getAsJsonObject(field) : new JsonObject();
	}

	private static JsonArray array(JsonObject object, String field) {
		return object != null && object.has(field) && object.get(field).isJsonArray() ? object.getAsJsonArray(field) : new JsonArray();
	}

	private static JsonArray strings(String... values) {
		JsonArray array = new JsonArray();
		for (String value : values) {
			array.add(value);
		}
		return array;
	}

	private static JsonArray floats(float... values) {
		JsonArray array = new JsonArray();
		for (float value : values) {
			array.add(value);
		}
		return array;
	}
}
