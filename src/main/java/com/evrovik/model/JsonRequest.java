/*
 * Posts a JSON string to the sync endpoint and returns the reply as a JSON object.
 * getAllNotifications sends the body as application/json and, on HTTP 200, passes the response
 * stream to getJSON, which reads it whole and parses it. Any other status, an I/O failure or an
 * unparseable reply gives null.
 */
package com.evrovik.model;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JsonRequest {
    public static String SyncURL = "https://api.exams.example/sync";

    public static JSONObject getAllNotifications(String json) {

        try {

            URL url = new URL(SyncURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connect and read waits are 7000 ms each; a timeout ends in a null result.
            connection.setReadTimeout(7000);
            connection.setConnectTimeout(7000);
            connection.setUseCaches(false);
            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true); // Allow Outputs
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
            // getBytes uses the platform default charset, UTF-8 on Android; a null json throws
            // NullPointerException out of the method, as only IOException is caught.
            printout.write(json.getBytes());
            printout.flush(); // Flush
            printout.close();

            connection.connect();

            int serverResponseCode = connection.getResponseCode();

            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                return getJSON(connection.getInputStream());
            }
        }
         catch (IOException e1) {
            e1.printStackTrace();
        }
        return null;

    }

    /**
     * Lines are joined with no separator before parsing; a parse failure is caught and returns
     * null.
     */
    private static JSONObject getJSON(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject object = null;
        try {
            object = new JSONObject(stringBuilder.toString());
            stringBuilder.setLength(0);
            stringBuilder.trimToSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
