/*
 * Static helpers for API calls: OAuth header signing for Volley requests, URL building from a base
 * URL resource, SHA-1 hex digests and an oauth_body_hash query parameter.
 */
package com.brimevan.android.libraries;

import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Formatter;

import org.apache.commons.lang3.StringUtils;

public class ApiUtils {

	/**
	 * Returns an empty string when the request is null or signing fails; errors are logged, not
	 * thrown.
	 */
	public static String buildOAuthHeader(Request req) {
		String headerStr = "";
		
		try {			
			OAuthSigner oauthSigner = new OAuthSigner(Prefs.getAccessToken(), Prefs.getTokenSecret());
			
			if (oauthSigner != null && req != null) {
				String body = null;
				// Any method other than GET is signed as POST.
				String method = req.getMethod() == Request.Method.GET ? "GET" : "POST";
				
				// pass the body to the signer only for POST requests 
				// that have a body whose content type is not json.
				if (req.getMethod() == Request.Method.POST && req.getBody() != null && !StringUtils.containsIgnoreCase(req.getBodyContentType(), "application/json;")) {
					// Only non-JSON POST bodies are decoded and signed; the match needs
					// "application/json;" with its semicolon.
					body = new String(req.getBody(), "UTF-8");
				}
				headerStr = oauthSigner.sign(method, req.getUrl(), body);
			}
		} catch (Exception e) {
			Log.e("ApiUtils", "Error in genOAuthHeaders: " + e.getMessage());
		}
		
		return headerStr;
	}
	
	public static String buildUrl(String urlPath) {
		return buildUrl(urlPath, null);
	}
	
	public static String buildUrl(String urlPath, String queryString) {
		// Example: buildUrl("songs", "page=2") gives "<base>/songs?page=2"; a null query adds no
		// "?".
		return String.format("%s/%s%s", MMApplication.getInstance().getString(R.string.api_base_url), urlPath, queryString == null ? "" : "?" + queryString);
	}
	
	/**
	 * Two lowercase hex digits per byte, negative bytes included, so a 20-byte SHA-1 digest
	 * becomes 40 characters.
	 */
	private static String toHex(byte[] buf) {
		
		Formatter formatter = new Formatter();
		for (byte b : buf)
			formatter.format("%02x", b);
		String hex = formatter.toString();
		formatter.close();
		return hex;
	}
	
	/**
	 * Returns null if hashing fails, including for a null input.
	 */
	public static String sha1(String str) {
		String sha1 = null;
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(str.getBytes("UTF-8"));
			sha1 = toHex(crypt.digest());
		} catch (Exception e) {
			Log.e("ApiUtils", "Error creating sha1, error: " + e, e);
		}
		return sha1;
	}
	
	/**
	 * Appends with "&" when the URL already has a query, else with "?". The Base64 input is the
	 * 40-character hex text, not the raw digest, and Base64.DEFAULT adds a trailing newline that
	 * URLEncoder turns into %0A. Returns null when hashing or encoding fails.
	 */
	public static String bodyHashParam(String url, String payload) {
		String verifier = null;
		String hasParams = "&";
		
		if (!url.contains("?")) {
			hasParams = "?";
		}
		
		String hash = sha1(payload);
		if (hash != null) {
			try {
				verifier = hasParams + "oauth_body_hash=" + URLEncoder.encode(new String(Base64.encode(hash.getBytes(), Base64.DEFAULT), "utf-8"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("ApiUtils", "Error genBodyHash, error: " + e, e);
			}
		}
		return verifier;
	}
	
}
