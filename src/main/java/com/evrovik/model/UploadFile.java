/*
 * Uploads a profile picture as a multipart POST and returns the server's reply as text.
 * uploadProfilePic writes a token part and a file part named images, streams the file in chunks of
 * at most 1 MiB, and keeps the response stream only for HTTP 200; convertStreamToString then reads
 * it. Any failure, a missing file included, or any other status returns the text "Unable to
 * connect".
 */
package com.evrovik.model;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadFile {
    public static String UploadURL = "https://exams.example/api/uploadProfilePic";

    public static String uploadProfilePic(File impath, String fname, String login_token) {

        InputStream is = null;


        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        int bytesRead, bytesAvailable, bufferSize;

        int maxBufferSize = 1024 * 1024;
        try {
            FileInputStream fileInputStream = new FileInputStream(impath);

            URL url = new URL(UploadURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // Body layout: "--*****", the token part, "--*****", the images part with fname as its
            // filename, a blank line, the raw file bytes, then a line break and the closing
            // "--*****--".
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"token\"" + lineEnd + lineEnd + login_token + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"images\";filename=\"" + fname + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);

            // Chunk sizes follow available(), capped at 1 MiB: a 2.5 MiB file goes out as 1 MiB, 1
            // MiB and 0.5 MiB, then available() is 0, a read of length 0 returns 0 and the loop
            // ends; an empty file sends no bytes.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // The first chunk is the largest, so this buffer fits every later read.
            byte[] buffer = new byte[bufferSize];

            // Read file
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Response code from the server
            connection.connect();

            int serverResponseCode = connection.getResponseCode();

            // The reply stream stays open and is read by convertStreamToString after the upload
            // streams are closed.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
            }


            fileInputStream.close();
            outputStream.flush();
            outputStream.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertStreamToString(is);
    }


    /**
     * Appends "\n" after every line, so a reply of one or more lines ends with a newline; a null
     * stream returns "Unable to connect" without reading.
     */
    private static String convertStreamToString(InputStream is) {
        if (is == null)
            return "Unable to connect";

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return sb.toString();
    }
}
