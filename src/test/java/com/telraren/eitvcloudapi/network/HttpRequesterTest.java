/*
 * Tests HttpRequester's cookie handling, JSON parsing, connectivity check and retries against an
 * in-process HTTP server on a free local port. Each test queues replies per "METHOD path" key,
 * then runs a request through Host.await, which idles the main looper until the callback fires.
 * The server handler records every request, so tests can count calls and read the Cookie header
 * sent. Setup points the app at the server through the ebdemfoco.server property and clears SERVER
 * and the stored cookies, so no session carries over between tests.
 */
package com.telraren.eitvcloudapi.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.user.GenericUser;
import com.telraren.eitvcloudapi.network.exceptions.NoConnectivityException;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import com.telraren.eitvplay.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    private HttpServer server;
    /**
     * For each key, a queue of {status code, Set-Cookie value or null, body}; it is concurrent
     * because the server thread reads it while the test thread fills it.
     */
    private final Map<String, Deque<String[]>> replies = new ConcurrentHashMap<>();
    /** Each request received: "METHOD path" and its Cookie header. */
    private final List<String[]> received = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            received.add(new String[]{key, exchange.getRequestHeaders().getFirst("Cookie")});
            Deque<String[]> queue = replies.get(key);
            // An unknown key gets 404 with "{}"; a queue longer than one is consumed, and its last
            // reply is peeked so it repeats. With 503 then 200 queued, the first call gets 503 and
            // every later call gets 200.
            String[] reply = queue == null ? new String[]{"404", null, "{}"} : queue.size() > 1 ? queue.poll() : queue.peek();
            if (reply[1] != null) exchange.getResponseHeaders().add("Set-Cookie", reply[1]);
            byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the Content-Length, and the body follows.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("ebdemfoco.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        HttpRequester.setApplication(RuntimeEnvironment.getApplication());
        // SERVER is cleared together with setting the property, the same pair Host.server uses to
        // point the app at a new address.
        HttpRequester.SERVER = "";
        HttpRequester.setServerName("");
        // Starts each test with no cookies, so haveCookies begins false.
        HttpRequester.cleanCookies();
    }

    @After
    public void stopServer() {
        // Clearing the property and SERVER keeps later tests from reaching this stopped server.
        System.clearProperty("ebdemfoco.server");
        HttpRequester.SERVER = "";
        server.stop(0);
    }

    /** Queues a reply for "METHOD path"; the last one queued is repeated. */
    private void reply(String key, int code, String setCookie, String body) {
        // The status is stored as text beside the two header and body strings and parsed back in
        // the handler.
        replies.computeIfAbsent(key, k -> new ArrayDeque<>()).add(new String[]{"" + code, setCookie, body});
    }

    private long count(String key) {
        return received.stream().filter(r -> r[0].equals(key)).count();
    }

    private Object await(Function<Callback, Call> request) throws Exception {
        return Host.await(request);
    }

    @Test
    public void sessionCookieIsStoredSentAndItsResetCallsTheCleanupListener() throws Exception {
        reply("POST /sessions.json", 200, "remember_token_cloud=abc; path=/", "{\"status\":true}");
        reply("DELETE /sessions.json", 200, "remember_token_cloud=; path=/", "{\"status\":true}");
        AtomicInteger cleanups = new AtomicInteger();
        // The listener counts how often HttpRequester reports that its cookies were reset.
        HttpRequester.setCookiesCleanupListener(cleanups::incrementAndGet);

        Response login = (Response) await(cb -> HttpRequester.login(cb, "ana@example.com", "senha"));
        assertTrue(((DefaultStatusResponse) login.body()).isSuccessful());
        assertTrue(HttpRequester.haveCookies());
        // Storing a fresh session cookie must not count as a reset.
        assertEquals(0, cleanups.get());

        await(HttpRequester::logout);
        // The second recorded request is the DELETE; its Cookie header carries the token set by
        // the login reply.
        assertTrue(received.get(1)[1].contains("remember_token_cloud=abc"));
        // The logout reply sets the token to an empty value, and that reset triggers the listener
        // exactly once.
        assertEquals(1, cleanups.get());
    }

    @Test
    public void customFieldsKeepServerOrderAndSplitSimpleFromMultiValues() throws Exception {
        reply("GET /channels/custom_fields.json", 200, null, "{\"custom_fields\":["
                + "{\"id\":\"2\",\"field_type\":\"text_box\",\"field_values\":\"azul\"},"
                + "{\"id\":\"1\",\"field_type\":\"check_box\",\"field_values\":[{\"value\":{\"pt\":\"Sim\"}},{\"value\":{\"pt\":\"Não\"}}]}]}");

        Response response = (Response) await(cb -> HttpRequester.requestCustomFields(cb, "channels"));
        CustomFieldsList fields = (CustomFieldsList) response.body();
        // The keys keep the served order "2", "1" rather than being sorted by id.
        assertEquals(Arrays.asList("2", "1"), new ArrayList<>(fields.customFieldsList.keySet()));
        assertEquals("azul", fields.customFieldsList.get("2").simple_value.field_value);
        // A text_box value lands in simple_value, while a check_box value list lands in
        // multi_values_list in its served order.
        assertEquals("Não", fields.customFieldsList.get("1").multi_values_list.get(1).value.pt);
    }

    @Test
    public void editUserJoinsUserInfoAndEveryCustomField() throws Exception {
        reply("GET /management/users/7/edit.json", 200, null, "{\"user\":{\"id\":\"7\",\"name\":\"Ana\"},\"custom_fields\":["
                + "{\"id\":\"3\",\"field_type\":\"date_picker\",\"field_values\":\"2000-01-31\"},"
                + "{\"id\":\"3\",\"field_type\":\"radio_button\",\"field_values\":[{\"value\":{\"pt\":\"A\"}}]}]}");

        GenericUser user = (GenericUser) ((Response) await(cb -> HttpRequester.requestEditUser(cb, "7"))).body();
        assertEquals("Ana", user.userInfo.name);
        // Both entries are kept even though they share id "3", because custom_fields is a list,
        // not a map keyed by id.
        assertEquals(2, user.custom_fields.size());
        assertEquals("2000-01-31", user.custom_fields.get(0).simple_value.field_value);
        assertEquals("A", user.custom_fields.get(1).multi_values_list.get(0).value.pt);
    }

    @Test
    public void offlineRequestFailsWithNoConnectivityAndSendsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the request must fail before anything is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Host.await returns the throwable from onFailure, and the empty record shows the server
        // saw no request.
        assertTrue(await(HttpRequester::requestGuide) instanceof NoConnectivityException);
        assertTrue(received.isEmpty());
    }

    @Test
    public void failedResponsesAreRetriedThreeTimes() throws Exception {
        reply("GET /guide.json", 503, null, "{\"status\":false}");
        reply("GET /guide.json", 200, null, "{}");
        assertTrue(((Response) await(HttpRequester::requestGuide)).isSuccessful());
        // One 503 and one retry that gets 200 make two calls.
        assertEquals(2, count("GET /guide.json"));

        reply("GET /home.json", 500, null, "{\"status\":false,\"message\":\"Erro no servidor\"}");
        Response failed = (Response) await(cb -> HttpRequester.requestHome(cb, 1));
        assertFalse(failed.isSuccessful());
        // All replies are 500 because the single queued reply repeats: one call plus three retries
        // makes four.
        assertEquals(4, count("GET /home.json"));
        // Even after the retries fail, the last error body is still readable from the failed
        // response.
        assertEquals("Erro no servidor", HttpRequester.parseDefaultError(failed).message);
    }
}
