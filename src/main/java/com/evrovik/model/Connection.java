/*
 * Sends signed POST requests to the app's API and returns the reply as JSON. getObject builds
 * headers from the installed package, using getHex to turn the first signing certificate into a
 * hex key, writes the name/value pairs as a multipart form body, and passes a 200 response stream
 * to getJSON for parsing. Any other status, and any I/O or package lookup failure, gives null.
 */
package com.evrovik.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class Connection {
    /**
     * getObject appends its additional_url to this base as is.
     */
    public static String BaseURL = "https://exams.example/api/";


    final static String HEXES = "0123456789ABCDEF";

    /**
     * Writes each byte as two uppercase hex digits, high half first: 0x3C gives "3C"; masking with
     * 0xF0 before the shift keeps a negative byte in range, so -1 gives "FF". A null array gives
     * null.
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    public static JSONObject getObject(String additional_url, ArrayList<NameValuePair> nameValuePairs, PackageManager pm, String packageName) {
        HttpURLConnection connection;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        // Lifts StrictMode checks on the calling thread, so the blocking network call below is not
        // rejected even when made from the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            int versionNumber = pinfo.versionCode;
            Signature sig = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0];
            String signature = getHex(sig.toByteArray());
            // The hex form is two characters per byte, so any certificate longer than ten bytes is
            // cut to a 20-character key.
            if (signature.length() > 20) {
                signature = signature.substring(0, 20);
            }

            URL url = new URL(BaseURL + additional_url);

            connection = (HttpURLConnection) url.openConnection();
            // Both waits are 7000 ms; a timeout raises IOException, which ends in a null result.
            connection.setReadTimeout(7000);
            connection.setConnectTimeout(7000);
            connection.setUseCaches(false);
            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true); // Allow Outputs
            connection.setRequestMethod("POST");
            connection.setRequestProperty("api-key", signature);
            connection.setRequestProperty("app-id", "android-4.1");
            connection.setRequestProperty("app-version", Integer.toString(versionNumber));
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());


            // With two pairs the body reads "--*****", first part, "--*****", second part,
            // "--*****--"; each part's header names the field without quotes, then a blank line
            // and the value, sent as UTF-8 bytes.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            for (int i = 0; i < nameValuePairs.size(); i++) {
                outputStream.write(("Content-Disposition: form-data; name=" + nameValuePairs.get(i).getName() + lineEnd + lineEnd + nameValuePairs.get(i).getValue() + lineEnd).getBytes("UTF-8"));
                // The last part ends with the closing delimiter.
                outputStream.writeBytes(twoHyphens + boundary + (i == nameValuePairs.size() - 1 ? twoHyphens : "") + lineEnd);
            }
            outputStream.flush(); // Flush
            outputStream.close();

            // Response code from the server
            connection.connect();
            int serverResponseCode = connection.getResponseCode();

            // Only HTTP 200 is read; any other status falls through to return null.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                return getJSON(connection.getInputStream());
            }
        } catch (IOException | PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the reply's lines with no separator and parses them as one JSON object; a read error
     * keeps what was read so far, and a parse error returns null.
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
