package com.zentelio.orangewhitelist4.discord;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A WebSocket client over {@code java.net.http} (ws:// and wss://) that hands over whole text
 * messages. {@link Listener#onClose} comes once per connection: after the server's close, after
 * our own {@link #close}, or with a negative code when the link is lost without a close frame.
 */
final class WebSocket {

    /** What happens on the connection. */
    interface Listener {
        void onText(WebSocket socket, String text);

        void onClose(WebSocket socket, int code, String reason);
    }

    private final Listener listener;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile java.net.http.WebSocket socket;

    private WebSocket(Listener listener) {
        this.listener = listener;
    }

    /** Opens a connection, waiting at most {@code timeoutMillis}. */
    static WebSocket connect(URI uri, long timeoutMillis, String userAgent, Listener listener) throws IOException {
        WebSocket socket = new WebSocket(listener);
        try {
            socket.socket = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(timeoutMillis))
                    .build()
                    .newWebSocketBuilder()
                    .connectTimeout(Duration.ofMillis(timeoutMillis))
                    .header("User-Agent", userAgent)
                    .buildAsync(uri, socket.new Receiver())
                    .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new IOException(String.valueOf(e.getCause() != null ? e.getCause() : e), e);
        } catch (TimeoutException e) {
            throw new IOException("timed out", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        return socket;
    }

    /** Sends one text message, one at a time, waiting until it is written. */
    synchronized void send(String text) throws IOException {
        try {
            socket.sendText(text, true).get(15, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            throw new IOException("send failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    /** Sends the close frame, then drops the link; the listener hears this close at once. */
    void close(int code, String reason) {
        java.net.http.WebSocket open = socket;
        if (open != null) {
            open.sendClose(code, reason).whenComplete((sent, error) -> open.abort());
        }
        closed(code, reason);
    }

    private void closed(int code, String reason) {
        if (closed.compareAndSet(false, true)) {
            listener.onClose(this, code, reason == null ? "" : reason);
        }
    }

    /** Joins the parts of each text message, and turns the ends of the link into one onClose. */
    private final class Receiver implements java.net.http.WebSocket.Listener {

        private final StringBuilder text = new StringBuilder();

        @Override
        public void onOpen(java.net.http.WebSocket webSocket) {
            socket = webSocket;
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(java.net.http.WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String whole = text.toString();
                text.setLength(0);
                listener.onText(WebSocket.this, whole);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(java.net.http.WebSocket webSocket, int statusCode, String reason) {
            closed(statusCode, reason);
            return null;
        }

        @Override
        public void onError(java.net.http.WebSocket webSocket, Throwable error) {
            closed(-1, error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
    }
}
