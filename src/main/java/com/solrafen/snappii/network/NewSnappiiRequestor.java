package com.solrafen.snappii.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.UserLoginInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Blocking JSON-over-HTTP client of the processor server. An HTTP error throws an Exception whose
 * message is the server's error text.
 */
public class NewSnappiiRequestor {

    private final String processorUrl;
    private final Gson gson = new Gson();

    public NewSnappiiRequestor(String processorUrl) {
        this.processorUrl = processorUrl.endsWith("/") ? processorUrl : processorUrl + "/";
    }

    public UserLoginInfo login(String userName, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userName", userName);
        body.addProperty("password", password);
        return gson.fromJson(request("POST", "login", body.toString()), UserLoginInfo.class);
    }

    // Sends the user's token with the new name and e-mail; returns the updated user.
    public UserLoginInfo updateUser(UserLoginInfo user) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("token", user.getToken());
        body.addProperty("name", user.getName());
        body.addProperty("email", user.getEmail());
        return gson.fromJson(request("POST", "user", body.toString()), UserLoginInfo.class);
    }

    public String getConfig(int appId) throws Exception {
        return request("GET", "config?appId=" + appId, null);
    }

    public List<Map<String, String>> getRecords(int dataSourceId) throws Exception {
        return gson.fromJson(request("GET", "records?dataSourceId=" + dataSourceId, null),
                new TypeToken<List<Map<String, String>>>() {
                }.getType());
    }

    // The authorization URL to open in a web view
    public String startOAuth(int dataSourceId) throws Exception {
        return gson.fromJson(request("GET", "oauth/start?dataSourceId=" + dataSourceId, null), JsonObject.class)
                .get("url").getAsString();
    }

    public void logoutOAuth(int dataSourceId) throws Exception {
        request("POST", "oauth/logout?dataSourceId=" + dataSourceId, "");
    }

    private String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(processorUrl + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new Exception(read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
