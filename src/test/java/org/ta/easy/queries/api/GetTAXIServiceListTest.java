/*
 * Runs GetTAXIServiceList against HTTPS servers on the two loopback addresses. The fetch helper
 * turns the outcome into a future: the list for onSuccess, null for onCacheRead, and an
 * AssertionError for onFailure. The tests cover four cases: only the mirror answering yields the
 * parsed services; no server, an error status, an empty list or broken JSON each end in
 * onCacheRead; and the query string and Accept-Language carry the position and the chosen
 * language.
 */
package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.ta.easy.DirectoryServers.MIRROR;
import static org.ta.easy.DirectoryServers.PRIMARY;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.AppHost;
import org.ta.easy.DirectoryServers;
import org.ta.easy.instances.TaxiService;

@RunWith(RobolectricTestRunner.class)
public class GetTAXIServiceListTest {
    /**
     * One service, using the JSON keys the directory answers with.
     */
    private static final String ONE_SERVICE = "{\"taxi_list\":[{\"srv_id\":5,\"web\":\"https\",\"srv_ip\":\"a.example\",\"srv_f\":\"json\",\"srv_info\":\"A\"}]}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void servicesOfTheDomainThatAnswersReachOnSuccess() throws Exception {
        List<TaxiService> services;
        try (AutoCloseable standIn = DirectoryServers.standIn(MIRROR)) {
            // Only the mirror is running, so the primary address fails and the services must still
            // reach onSuccess from the mirror.
            services = fetch(null);
        }
        assertEquals(2, services.size());
        assertService(services.get(0), 1, "https", "svoek-centre.fleet.example:7070", "json", "Centre");
        assertService(services.get(1), 2, "https", "svoek-airport.fleet.example:7070", "json", "Airport");
    }

    @Test
    public void everyDomainFailingReadsTheCacheOnTheMainThread() throws Exception {
        assertNull("no server", fetch(null));
        // Status 500 with a valid body, an empty taxi_list, and truncated JSON: each is expected
        // to end in onCacheRead rather than onSuccess or onFailure.
        String[][] answers = {
            {"500", ONE_SERVICE},
            {"200", "{\"taxi_list\":[]}"},
            {"200", "{\"taxi_list\":["},
        };
        for (String[] answer : answers) {
            List<String> requests = new CopyOnWriteArrayList<>();
            int status = Integer.parseInt(answer[0]);
            try (AutoCloseable primary = DirectoryServers.answering(PRIMARY, status, answer[1], requests);
                    AutoCloseable mirror = DirectoryServers.answering(MIRROR, status, answer[1], requests)) {
                assertNull(answer[1], fetch(null));
            }
            // Both servers append to the same list, so this counts two requests in all for each
            // answer.
            assertEquals(2, requests.size());
        }
    }

    @Test
    public void requestCarriesTheLanguageAndThePosition() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (AutoCloseable primary = DirectoryServers.answering(PRIMARY, 200, ONE_SERVICE, requests)) {
            fetch(null);
            // commit writes synchronously, so the next fetch already sees "uk".
            context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("lang_app", "uk").commit();
            fetch(new LatLng(50.45, 30.52));
        }
        // A request without a position has no query, which gives "null" and then the default
        // locale's language. The second request carries lat=50.45&lng=30.52 and "uk".
        assertEquals(List.of("null " + Locale.getDefault().getLanguage(), "lat=50.45&lng=30.52 uk"), requests);
    }

    /** Runs the query; returns what reaches onSuccess, or null when onCacheRead runs instead. */
    private List<TaxiService> fetch(LatLng position) throws Exception {
        CompletableFuture<List<TaxiService>> result = new CompletableFuture<>();
        TaxiServices.OnTaxiServiceTaskListener cacheRead = () -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            result.complete(null);
        };
        new GetTAXIServiceList(position, 5, context, cacheRead).getTaxiList(new GetTAXIServiceList.CustomCallback() {
            @Override
            public void onSuccess(List<TaxiService> taxiServices) {
                result.complete(taxiServices);
            }

            @Override
            public void onFailure(String responseString) {
                // No test expects onFailure; completing exceptionally makes result.get throw.
                result.completeExceptionally(new AssertionError(responseString));
            }
        }, cacheRead);
        // Pumps the main looper for up to ten seconds. If no callback ran by then, get with a zero
        // wait throws a TimeoutException.
        AppHost.runMainLooperUntil(result::isDone);
        return result.get(0, TimeUnit.SECONDS);
    }

    private static void assertService(TaxiService service, int id, String protocol, String ip, String format, String detail) {
        assertEquals(id, service.id);
        assertEquals(protocol, service.protocol);
        assertEquals(ip, service.ip);
        assertEquals(format, service.format);
        assertEquals(detail, service.detail);
    }
}
