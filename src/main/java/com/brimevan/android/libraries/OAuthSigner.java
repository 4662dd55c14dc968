/*
 * Builds an OAuth 1.0 HMAC-SHA1 Authorization header value for one request. sign collects the
 * protocol parameters and hands them to SignatureBaseBuilder. The builder adds the query and
 * form-body parameters, sorts everything by encoded key and value, and joins the method, the
 * normalized URL and the parameter string into the base string. sign then computes the HMAC over
 * that string and writes each protocol parameter plus the signature into the header. Parameter
 * holds raw pairs and EncodedParameter holds their percent-encoded sort key.
 */
package com.brimevan.android.libraries;

import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuth;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;

public class OAuthSigner {
    private String consumerKey, consumerSecret;
    /**
     * When token is null, no oauth_token is sent and the part of the signing key after the '&' is
     * empty.
     */
    private String token = null, tokenSecret = null;

    public OAuthSigner(String key, String secret) {
        this.consumerKey = key;
        this.consumerSecret = secret;
    }

    private Map<String,String> buildOAuthParams() {
        Map<String,String> oauthParams = new HashMap<String,String>();
        oauthParams.put("oauth_consumer_key", consumerKey);
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        // The timestamp is in whole seconds and the nonce comes from System.nanoTime, so two calls
        // normally differ in nonce and therefore in signature.
        oauthParams.put("oauth_timestamp", Long.toString((long) (System.currentTimeMillis()/1000L)));
        oauthParams.put("oauth_nonce", Long.toString(System.nanoTime()));
        oauthParams.put("oauth_version", "1.0");

        if (token != null) {
            oauthParams.put("oauth_token", token);
        }

        return oauthParams;
    }

    private void appendParam(StringBuilder sb, String key, String value){
        // Writes key="value" with both parts percent-encoded, e.g. oauth_version="1.0".
        sb.append(OAuth.percentEncode(key)).append("=").append("\"")
                .append(OAuth.percentEncode(value)).append("\"");
    }

    public String sign(String method, String uri, String body) throws OAuthMessageSignerException {
        Map<String,String> oauthParams = buildOAuthParams();
        // Built outside the try, so failures in building the base string surface as
        // OAuthMessageSignerException rather than as a null return.
        String baseString = new SignatureBaseBuilder(oauthParams).buildBaseString(method,uri,body);

        try {
            Mac mac = Mac.getInstance("HmacSHA1");

            // The key is the encoded consumer secret, then '&', then the encoded token secret, or
            // nothing after the '&' when there is no token secret.
            String keyMaterial = OAuth.percentEncode(consumerSecret) + '&' + (tokenSecret == null?"":OAuth.percentEncode(tokenSecret));
            mac.init(new SecretKeySpec(keyMaterial.getBytes(), mac.getAlgorithm()));
            // The raw MAC bytes are Base64-encoded with NO_WRAP so that no line break lands inside
            // the header.
            String signature = new String(Base64.encode(mac.doFinal(baseString.getBytes()), Base64.NO_WRAP));
            StringBuilder oauthHeader = new StringBuilder();
            oauthHeader.append("OAuth ");
            // Protocol parameters appear in the map's iteration order, each followed by a comma;
            // oauth_signature always comes last, with no comma after it.
            for(String key : oauthParams.keySet()){
                appendParam(oauthHeader, key, oauthParams.get(key));
                oauthHeader.append(",");
            }
            appendParam(oauthHeader, "oauth_signature", signature);

            return oauthHeader.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    private class SignatureBaseBuilder {

        /**
         * The protocol parameters from buildOAuthParams; the field refers to the same map the
         * caller passed in.
         */
        private Map<String,String> params;

        public SignatureBaseBuilder(Map<String,String> paramsMap){
            this.params = paramsMap;
        }

        /**
         * Adds the parameters of a form-encoded body, if there is one.
         */
        private void addParamsFromForm(final Collection<Parameter> outParams, final String form) {
            if (form != null) {
                // A null body adds nothing; for a repeated key, only the value getFirst returns is
                // kept.
                HttpParameters httpParameters = OAuth.decodeForm(form);
                for (String key : httpParameters.keySet()) {
                    outParams.add(new Parameter(key, httpParameters.getFirst(key)));
                }
            }
        }

        private String extractQuery(Collection<Parameter> params, String urlString) {
            // Parameters after the first '?' are added to the list and the URL is cut there, so
            // the URL part of the base string carries no query; without a '?' the URL passes
            // through unchanged.
            int queryDelimiterPos = urlString.indexOf('?');
            if (queryDelimiterPos >= 0) {
                HttpParameters queryParams = OAuth.decodeForm(urlString.substring(queryDelimiterPos + 1));
                for (String key : queryParams.keySet()) {
                    params.add(new Parameter(key, queryParams.getFirst(key)));
                }

                urlString = urlString.substring(0, queryDelimiterPos);
            }

            return urlString;
        }

        /**
         * Adds all OAuth parameters of this builder to the given collection.
         */
        private void addParams(Collection<Parameter> params) {
            for (String p : this.params.keySet()){
                params.add(new Parameter(p, this.params.get(p)));
            }
        }

        private List<Parameter> unwrapEntries(final Collection<EncodedParameter> entries) {
            if (entries == null) {
                return null;
            }

            final List<Parameter> parameters = new ArrayList<Parameter>(entries.size());
            for (final EncodedParameter entry : entries) {
                parameters.add(entry.parameter);
            }
            return parameters;
        }

        public String normalizeUrl(String url) throws URISyntaxException {
            URI uri = new URI(url);

            // The scheme and authority are lowercased and a default port is dropped: an https
            // authority ending in ":443" loses that suffix, while ":8443" stays. For a relative
            // URI getScheme returns null, which throws here, and buildBaseString wraps that
            // exception.
            String scheme = uri.getScheme().toLowerCase();
            String authority = uri.getAuthority().toLowerCase();
            boolean dropPort = (scheme.equals("http") && uri.getPort() == 80)
                    || (scheme.equals("https") && uri.getPort() == 443);
            if (dropPort) {
                // find the last : in the authority
                int index = authority.lastIndexOf(":");
                if (index >= 0) {
                    authority = authority.substring(0, index);
                }
            }

            String path = uri.getRawPath();
            // Only the raw path is kept, so any fragment is dropped, and an empty path becomes
            // "/".
            if (path == null || path.length() <= 0) {
                path = "/";
            }

            return scheme + "://" + authority + path;
        }

        /**
         * Builds the signature base string from the supplied values.
         */
        public String buildBaseString(String method, String uri, String body) throws OAuthMessageSignerException {
            try {
                List<Parameter> params = new ArrayList<Parameter>();
                addParams(params);
                addParamsFromForm(params, body);
                StringBuilder b = new StringBuilder();
                // Java evaluates this left to right, so extractQuery adds the query parameters to
                // params before encodeParams reads the list; swapping the two calls would sign
                // without them.
                b.append(method).append('&').append(OAuth.percentEncode(normalizeUrl(extractQuery(params, uri)))).append('&')
                        .append(OAuth.percentEncode(encodeParams(params)));
                return b.toString();
            } catch (Exception e) {
                throw new OAuthMessageSignerException(e);
            }
        }

        public String encodeParams(final Collection<Parameter> parameters) throws IOException {
            if (parameters == null) {
                return "";
            }

            final List<EncodedParameter> encodedParameters = new ArrayList<EncodedParameter>(parameters.size());

            for (final Parameter p : parameters) {
                // Any oauth_signature entry is left out of the signed parameters.
                if(!"oauth_signature".equals(p.getParamName())){
                    encodedParameters.add(new EncodedParameter(p));
                }
            }

            // sort by ascending order by encoded key and re-create the parameters list
            Collections.sort(encodedParameters);

            // The list is sorted by encoded form, but the raw Parameters are handed to formEncode,
            // which encodes them again and joins them as key=value pairs separated by '&'.
            return OAuth.formEncode(unwrapEntries(encodedParameters));
        }
    }

    private static class EncodedParameter implements Comparable {

        private final String     encoded;
        final Parameter parameter;

        /**
         * Construct EncodedParameter with provided Parameter.
         *
         * @param parameter
         *         parameter to use
         */
        EncodedParameter(final Parameter parameter) {
            this.parameter = parameter;
            final String encodedKey = encodeOrNull(parameter.getParamName());
            final String encodedValue = encodeOrNull(parameter.getParamValue());
            // Key and value are joined by a space, which sorts below every character percentEncode
            // emits, so entries order by key first and only then by value: "a b" sorts before "a1
            // b" because ' ' is less than '1'.
            this.encoded = OAuth.percentEncode(encodedKey) + ' ' + OAuth.percentEncode(encodedValue);
        }

        private static String encodeOrNull(final String value) {
            return value == null ? null : value.toString();
        }

        /**
         * Compare by encoded values.
         *
         * @param o
         *         object to compare with
         * @return result of {@link String#compareTo(String)} on encoded values
         */
        public int compareEncoded(final EncodedParameter o) {
            return this.encoded.compareTo(o.encoded);
        }

        @Override
        public int compareTo(final Object o) {
            // Casts the argument, so comparing with any other type throws ClassCastException.
            return compareEncoded((EncodedParameter) o);
        }

        @Override
        public String toString() {
            return encoded;
        }
    }

    /**
     * Hold a key/value pair.
     */
    private class Parameter implements Map.Entry {
        private final String key;
        private String value;

        /**
         * Instantiate Parameter comprising of key and value.
         *
         * @param key
         *         parameter key
         * @param value
         *         parameter value, may be null
         */
        public Parameter(final String key, final String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Get the key of this Parameter.
         *
         * @return key
         */
        public String getParamName() {
            return key;
        }

        public String replaceValue(final String newValue) {
            try {
                // Returns the old value, and the finally block then stores the new one, so
                // setValue also returns the previous value.
                return value;
            } finally {
                value = newValue;
            }
        }

        /**
         * Get the value of this Parameter.
         *
         * @return value
         */
        public String getParamValue() {
            return value;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Parameter other = (Parameter) obj;
            // Key and value are both compared null-safely; equals and hashCode use the same two
            // fields.
            if (key == null) {
                if (other.key != null) {
                    return false;
                }
            } else if (!key.equals(other.key)) {
                return false;
            }
            if (value == null) {
                if (other.value != null) {
                    return false;
                }
            } else if (!value.equals(other.value)) {
                return false;
            }
            return true;
        }

        @Override
        public Object getKey() {
            return getParamName();
        }

        @Override
        public Object getValue() {
            return getParamValue();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public Object setValue(final Object newValue) {
            return replaceValue((String) newValue);
        }

        @Override
        public String toString() {
            return getParamName() + '=' + getParamValue();
        }
    }

}
