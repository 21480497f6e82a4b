/*
 * Follows one signed-in user against the StubServer: instance info, login, posting a comment on a
 * media item and reading it back, then a subscription payment that the server refuses. Setup and
 * teardown mirror HttpRequesterTest, with the stub started on a free port and its baseUrl put in
 * the ebdemfoco.server property. Each request goes through Host.await, so the Retrofit callbacks
 * run on the idled main looper before each assertion.
 */
package com.telraren.eitvcloudapi.network;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscriptionUserData;
import com.telraren.eitvcloudapi.network.responses.CommentMediaResponse;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import com.telraren.eitvplay.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    /**
     * A fresh stub is started per test, so the comments and sessions of one test do not reach
     * another.
     */
    private StubServer server;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        server = StubServer.start(0);
        System.setProperty("ebdemfoco.server", server.baseUrl());
        HttpRequester.setApplication(RuntimeEnvironment.getApplication());
        // SERVER is cleared together with setting the property, the same pair Host.server uses to
        // point the app at a new address.
        HttpRequester.SERVER = "";
        HttpRequester.setServerName("");
        HttpRequester.cleanCookies();
    }

    @After
    public void stop() {
        System.clearProperty("ebdemfoco.server");
        HttpRequester.SERVER = "";
        server.stop();
    }

    private Response await(Function<Callback, Call> request) throws Exception {
        // A failed call returns a Throwable, which makes this cast throw a ClassCastException and
        // so fails the test.
        return (Response) Host.await(request);
    }

    @Test
    public void signedInUserCommentsOnTheCatalogueAndPaymentsAreRefused() throws Exception {
        // The play URL is built from the base URL plus type, id and playlist.m3u8, with no request
        // made.
        assertEquals(server.baseUrl() + "videos/1/playlist.m3u8", HttpRequester.getDefaultHlsPlayUrl("videos", "1"));
        Instance instance = (Instance) await(HttpRequester::requestInstanceInfo).body();
        assertEquals("EBD em Foco", instance.instanceInfo.system_title);

        Response login = await(cb -> HttpRequester.login(cb, "maria@exemplo.com.br", "senha123"));
        assertTrue(((DefaultStatusResponse) login.body()).isSuccessful());
        // The login reply must leave a session cookie, which the comment post below needs.
        assertTrue(HttpRequester.haveCookies());

        CommentMediaResponse posted = (CommentMediaResponse) await(cb -> HttpRequester.commentMedia(cb, "videos", "1", "Ótima aula!", "")).body();
        assertTrue(posted.isSuccessfull());
        GeneralMedia media = (GeneralMedia) await(cb -> HttpRequester.requestMedia(cb, "videos", "1", 1, false, false)).body();
        // The comment posted above is read back as the first entry of the media's comments, with
        // the signed-in user's name.
        assertEquals("Ótima aula!", media.comments.getFirst().content);
        assertEquals("Maria Silva", media.comments.getFirst().user_name);

        SubscriptionUserData payment = new SubscriptionUserData();
        payment.duration = "monthly";
        payment.payment_method = "card";
        Response paid = await(cb -> HttpRequester.subscribeUserGroup(cb, "1", payment));
        assertFalse(paid.isSuccessful());
        // The refusal is a non-2xx answer whose body parsePaymentError reads with status false.
        assertFalse(HttpRequester.parsePaymentError(paid).status);
    }
}
