package com.QualeNo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the community server. Every call posts its form parameters to base URL + path; the
 * base URL is the system property "qualeno.server". A failed connection is thrown as a
 * JSONException, so callers need to catch only that.
 */
public class JsonHelper {

	/**
	 * One page of messages: sorting 0 newest first, 1 best rated; language 0 English, 1 German.
	 */
	public JSONArray getJson(int sorting, int language) throws JSONException {
		return getMore(sorting, language, "", 0);
	}

	/**
	 * The page after the message with id lastId.
	 */
	public JSONArray getMore(int sorting, int language, String user, int lastId) throws JSONException {
		return new JSONArray(call("messages", "sorting", sorting, "language", language, "user", user, "lastId", lastId));
	}

	/**
	 * Returns "2" no such account, "3" wrong password, "4" account not activated, else success.
	 * An empty password posts under a nickname.
	 */
	public String setJson(String username, String message, int language, String device, String password) throws JSONException {
		return call("post", "username", username, "message", message, "language", language, "device", device, "password", password);
	}

	/**
	 * rate 1 is useful, 0 is spam.
	 */
	public void setRating(int rate, int id) throws JSONException {
		call("rate", "rate", rate, "id", id);
	}

	/**
	 * At most 100 {username, count}; sorting 1 messages, 2 ratings received, 3 likes.
	 */
	public JSONArray getTopUsers(int language, int sorting) throws JSONException {
		return new JSONArray(call("top", "language", language, "sorting", sorting));
	}

	/**
	 * [{country, city, mail, fb, aboutMe, quitDate, numCig, age, gender, likes}, {up, msg}]
	 */
	public JSONArray getProfile(String username, int language) throws JSONException {
		return new JSONArray(call("profile", "username", username, "language", language));
	}

	/**
	 * user likes (isLike 1) or unlikes (0) username; returns the account codes of setJson.
	 */
	public String setLike(int isLike, String username, String user, String pass) throws JSONException {
		return call("like", "isLike", isLike, "username", username, "user", user, "pass", pass);
	}

	/**
	 * {"responseData": {"results": [{"url": ...}, ...]}} with num picture URLs for the query.
	 */
	public JSONObject getProductUrls(String query, int num) throws JSONException {
		return new JSONObject(call("images", "q", query, "num", num));
	}

	/**
	 * Checks an account; returns the codes of setJson.
	 */
	public String login(String user, String pass) throws JSONException {
		return call("login", "user", user, "pass", pass);
	}

	/**
	 * Saves the account's own profile; returns the codes of setJson.
	 */
	public String setProfile(String user, String pass, String country, String city, String mail, String fb,
			String aboutMe, String quitDate, int numCig, int age, int gender) throws JSONException {
		return call("saveProfile", "user", user, "pass", pass, "country", country, "city", city, "mail", mail,
				"fb", fb, "aboutMe", aboutMe, "quitDate", quitDate, "numCig", numCig, "age", age, "gender", gender);
	}

	/**
	 * params holds names and values in turn.
	 */
	private String call(String path, Object... params) throws JSONException {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(
					System.getProperty("qualeno.server", "http://localhost:8088/") + path).openConnection();
			con.setDoOutput(true);
			con.getOutputStream().write(body.toString().getBytes("UTF-8"));
			Scanner s = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
	}
}
