/*
 * Fetches one JSON object over HTTP for the callers that need station data. The path is appended
 * to ConfigSingleton's API base and the body is read whole. Every failure collapses into a null
 * return, so callers only have to test for null. setParentContext must have run first, or the base
 * is still unset.
 */
package com.melnetor.m7840600a4;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's API, whose base URL comes from the station settings.
 */
public class APIManager {

    /**
     * GETs the base URL followed by name ("NowPlaying", "History"). A connection error, an answer
     * other than 200 or a body that is not a JSON object gives null.
     */
    public static JSONObject getDataFromServer(String name) {
        HttpURLConnection connection = null;
        try {
            // Plain concatenation, so the base must already end with whatever separator the path
            // needs. An unset base becomes the text "null" plus the path, which fails as a
            // malformed URL (an IOException) and so gives null.
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // readLine strips line ends, and JSON allows no raw line breaks inside strings, so the
            // joined text parses the same.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
