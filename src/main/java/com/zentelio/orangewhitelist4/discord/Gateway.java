/*
 * Keeps one live gateway connection for the bot and turns what arrives on it into calls on Events.
 * start() schedules connect(), which opens a socket whose Connection listener handles HELLO,
 * heartbeats, IDENTIFY or RESUME and dispatches, while onClose() and failed connects feed retry(),
 * which schedules connect() again with a growing delay. All shared state sits in the Gateway
 * behind one lock: the current connection, the stopped flag, the session id, resume URL and last
 * sequence, plus failure counters. Every Connection checks it is still current before acting, so a
 * socket that was replaced or stopped cannot resume retries or send anything.
 */
package com.zentelio.orangewhitelist4.discord;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One connection to the Discord gateway, with what Discord demands to keep it: heartbeats, IDENTIFY
 * once and RESUME after a drop. When it cannot be kept it connects again, waiting longer after each
 * failure.
 */
final class Gateway {

    /**
     * Gateway address with API version 10 and JSON encoding, the same query that resumeUri appends
     * to a resume URL.
     */
    static final URI DISCORD_GATEWAY = URI.create("wss://gateway.discord.gg/?v=10&encoding=json");

    /** Closes that mean the token or the setup of the bot are no use for it anymore ever. */
    private static final int[] REFUSED = {4004, 4010, 4011, 4012, 4013, 4014};

    /**
     * Source of the jitter in the first retry delay, the start of the heartbeat and the wait after
     * an invalid session.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final URI url;
    private final String token;
    private final Map<String, Object> presence;
    private final Events events;
    private final ScheduledExecutorService scheduler;
    private final Logger logger;
    private final String userAgent;
    /**
     * Guards current, stopped, sessionId, resumeUrl, sequence, failures, reported and each
     * Connection's heartbeat, which are touched from the socket listener and the scheduler
     * threads.
     */
    private final Object lock = new Object();

    /**
     * The only connection whose messages and close are acted on; any other Connection sees it is
     * not current and stands down.
     */
    private Connection current;
    /**
     * Set by stop() or by a refused close and never cleared, so from then on connect() and retry()
     * return at once.
     */
    private boolean stopped;
    private String sessionId; // for RESUME

    /**
     * Taken from READY and cleared together with sessionId; connect() uses it only while a session
     * id is also known.
     */
    private String resumeUrl;
    private long sequence = -1; // last sequence number received, needed for RESUME
    private int failures;
    private boolean reported; // whether failing to connect has been reported out loud

    Gateway(URI url, String token, Map<String, Object> presence, Events events, ScheduledExecutorService scheduler, Logger logger, String userAgent) {
        this.url = url;
        this.token = token;
        this.presence = presence;
        this.events = events;
        this.scheduler = scheduler;
        this.logger = logger;
        this.userAgent = userAgent;
    }

    void start() {
        // The first connect runs on the scheduler, not on the caller's thread.
        schedule(this::connect, 0);
    }

    void stop() {
        Connection connection;
        // Marking stopped and detaching current under the lock makes the later onClose of this
        // connection return early, so closing it does not schedule a retry.
        synchronized (lock) {
            stopped = true;
            connection = current;
            current = null;
            if (connection != null) {
                connection.stopHeartbeat();
            }
        }
        // The socket is closed after the lock is released; it may still be null if connect() has
        // not stored it yet, in which case connect() closes it itself once it sees stopped.
        if (connection != null && connection.socket != null) {
            connection.socket.close(1000, "OrangeWhitelist stopped");
        }
    }

    private void connect() {
        Connection connection = new Connection();
        URI target;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // Reconnects to the resume URL only when READY gave both a session id and a resume
            // URL, so that RESUME goes where that session can be resumed; otherwise it uses the
            // configured URL.
            target = sessionId != null && resumeUrl != null ? resumeUri(resumeUrl) : url;
            // Registered as current before the socket opens, so the messages it gets while the
            // connection is set up pass isCurrent().
            current = connection;
        }
        try {
            WebSocket socket = WebSocket.connect(target, 15_000, userAgent, connection);
            connection.socket = socket;
            boolean unwanted;
            synchronized (lock) {
                // While the socket was opening, stop() may have run or another connect() may have
                // replaced this connection; such a socket is closed instead of kept.
                unwanted = stopped || current != connection; // stopped or replaced meanwhile
            }
            if (unwanted) {
                socket.close(1000, "OrangeWhitelist stopped");
            }
        } catch (IOException | RuntimeException e) {
            synchronized (lock) {
                // Only clears current if nothing replaced it, so a failed stale attempt cannot
                // detach a newer connection.
                if (current == connection) {
                    current = null;
                }
            }
            retry("cannot connect (" + describe(e) + ")");
        }
    }

    private URI resumeUri(String base) {
        try {
            return URI.create(base.replaceAll("/+$", "") + "/?v=10&encoding=json");
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    /** Connection lost: come back, first soon, then each time more apart, without bothering anyone. */
    private void retry(String reason) {
        int attempt;
        long delay;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            attempt = ++failures;
            // The first failure waits 1 to 2 s with jitter; from the second on it is 1 s shifted
            // by the attempt number: 4 s, 8 s, 16 s and so on, the shift stops at 9 and the delay
            // is capped at 300 s, reached from attempt 9.
            delay = attempt == 1 ? 1_000 + RANDOM.nextInt(1_000) : Math.min(300_000L, 1_000L << Math.min(attempt, 9));
            if (attempt >= 2) {
                reported = true; // from the second failure in a row it is logged, so the recovery is announced too
            }
        }
        String line = "Discord connection " + reason + "; trying again in " + delay / 1_000 + " s.";
        // Attempt 1 is logged only at fine level; attempts 2 and 3 warn, then only every tenth
        // attempt (10, 20, ...) warns, with its number.
        if (attempt == 1) {
            logger.fine(line);
        } else if (attempt <= 3 || attempt % 10 == 0) {
            logger.warning(line + (attempt > 3 ? " (attempt " + attempt + ")" : ""));
        }
        schedule(this::connect, delay);
    }

    private void schedule(Runnable task, long delayMillis) {
        // Scheduling goes through here so that a RuntimeException from the task is logged rather
        // than lost.
        try {
            scheduler.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // this thread must not die from this
                    logger.log(Level.WARNING, "Discord bot error", e);
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // stopping
        }
    }

    private static String describe(Throwable e) {
        String message = e.getMessage();
        // Falls back to the exception's class name when it has no message, so the retry log line
        // never reads "cannot connect (null)".
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
    }

    private static boolean refused(int code) {
        // Linear scan of the close codes listed in REFUSED; any other code leads to a retry.
        for (int refused : REFUSED) {
            if (refused == code) {
                return true;
            }
        }
        return false;
    }

    /** Spells the reason out for the person setting the bot up. */
    static String explain(int code, String reason) {
        // Codes without their own text fall to the default, which quotes the code and Discord's
        // reason.
        switch (code) {
            case 4004:
                return "Discord refused the bot token: check Discord-Bot.Token in Settings.yml (Developer Portal > Bot > Reset Token).";
            case 4010:
            case 4011:
                return "Discord asks this bot to be split in shards (it is in too many servers), which OrangeWhitelist does not do.";
            case 4012:
                return "Discord no longer accepts the gateway version used by this OrangeWhitelist: update the plugin.";
            case 4013:
            case 4014:
                return "Discord refused the gateway intents of the bot (" + code + " " + reason + ").";
            default:
                return "Discord closed the connection for good (" + code + " " + reason + ").";
        }
    }

    /** Everything the bot needs to know about Discord, with no notion of sockets. */
    interface Events {
        void ready(Map<String, Object> data);

        void dispatch(String type, Map<String, Object> data);

        /** The connection falls for good: the token or the setup of the bot are refused. */
        void refused(int code, String reason);

        /** The gateway answered again after failing to reach it. */
        void recovered();
    }

    /** The state of a connection, so that messages from a closed one do not come back. */
    private final class Connection implements WebSocket.Listener {

        /**
         * Written by connect() and by onText, read by stop() to close this connection.
         */
        volatile WebSocket socket;
        private ScheduledFuture<?> heartbeat;
        /**
         * Starts true so the first heartbeat tick sends; each tick clears it and op 11 sets it
         * again.
         */
        private volatile boolean acked = true;

        private boolean isCurrent() {
            synchronized (lock) {
                // A connection is current only while it is the registered one and the gateway is
                // not stopped.
                return current == this && !stopped;
            }
        }

        void stopHeartbeat() {
            synchronized (lock) {
                // Cancels without interrupting a tick that is already running.
                if (heartbeat != null) {
                    heartbeat.cancel(false);
                }
                heartbeat = null;
            }
        }

        @Override
        public void onText(WebSocket ws, String text) {
            // Records the socket from the listener too, so stop() can close it whichever of
            // connect() and this message comes first.
            socket = ws;
            if (!isCurrent()) {
                // A stale connection that still receives text is closed and its message ignored.
                ws.close(1000, "OrangeWhitelist stopped");
                return;
            }
            Map<String, Object> payload;
            try {
                payload = Json.asObject(Json.parse(text));
            } catch (IllegalArgumentException e) {
                logger.warning("Discord sent something that is not JSON: " + e.getMessage());
                return;
            }
            Object s = payload.get("s");
            // Every payload with a numeric "s" moves the sequence forward; beats and RESUME send
            // it back.
            if (s instanceof Number) {
                synchronized (lock) {
                    sequence = ((Number) s).longValue();
                }
            }
            // A missing or non-numeric "op" gives -1 and falls to the default, which ignores the
            // payload.
            switch ((int) Json.asLong(payload.get("op"), -1)) {
                case 0: // a dispatch: an event of Discord
                    dispatch(Json.asString(payload.get("t")), Json.asObject(payload.get("d")));
                    break;
                case 1: // the gateway asks to know that we are alive
                    beat(ws);
                    break;
                case 7: // Discord asks for a reconnect
                    // The close lands in onClose, which is not a refused code, so retry()
                    // reconnects and resumes when a session is known.
                    ws.close(4900, "reconnect requested");
                    break;
                case 9: // invalid session
                    invalidSession(ws, Json.asBoolean(payload.get("d")));
                    break;
                case 10: // Hello: it gives the rhythm of the heartbeats
                    hello(ws, Json.asObject(payload.get("d")));
                    break;
                case 11: // heartbeat acknowledged
                    // Without this, the next heartbeat tick finds acked false and drops the
                    // connection.
                    acked = true;
                    break;
                default:
                    break;
            }
        }

        private void hello(WebSocket ws, Map<String, Object> data) {
            // The interval is at least 1 s and 41 250 ms when HELLO gives none.
            long interval = Math.max(1_000L, Json.asLong(data.get("heartbeat_interval"), 41_250));
            synchronized (lock) {
                // A second HELLO on the same connection replaces the running heartbeat rather than
                // adding one.
                if (heartbeat != null) {
                    heartbeat.cancel(false);
                }
                try {
                    // The first beat comes after a random part of the interval, e.g. 0.3 of 41 250
                    // ms is 12 375 ms, then one per interval; a tick with the previous beat
                    // unanswered closes the socket instead, which leads to a reconnect.
                    heartbeat = scheduler.scheduleAtFixedRate(() -> {
                        if (!acked) {
                            logger.fine("Discord did not acknowledge the last heartbeat; reconnecting.");
                            ws.close(4901, "heartbeat not acknowledged");
                            return;
                        }
                        acked = false;
                        beat(ws);
                    }, (long) (interval * RANDOM.nextDouble()), interval, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException stopping) {
                    // Without a heartbeat the session is not started, so IDENTIFY or RESUME is
                    // skipped too.
                    return;
                }
            }
            identifyOrResume(ws);
        }

        private void beat(WebSocket ws) {
            long last;
            synchronized (lock) {
                last = sequence;
            }
            // Sends null instead of the -1 that means no sequence has been received yet.
            send(ws, Json.object("op", 1, "d", last >= 0 ? last : null));
        }

        private void identifyOrResume(WebSocket ws) {
            String session;
            long last;
            synchronized (lock) {
                session = sessionId;
                last = sequence;
            }
            // RESUME needs both a session and a sequence; if either is missing a new IDENTIFY
            // starts a fresh session.
            if (session != null && last >= 0) {
                send(ws, Json.object("op", 6, "d", Json.object(
                        "token", token,
                        "session_id", session,
                        "seq", last)));
                return;
            }
            // intents 0: no gateway events beyond the defaults are asked for
            Map<String, Object> identify = Json.object(
                    "token", token,
                    "intents", 0,
                    "properties", Json.object(
                            "os", System.getProperty("os.name", "unknown"),
                            "browser", "OrangeWhitelist",
                            "device", "OrangeWhitelist"));
            // Presence is optional and only put in IDENTIFY, never in RESUME.
            if (presence != null) {
                identify.put("presence", presence);
            }
            send(ws, Json.object("op", 2, "d", identify));
        }

        private void invalidSession(WebSocket ws, boolean resumable) {
            // A non-resumable session loses its id, resume URL and sequence, so the next
            // identifyOrResume sends IDENTIFY.
            if (!resumable) {
                synchronized (lock) {
                    sessionId = null;
                    resumeUrl = null;
                    sequence = -1;
                }
            }
            // wait one to five seconds before identifying or resuming again
            schedule(() -> {
                // The wait may outlive the connection; a stale one sends nothing.
                if (isCurrent()) {
                    identifyOrResume(ws);
                }
            }, 1_000 + RANDOM.nextInt(4_000));
        }

        private void dispatch(String type, Map<String, Object> data) {
            if (type == null) {
                return;
            }
            try {
                // READY and RESUMED are handled here and not forwarded to events.dispatch; only
                // READY passes its data on, through events.ready.
                if (type.equals("READY") || type.equals("RESUMED")) {
                    boolean recovered;
                    synchronized (lock) {
                        if (type.equals("READY")) {
                            sessionId = Json.asString(data.get("session_id"));
                            resumeUrl = Json.asString(data.get("resume_gateway_url"));
                        }
                        // A session that is up again ends the failure streak, so the next drop
                        // starts over at the short first delay.
                        failures = 0;
                        recovered = reported; // only announce the recovery if the failure was reported
                        reported = false;
                    }
                    if (recovered) {
                        events.recovered();
                    }
                    if (type.equals("READY")) {
                        events.ready(data);
                    }
                    return;
                }
                events.dispatch(type, data);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Discord bot error while handling " + type, e);
            }
        }

        private void send(WebSocket ws, Map<String, Object> payload) {
            try {
                ws.send(Json.write(payload));
            } catch (IOException e) {
                // A failed write closes the socket, and onClose then reconnects.
                ws.close(4902, "write failed");
            }
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason) {
            // The heartbeat stops for any close, stale or not, so it never keeps beating on a dead
            // socket.
            stopHeartbeat();
            synchronized (lock) {
                if (current != this || stopped) {
                    return; // a connection already replaced or stopped
                }
                current = null;
            }
            // A refused code stops the gateway for good: no retry, and events.refused gets the
            // text from explain().
            if (refused(code)) {
                synchronized (lock) {
                    stopped = true;
                }
                events.refused(code, explain(code, reason));
                return;
            }
            // After these two codes the session is forgotten, so the reconnect identifies afresh
            // instead of resuming.
            if (code == 4007 || code == 4009) {
                synchronized (lock) {
                    sessionId = null;
                    resumeUrl = null;
                    sequence = -1;
                }
            }
            // A negative code means the socket was lost without a close frame; e.g. code 4900 with
            // "reconnect requested" gives "closed (4900 reconnect requested)".
            retry(code < 0 ? "lost (" + reason + ")" : "closed (" + code + (reason.isEmpty() ? "" : " " + reason) + ")");
        }
    }
}
