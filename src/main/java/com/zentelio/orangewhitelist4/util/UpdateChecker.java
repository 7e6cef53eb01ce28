package com.zentelio.orangewhitelist4.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Asks SpigotMC for the latest published version of a resource. The address can be changed with
 * the system property {@code orangewhitelist.updates}; the resource id is appended to it.
 */
public final class UpdateChecker {

    private static final String SPIGOT = "https://api.spigotmc.org/legacy/update.php?resource=";

    private final int resourceId;

    public UpdateChecker(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Runs off the main thread.
     *
     * @return completes with the published version when it is newer than {@code current}, else
     *         with null, also when the check fails
     */
    public CompletableFuture<String> check(String current) {
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create(System.getProperty("orangewhitelist.updates", SPIGOT) + resourceId))
                .timeout(Duration.ofSeconds(10))
                .build();
        try {
            return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                    .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        String latest = response.body().trim();
                        return response.statusCode() == 200 && newer(latest, current) ? latest : null;
                    })
                    .exceptionally(error -> null);
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Compares the numbers of two versions part by part: 4.1 is newer than 4.0.9, 4.0 equals 4.0.0. */
    static boolean newer(String latest, String current) {
        String[] a = latest.split("[^0-9]+");
        String[] b = current.split("[^0-9]+");
        if (a.length == 0 || a[0].isEmpty()) {
            return false;
        }
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
