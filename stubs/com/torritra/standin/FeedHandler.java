// Stand-in for the publisher's service: the publication feed and the print-subscription check,
// which always refuses.
package com.torritra.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the publisher's service: GET on the feed path serves the publication feed XML that
 * IssueFeedHandler reads; POST on the subscription path is the print-subscription check, a
 * membership check that never accepts.
 *
 * <p>Feed: {@code <publication>} holding pub-last-modified, print-subscription, then per issue {@code <issue>} (product-id, amazon-product-id, issue-name,
 * issue-description, issue-price, issue-last-modified, cover-date, base-path, issuelink-url,
 * links-last-modified, table-of-contents, page-offset, is-issue-landscape, default-clipping-url,
 * default-clipping-text), one {@code <subscription>}, one {@code <all-subscriptions>} and per banner
 * {@code <banner>} (name, asset, modified, url). base-path is
 * {@code http://s3.amazonaws.com/magappzine/issues/<id>/}, issuelink-url and banner assets are S3
 * URLs of the same form. Dates are "yyyy-MM-dd HH:mm:ss", cover dates "yyyy-MM-dd".
 *
 * <p>Subscription check: POST body is the login JSON
 * {@code {"publisherid":..,"android":true,"subscriberdata":{"logintype":"7","user":"..","password":".."}}};
 * the answer is always HTTP 200 {@code {"valid":false,"title":"...","message":"..."}}.
 */
class FeedHandler implements StandInServer.Handler {
	static final String BUCKET = "magappzine";
	static final String S3_PREFIX = "http://s3.amazonaws.com/" + BUCKET + "/";
	static final String PUBLICATION_NAME = "Jiu-Jitsu Magazine";

	/** id, name, description, price, cover date, last modified */
	static final String[][] ISSUES = {
			{ "issue_001", "Guard Games", "Open guard, spider guard and the sweeps that follow.", "$3.99",
					"2015-01-01", "2015-01-01 09:00:00" },
			{ "issue_002", "Passing Pressure", "How the pressure passers get past the legs.", "$3.99",
					"2015-02-01", "2015-02-01 09:00:00" },
			{ "issue_003", "Back Takes", "Seatbelt, hooks and the finishes from the back.", "$4.99",
					"2015-03-01", "2015-03-01 09:00:00" } };
	/** name, click-through url, text drawn on the banner image */
	static final String[][] BANNERS = { { "welcome", "http://www.example.com/welcome", "Welcome to " + PUBLICATION_NAME },
			{ "subscribe", "http://www.example.com/subscribe", "Subscribe: 12 issues for $19.99" } };
	static final String PUB_LAST_MODIFIED = ISSUES[ISSUES.length - 1][5];

	@Override
	public void handle(StandInServer.Exchange exchange) {
		if ("POST".equals(exchange.method)) {
			checkSubscription(exchange);
		} else {
			exchange.sendText(200, "text/xml", feed());
		}
	}

	private static String feed() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<publication>\n");
		element(xml, "pub-last-modified", PUB_LAST_MODIFIED);
		element(xml, "print-subscription", "true");
		for (String[] issue : ISSUES) {
			String id = issue[0];
			String base = S3_PREFIX + "issues/" + id + "/";
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("product-id", id);
			fields.put("amazon-product-id", "amzn_" + id);
			fields.put("issue-name", issue[1]);
			fields.put("issue-description", issue[2]);
			fields.put("issue-price", issue[3]);
			fields.put("issue-last-modified", issue[5]);
			fields.put("cover-date", issue[4]);
			fields.put("base-path", base);
			fields.put("issuelink-url", base + "links.json");
			fields.put("links-last-modified", issue[5]);
			fields.put("table-of-contents", "1 Cover; 2 Contents; 3 " + issue[1] + "; 4 Technique");
			fields.put("page-offset", "0");
			fields.put("is-issue-landscape", "false");
			fields.put("default-clipping-url", "http://www.example.com/issues/" + id);
			fields.put("default-clipping-text", "From " + PUBLICATION_NAME + ": " + issue[1]);
			group(xml, "issue", fields);
		}
		Map<String, String> subscription = new LinkedHashMap<String, String>();
		subscription.put("product-id", "subscription_12_months");
		subscription.put("amazon-product-id", "amzn_subscription_12_months");
		subscription.put("subscription-price", "$19.99");
		subscription.put("free-trial", "1 month");
		subscription.put("preferred-free-trial", "true");
		group(xml, "subscription", subscription);
		Map<String, String> all = new LinkedHashMap<String, String>();
		all.put("product-id", "all_access_12_months");
		all.put("subscription-price", "$29.99");
		all.put("free-trial", "");
		all.put("preferred-free-trial", "false");
		group(xml, "all-subscriptions", all);
		for (String[] banner : BANNERS) {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("name", banner[0]);
			fields.put("asset", S3_PREFIX + "banners/" + banner[0] + ".png");
			fields.put("modified", PUB_LAST_MODIFIED);
			fields.put("url", banner[1]);
			group(xml, "banner", fields);
		}
		return xml.append("</publication>\n").toString();
	}

	private static void group(StringBuilder xml, String name, Map<String, String> fields) {
		xml.append("  <").append(name).append(">\n");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			xml.append("  ");
			element(xml, field.getKey(), field.getValue());
		}
		xml.append("  </").append(name).append(">\n");
	}

	private static void element(StringBuilder xml, String name, String value) {
		String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		xml.append("  <").append(name).append('>').append(text).append("</").append(name).append(">\n");
	}

	/** Reads who asks; the answer is always a refusal, since no print membership exists here. */
	private static void checkSubscription(StandInServer.Exchange exchange) {
		String user = null;
		try {
			JsonObject login = new Gson().fromJson(new String(exchange.body, StandardCharsets.UTF_8), JsonObject.class);
			JsonObject data = login == null ? null : login.getAsJsonObject("subscriberdata");
			if (data != null && data.has("user") && !data.get("user").isJsonNull()) {
				user = data.get("user").getAsString().trim();
			}
		} catch (RuntimeException e) {
			// a body that is no login JSON is answered like a missing user
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("valid", false);
		if (user == null || user.isEmpty()) {
			answer.addProperty("title", "Login failed");
			answer.addProperty("message", "No user name was sent.");
		} else {
			answer.addProperty("title", "Membership not found");
			answer.addProperty("message", "No print membership of " + PUBLICATION_NAME + " was found for " + user + ".");
		}
		exchange.sendText(200, "application/json", answer.toString());
	}
}
