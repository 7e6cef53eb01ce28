/*
 * Makes blocking HTTP calls to the Discord API and wraps the status and body in a Response. call()
 * serializes the body once, sends it with the bot token when asked, and on a 429 sleeps the time
 * that retryAfterMillis works out and tries again, up to three attempts. Response gives helpers to
 * check success and to read the body as JSON or as an error line.
 */
package com.zentelio.orangewhitelist4.discord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * REST calls to the Discord API, synchronous.
 */
final class Rest {

    static final String DISCORD_API = "https://discord.com/api/v10";

    private final String base;
    private final String token;
    private final String userAgent;

    /** The answer of a call: with the status code, Discord itself says what has been wrong. */
    static final class Response {

        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean ok() {
            // Success is any 2xx status.
            return status >= 200 && status < 300;
        }

        /** The body as JSON, no exception: null when it is not JSON. */
        Object json() {
            try {
                return Json.parse(body);
            } catch (IllegalArgumentException notJson) {
                return null;
            }
        }

        /** Why it has not gone: Discord puts its "message" in the body when the answer is bad. */
        String problem() {
            Map<String, Object> error = Json.asObject(json());
            String message = Json.asString(error.get("message"));
            // Uses Discord's "message" when the body has one, else up to 200 characters of the raw
            // body; e.g. 403 with {"message":"Missing Access"} gives "HTTP 403 Missing Access".
            return "HTTP " + status + (message != null ? " " + message : body.isEmpty() ? "" : " " + shorten(body));
        }

        private static String shorten(String text) {
            return text.length() > 200 ? text.substring(0, 200) + "..." : text;
        }
    }

    Rest(String base, String token, String userAgent) {
        this.base = base;
        this.token = token;
        this.userAgent = userAgent;
    }

    /** A GET with the Bot token. */
    Response get(String path) throws IOException {
        return call("GET", path, null, true);
    }

    /** A POST with the Bot token. */
    Response post(String path, Object body) throws IOException {
        return call("POST", path, body, true);
    }

    /** A POST without the Bot token. */
    Response answer(String path, Object body) throws IOException {
        return call("POST", path, body, false);
    }

    private Response call(String method, String path, Object body, boolean authorized) throws IOException {
        // The body is serialized once and the same bytes are sent again on each attempt.
        byte[] bytes = body == null ? null : Json.write(body).getBytes(StandardCharsets.UTF_8);
        for (int attempt = 1; ; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx comes back to the caller as it is.
            connection.setInstanceFollowRedirects(false);
            if (authorized) {
                // Only the Authorization header depends on authorized; answer() sends without it.
                connection.setRequestProperty("Authorization", "Bot " + token);
            }
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");
            if (bytes != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // From 400 on, the body is read from the error stream, so Discord's error JSON reaches
            // Response.
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // Only attempts 1 and 2 can wait and retry; a third 429 is returned as it is.
            if (status == 429 && attempt < 3) {
                long wait = retryAfterMillis(text, connection.getHeaderField("Retry-After"));
                // Waits up to 10 s block this thread; a longer wait returns the 429 at once.
                if (wait <= 10_000) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before giving up, so the caller can still
                        // see it.
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while rate limited");
                    }
                    continue;
                }
                // longer waits: return the 429 instead of blocking here
            }
            return new Response(status, text);
        }
    }

    /** How much Discord asks to wait: the "retry_after" (in seconds, with decimals) of the body or the header. */
    static long retryAfterMillis(String body, String header) {
        // The body's "retry_after" wins over the header.
        Object seconds = Json.asObject(parseQuietly(body)).get("retry_after");
        double wait = seconds instanceof Number ? ((Number) seconds).doubleValue() : -1;
        if (wait < 0 && header != null) {
            try {
                wait = Double.parseDouble(header.trim());
            } catch (NumberFormatException ignored) {
                // A header that is not a number counts as one second.
                wait = 1;
            }
        }
        if (wait < 0) {
            wait = 1; // without clues: one second and a new attempt
        }
        // Seconds become whole milliseconds rounded up, at least 100: 0.35 gives 350, 2 gives 2000
        // and 0.05 gives 100.
        return Math.max(100, (long) Math.ceil(wait * 1_000));
    }

    private static Object parseQuietly(String text) {
        try {
            return Json.parse(text);
        } catch (IllegalArgumentException notJson) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        // A connection without a stream, as an error without a body, reads as an empty string.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                // Stops with an IOException before the answer grows past 16 MiB.
                if (out.size() + n > 16 * 1024 * 1024) { // 16 MiB at most
                    throw new IOException("Answer too big");
                }
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
