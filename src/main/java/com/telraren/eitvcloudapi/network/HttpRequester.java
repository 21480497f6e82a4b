/*
 * Wraps each request the app makes to its portal backend and to card-token services in a static
 * method, built on Retrofit, OkHttp and Gson. Nearly every request method calls buildRetrofit
 * first. That call resolves the portal name through setServerName, rebuilds the shared
 * OkHttpClient with the cookie string now stored for that portal, and creates a Retrofit interface
 * whose Call then goes to enqueue. enqueue keeps each asynchronous call in runningCalls until its
 * response or failure arrives, so cancelAllRequests can reach the ones still pending. Cookies live
 * in the WebView CookieManager under SERVER_ADDR_HTTPS; parseCookies stores response cookies
 * there, and checkCookiesReset tells a listener when the remember token has been cleared.
 */
package com.telraren.eitvcloudapi.network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.AppMembers;
import com.telraren.eitvcloudapi.model.AudioMediaInfoList;
import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.CategoryInfoList;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.Comment;
import com.telraren.eitvcloudapi.model.CommentReplies;
import com.telraren.eitvcloudapi.model.CommunityInfoList;
import com.telraren.eitvcloudapi.model.DonationsList;
import com.telraren.eitvcloudapi.model.EmbedMediaList;
import com.telraren.eitvcloudapi.model.EventMediaInfoList;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.Leaderboards;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.model.PlaylistInfoList;
import com.telraren.eitvcloudapi.model.Program;
import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvcloudapi.model.SignedLink;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.Subscription;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.SubtitleList;
import com.telraren.eitvcloudapi.model.TvOdInfoId;
import com.telraren.eitvcloudapi.model.TvOdInfoList;
import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.model.UserGroup;
import com.telraren.eitvcloudapi.model.UserGroupInfoList;
import com.telraren.eitvcloudapi.model.VideoMediaInfoList;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.GenericUser;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.model.user.UserDevice;
import com.telraren.eitvcloudapi.network.deserializers.CustomFieldsDeserializer;
import com.telraren.eitvcloudapi.network.deserializers.EitvJsonDeserializer;
import com.telraren.eitvcloudapi.network.deserializers.GenericUserDeserializer;
import com.telraren.eitvcloudapi.network.interceptors.ConnectivityInterceptor;
import com.telraren.eitvcloudapi.network.interceptors.CookieInterceptor;
import com.telraren.eitvcloudapi.network.interceptors.ErrorInterceptor;
import com.telraren.eitvcloudapi.network.interceptors.UserAgentInterceptor;
import com.telraren.eitvcloudapi.network.requests.deletes.DeleteSubscriptionData;
import com.telraren.eitvcloudapi.network.requests.deletes.comments.DeleteCommentRequest;
import com.telraren.eitvcloudapi.network.requests.deletes.subscription.DeleteSubscriptionRequest;
import com.telraren.eitvcloudapi.network.requests.gets.AppMembersRequest;
import com.telraren.eitvcloudapi.network.requests.gets.ArchiveMediaRequest;
import com.telraren.eitvcloudapi.network.requests.gets.AudioListRequest;
import com.telraren.eitvcloudapi.network.requests.gets.CategoryListRequest;
import com.telraren.eitvcloudapi.network.requests.gets.CategoryRequest;
import com.telraren.eitvcloudapi.network.requests.gets.ChannelGuideRequest;
import com.telraren.eitvcloudapi.network.requests.gets.ChannelListRequest;
import com.telraren.eitvcloudapi.network.requests.gets.ChannelRequest;
import com.telraren.eitvcloudapi.network.requests.gets.CommentRepliesRequest;
import com.telraren.eitvcloudapi.network.requests.gets.CommentRequest;
import com.telraren.eitvcloudapi.network.requests.gets.CommunityListRequest;
import com.telraren.eitvcloudapi.network.requests.gets.CustomFieldsRequest;
import com.telraren.eitvcloudapi.network.requests.gets.DonationsListRequest;
import com.telraren.eitvcloudapi.network.requests.gets.DownloadFileRequest;
import com.telraren.eitvcloudapi.network.requests.gets.DownloadInfoRequest;
import com.telraren.eitvcloudapi.network.requests.gets.EditUserRequest;
import com.telraren.eitvcloudapi.network.requests.gets.EmbedListRequest;
import com.telraren.eitvcloudapi.network.requests.gets.EventListRequest;
import com.telraren.eitvcloudapi.network.requests.gets.GeneralMediaRequest;
import com.telraren.eitvcloudapi.network.requests.gets.GuideRequest;
import com.telraren.eitvcloudapi.network.requests.gets.HomeRequest;
import com.telraren.eitvcloudapi.network.requests.gets.IDPlaylistRequest;
import com.telraren.eitvcloudapi.network.requests.gets.InstanceInfoRequest;
import com.telraren.eitvcloudapi.network.requests.gets.LeaderboardsRequest;
import com.telraren.eitvcloudapi.network.requests.gets.NewUserRequest;
import com.telraren.eitvcloudapi.network.requests.gets.PlaylistMediaRequest;
import com.telraren.eitvcloudapi.network.requests.gets.PlaylistRequest;
import com.telraren.eitvcloudapi.network.requests.gets.ProgramDataRequest;
import com.telraren.eitvcloudapi.network.requests.gets.QuizRequest;
import com.telraren.eitvcloudapi.network.requests.gets.SearchRequest;
import com.telraren.eitvcloudapi.network.requests.gets.SignedLinkRequest;
import com.telraren.eitvcloudapi.network.requests.gets.SubChannelMediaRequest;
import com.telraren.eitvcloudapi.network.requests.gets.SubchannelRequest;
import com.telraren.eitvcloudapi.network.requests.gets.SubscriptionRequest;
import com.telraren.eitvcloudapi.network.requests.gets.SubtitlesRequest;
import com.telraren.eitvcloudapi.network.requests.gets.TvOdUserRequest;
import com.telraren.eitvcloudapi.network.requests.gets.TvOdsUserRequest;
import com.telraren.eitvcloudapi.network.requests.gets.UserGroupListRequest;
import com.telraren.eitvcloudapi.network.requests.gets.UserGroupRequest;
import com.telraren.eitvcloudapi.network.requests.gets.UserRequest;
import com.telraren.eitvcloudapi.network.requests.gets.UserSubscriptionsRequest;
import com.telraren.eitvcloudapi.network.requests.gets.VerifySocialUserRequest;
import com.telraren.eitvcloudapi.network.requests.gets.VideoListRequest;
import com.telraren.eitvcloudapi.network.requests.posts.AccessCodeData;
import com.telraren.eitvcloudapi.network.requests.posts.MediaViewsBooleanData;
import com.telraren.eitvcloudapi.network.requests.posts.MediaViewsRequest;
import com.telraren.eitvcloudapi.network.requests.posts.MediaViewsStringData;
import com.telraren.eitvcloudapi.network.requests.posts.NewPagSeguroSessionId;
import com.telraren.eitvcloudapi.network.requests.posts.NotificationConfirmation;
import com.telraren.eitvcloudapi.network.requests.posts.ParentalControlPin;
import com.telraren.eitvcloudapi.network.requests.posts.PostQuizRequest;
import com.telraren.eitvcloudapi.network.requests.posts.PropertiesAttributes;
import com.telraren.eitvcloudapi.network.requests.posts.SubscribeChannelRequest;
import com.telraren.eitvcloudapi.network.requests.posts.UserDeviceRequest;
import com.telraren.eitvcloudapi.network.requests.posts.ValidateAccessCodeRequest;
import com.telraren.eitvcloudapi.network.requests.posts.ValidateParentalControl;
import com.telraren.eitvcloudapi.network.requests.posts.chat.ChatData;
import com.telraren.eitvcloudapi.network.requests.posts.chat.PostChatData;
import com.telraren.eitvcloudapi.network.requests.posts.comments.CommentData;
import com.telraren.eitvcloudapi.network.requests.posts.comments.CommentDataReply;
import com.telraren.eitvcloudapi.network.requests.posts.comments.CommentMediaRequest;
import com.telraren.eitvcloudapi.network.requests.posts.login.FormSocialUser;
import com.telraren.eitvcloudapi.network.requests.posts.login.FormUser;
import com.telraren.eitvcloudapi.network.requests.posts.login.FormUserData;
import com.telraren.eitvcloudapi.network.requests.posts.login.LoginData;
import com.telraren.eitvcloudapi.network.requests.posts.login.LoginRequest;
import com.telraren.eitvcloudapi.network.requests.posts.login.LoginSocialUserRequest;
import com.telraren.eitvcloudapi.network.requests.posts.login.LogoutRequest;
import com.telraren.eitvcloudapi.network.requests.posts.login.NewSocialUserRequest;
import com.telraren.eitvcloudapi.network.requests.posts.login.RemoveUserData;
import com.telraren.eitvcloudapi.network.requests.posts.login.RemoveUserRequest;
import com.telraren.eitvcloudapi.network.requests.posts.login.ResendVerificationCodeData;
import com.telraren.eitvcloudapi.network.requests.posts.login.ResendVerificationCodeRequest;
import com.telraren.eitvcloudapi.network.requests.posts.login.ResetPasswordData;
import com.telraren.eitvcloudapi.network.requests.posts.login.ResetPasswordRequest;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.requests.posts.login.SubmitNewUserRequest;
import com.telraren.eitvcloudapi.network.requests.posts.ratings.RatingCommentRequest;
import com.telraren.eitvcloudapi.network.requests.posts.ratings.RatingContentRequest;
import com.telraren.eitvcloudapi.network.requests.posts.ratings.RatingData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.PayTVODRequest;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscribeUserGroupRequest;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscriptionUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguTokenRequest;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguTokenRequestData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeTokenResponse;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenRequest;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenRequestData;
import com.telraren.eitvcloudapi.network.requests.puts.ChangeCreditCardData;
import com.telraren.eitvcloudapi.network.requests.puts.ChangeCreditCardRequest;
import com.telraren.eitvcloudapi.network.requests.puts.EmailVerificationData;
import com.telraren.eitvcloudapi.network.requests.puts.EmailVerificationRequest;
import com.telraren.eitvcloudapi.network.requests.puts.ReactivateSubscriptionRequest;
import com.telraren.eitvcloudapi.network.requests.puts.SubmitFormEditUserRequest;
import com.telraren.eitvcloudapi.network.responses.CommentMediaResponse;
import com.telraren.eitvcloudapi.network.responses.DefaultPostResponse;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.DeleteCommentResponse;
import com.telraren.eitvcloudapi.network.responses.DeleteSusbscriptionResponse;
import com.telraren.eitvcloudapi.network.responses.EmailVerificationResponse;
import com.telraren.eitvcloudapi.network.responses.FormUserResponse;
import com.telraren.eitvcloudapi.network.responses.PayTVODMediaResponse;
import com.telraren.eitvcloudapi.network.responses.RatingCommentResponse;
import com.telraren.eitvcloudapi.network.responses.RatingContentResponse;
import com.telraren.eitvcloudapi.network.responses.ReactivateSubscriptionResponse;
import com.telraren.eitvcloudapi.network.responses.SubscribeUserGroupResponse;
import com.telraren.eitvcloudapi.network.security.EiTVHostNameVerifier;
import com.telraren.eitvcloudapi.network.security.EiTVSSLSocketFactory;
import com.telraren.eitvcloudapi.network.utils.CookiesCleanupListener;
import com.telraren.eitvcloudapi.network.utils.EmptyCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All state is static and shared by the whole process, and the private constructor blocks
 * instances. setApplication has to run before any request, because buildRetrofit may read shared
 * preferences through the application field, and the cookie, connectivity and card-tokenizer code
 * read it too.
 */
public class HttpRequester {
    /**
     * Notified on the main looper by checkCookiesReset. While it is null, a detected reset posts
     * nothing.
     */
    private static CookiesCleanupListener cookiesCleanupListener;

    /**
     * Holds the bare portal name with any scheme text removed by changeServerName. Empty means no
     * portal has been chosen yet; serverNameInitialized reports that, and setServerName fills it
     * in on the next request.
     */
    public static String SERVER = "";
    public static String APP_NAME_ACTION_BAR = "";
    /**
     * Both addresses are derived from SERVER in changeServerName and end in a slash, so callers
     * append paths without a leading slash. The HTTPS one is also the key under which cookies are
     * stored and read, and the default Retrofit base URL.
     */
    public static String SERVER_ADDR_HTTP = "";
    public static String SERVER_ADDR_HTTPS = "";
    /**
     * Base of the getDefault*Url play links; changeServerName sets it equal to SERVER_ADDR_HTTPS
     * each time the portal changes.
     */
    private static String PLAY_ROUTE_SERVER_ADDR = "";

    /**
     * Supplied through setApplication. Cookie syncing, the shared-preferences lookup in
     * setServerName, the connectivity check and the card tokenizer all read it.
     */
    private static Application application;
    /**
     * Replaced by every buildRetrofit and buildRetrofitVindi call. Only the Retrofit instance
     * built right after each replacement uses it, and calls already created keep the client they
     * were built with.
     */
    private static OkHttpClient okHttpClient;

    /**
     * Asynchronous calls handed out by enqueue that have not yet reported back. The list is also
     * its own lock for every read and write, including the removal done inside each callback
     * wrapper.
     */
    private static final ArrayList<Call> runningCalls = new ArrayList<>();
    /**
     * Set through setKeepRunningCalls; while true, cancelAllRequests returns without touching any
     * call.
     */
    private static boolean keep_running_calls;

    /**
     * Sent by registerUserDevice, unregisterUserDevice and sendNotificationConfirmation. It holds
     * whatever setFirebaseDeviceToken last stored, and is read at send time.
     */
    private static String FIREBASE_DEVICE_TOKEN = "";

    /**
     * Serializes all CookieManager access in this class. The cookie methods nest (parseCookies
     * calls checkCookiesReset, which calls haveCookies, which may call cleanCookies), which works
     * because Java monitors are reentrant for the thread holding them.
     */
    private final static Object cookies_lock = new Object();

    /**
     * Shared-preferences key that setServerName reads to recover a saved portal name. It is public
     * and mutable, so changing it changes where that lookup reads.
     */
    public static String domainKey = "appmembers_instance";

    /**
     * Every member is static, so no instance is ever needed.
     */
    private HttpRequester() {
    }

    /**
     * With the system property ebdemfoco.server set (e.g. http://127.0.0.1:8080/), every address
     * of the app is the stand-in server there plus path; unset, the address stays.
     */
    public static String address(String address, String path) {
        String server = System.getProperty("ebdemfoco.server");
        // Every caller in this class passes an empty path. With the property set, the result is
        // therefore the property value alone, and neither the portal name nor the chosen host
        // affects the address.
        return server == null ? address : server + path;
    }

    /**
     * Posts with no body through the default portal client, and is tracked like any other enqueued
     * call.
     */
    public static Call NewPagSeguroSessionId(Callback responseCallback) {
        Call session = buildRetrofit(null, null)
                .create(NewPagSeguroSessionId.class).postNewPagSeguroSessionid();
        return enqueue(session, responseCallback);
    }

    /**
     * Rebuilds the shared okHttpClient from scratch: a fresh connection pool, fixed 60-second
     * timeouts, the interceptor chain, and a Basic authorization header when auth_token is
     * non-empty. Reading the cookie string under cookies_lock keeps that read from interleaving
     * with setCookies or cleanCookies. auth_token must not be null, since isEmpty is called on it.
     */
    private static void buildClient(String auth_token) {
        // Keeps up to 10 idle connections, each evicted after 2 seconds idle. Each rebuild creates
        // its own pool, so connections are not shared between successive clients.
        ConnectionPool pool = new ConnectionPool(10, 2, TimeUnit.SECONDS);
        synchronized (cookies_lock) {

            // HTTP LOGGING - DISABLED
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            // Receives the cookie string read now, which is null when the CookieManager holds none
            // for the portal. Cookies stored after this build reach requests only through a later
            // rebuild, which nearly every request method here triggers.
            CookieInterceptor cookieInterceptor = new CookieInterceptor(getCookies());

            UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor();
            ConnectivityInterceptor connectivityInterceptor = new ConnectivityInterceptor(3);
            ErrorInterceptor errorInterceptor = new ErrorInterceptor(3);

            // Application interceptors run in the order added: the cookie interceptor sees each
            // request first and the connectivity interceptor sees it last before the network.
            // retryOnConnectionFailure(false) stops OkHttp from quietly repeating a failed
            // attempt, and cache(null) leaves responses uncached.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectionPool(pool)
                    .sslSocketFactory(new EiTVSSLSocketFactory(), EiTVSSLSocketFactory.getTrustManager())
                    .hostnameVerifier(new EiTVHostNameVerifier())
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .addInterceptor(cookieInterceptor)
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(errorInterceptor)
                    .addInterceptor(userAgentInterceptor)
                    .addInterceptor(connectivityInterceptor)
                    .cache(null);

            // buildRetrofit always passes an empty token, so only buildRetrofitVindi adds this
            // header. As a network interceptor, it runs for each network request, including
            // redirect follow-ups.
            if (!auth_token.isEmpty())
                builder.addNetworkInterceptor(new AddHeaderInterceptor(auth_token)); // adds the Basic authorization header

            // Both Retrofit builders are static synchronized on this class and are the only
            // callers, so no other build can swap this field between assignment and use.
            okHttpClient = builder.build();
        }
    }

    /**
     * Picks the base URL and JSON converter from its two arguments. Both null gives plain Gson on
     * the portal. IuguTokenRequestData with no deserializer gives plain Gson on the card-token
     * host. AppMembers gives its deserializer on the app-members host. Anything else registers the
     * deserializer for the type on the portal; for example, requestCategory passes Category with
     * an EitvJsonDeserializer built from "category", so it takes the last branch.
     */
    private static synchronized Retrofit buildRetrofit(Class type, JsonDeserializer deserializer) {

        // Must run before buildClient, because the cookie lookup is keyed by SERVER_ADDR_HTTPS.
        // An empty name keeps the current portal; it only picks one when none is set yet.
        setServerName(""); // find server name
        // The empty token means the new client carries no Authorization header, which also drops
        // one left behind by buildRetrofitVindi.
        buildClient(""); // build ok http client

        // Plain Gson maps JSON onto the response classes by field name. Every POST, PUT and DELETE
        // here uses this branch, along with a few GETs such as verifySocialUser.
        if (type == null && deserializer == null) {
            Retrofit.Builder retrofit = new Retrofit.Builder();
            retrofit.baseUrl(SERVER_ADDR_HTTPS);
            retrofit.addConverterFactory(GsonConverterFactory.create());
            retrofit.client(okHttpClient);
            return retrofit.build();
        } else if (type == IuguTokenRequestData.class && deserializer == null) {
            // IUGU
            Retrofit.Builder retrofit = new Retrofit.Builder();
            // This fixed host ignores the portal name, although setServerName has still run above
            // and the cookie snapshot was still taken for the portal.
            retrofit.baseUrl(address("https://api.iugu.com/", ""));
            retrofit.addConverterFactory(GsonConverterFactory.create());
            retrofit.client(okHttpClient);
            return retrofit.build();
        } else if (type == AppMembers.class) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(type, deserializer);

            // Create Gson instance
            Gson gson = gsonBuilder.create();

            Retrofit.Builder retrofit = new Retrofit.Builder();
            retrofit.baseUrl(address("https://www.streamhub.example/", ""));
            retrofit.addConverterFactory(GsonConverterFactory.create(gson));
            retrofit.client(okHttpClient);

            return retrofit.build();
        }

        // registerTypeAdapter binds the deserializer to this exact type. Other types still use
        // Gson's default mapping unless the deserializer handles them itself.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(type, deserializer);

        // Create Gson instance
        Gson gson = gsonBuilder.create();

        Retrofit.Builder retrofit = new Retrofit.Builder();
        retrofit.baseUrl(SERVER_ADDR_HTTPS);
        retrofit.addConverterFactory(GsonConverterFactory.create(gson));
        retrofit.client(okHttpClient);

        return retrofit.build();
    }

    /**
     * Rebuilds the shared client with Basic authentication for the given API key and points
     * Retrofit at the sandbox or live card-token base URL. It does not call setServerName, so
     * SERVER is whatever an earlier request left there.
     */
    private static synchronized Retrofit buildRetrofitVindi(String auth_header) {
        try {
            // The key acts as the user name with an empty password: "abc" becomes "abc:" and then
            // "YWJjOg==". NO_WRAP keeps the encoded value on a single line, as a header value
            // needs.
            String encoded_auth = Base64.encodeToString((auth_header + ":").getBytes("UTF-8"), Base64.NO_WRAP);
            buildClient(encoded_auth);
        } catch (Exception e) {
            // FALLBACK
            buildClient(auth_header + ":");
        }

        // The sandbox URL is chosen only when SERVER equals "vindi" exactly. Any other name, empty
        // included, gives the live URL, and either one passes through address().
        String base_url = address(SERVER.equals("vindi") ? "https://sandbox-app.vindi.com.br/api/v1/" : "https://app.vindi.com.br/api/v1/", "");

        Retrofit.Builder retrofit = new Retrofit.Builder();
        retrofit.baseUrl(base_url);
        retrofit.addConverterFactory(GsonConverterFactory.create());
        retrofit.client(okHttpClient);
        return retrofit.build();
    }

    /**
     * Network interceptor that adds an Authorization header made of the Basic prefix and the
     * credentials given to its constructor.
     */
    private static class AddHeaderInterceptor implements Interceptor {
        String auth_token;

        public AddHeaderInterceptor(String auth) {
            super();
            this.auth_token = auth;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request.Builder request = chain.request().newBuilder();
            // addHeader appends rather than replaces, so a request that already has an
            // Authorization header would carry two.
            request.addHeader("Authorization", "Basic " + auth_token);
            return chain.proceed(request.build());
        }
    }

    /**
     * Cancels every tracked call and empties the list unless setKeepRunningCalls(true) is in
     * effect. The whole pass holds the runningCalls lock, so enqueue cannot add a call partway
     * through. Retrofit reports each cancelled call through onFailure to the wrapper in enqueue,
     * whose removal then finds the list already cleared.
     */
    public static void cancelAllRequests() {
        synchronized (runningCalls) {
            if (keep_running_calls) {
                return;
            }

            for (Call call : runningCalls) {
                try {
                    if (!call.isCanceled()) {
                        // Each cancel sits in its own try, so one call that throws does not stop
                        // the others from being cancelled.
                        call.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            runningCalls.clear();
        }

        System.gc();
    }

    /**
     * Sends the key in a DeleteSubscriptionData body next to the subscription and session ids, and
     * returns the tracked call so it can be cancelled.
     */
    public static Call cancelSubscription(Callback response_callback, String object_id, String user_session_id, String key) {
        DeleteSubscriptionRequest deleteSubscriptionRequest = buildRetrofit(null, null).create(DeleteSubscriptionRequest.class);
        Call<DeleteSusbscriptionResponse> deleteSubscription = deleteSubscriptionRequest.deleteSubscription(object_id, user_session_id, new DeleteSubscriptionData(key));
        return enqueue(deleteSubscription, response_callback);
    }

    /**
     * Same shape as cancelSubscription, but the key goes in a ChangeCreditCardData body and the
     * reply maps onto DefaultStatusResponse.
     */
    public static Call changeCreditCard(Callback response_callback, String object_id, String user_session_id, String key) {
        ChangeCreditCardRequest request = buildRetrofit(null, null).create(ChangeCreditCardRequest.class);
        Call<DefaultStatusResponse> changeCreditCard = request.changeCreditCard(object_id, user_session_id, new ChangeCreditCardData(key));
        return enqueue(changeCreditCard, response_callback);
    }

    private static synchronized void changeServerName(String name) {
        SERVER = name;
        SERVER = SERVER.replace("http://", "");
        SERVER = SERVER.replace("https://", "");

        // Both addresses go through address(), so a set system property replaces each of them as a
        // whole.
        SERVER_ADDR_HTTP = address("http://" + SERVER + ".streamhub.example/", "");
        SERVER_ADDR_HTTPS = address("https://" + SERVER + ".streamhub.example/", "");

        // Play links follow the HTTPS address, so every getDefault*Url result changes with the
        // portal.
        PLAY_ROUTE_SERVER_ADDR = SERVER_ADDR_HTTPS;
        Log.d("setServerName", SERVER_ADDR_HTTPS);
    }

    /**
     * Fills the first field of MediaViewsBooleanData with edit_token and passes user_session_id
     * separately to the interface; mediaViews puts the session id in that field instead.
     */
    public static Call channelViews(Callback response_callback, String channel_id, String user_session_id, String edit_token, long time_val, boolean finished) {
        MediaViewsRequest mediaViews = buildRetrofit(null, null).create(MediaViewsRequest.class);
        Call<ResponseBody> channelViews = mediaViews.channelViews(channel_id, user_session_id, new MediaViewsBooleanData(edit_token, time_val, finished));
        return enqueue(channelViews, response_callback);
    }

    /**
     * Calls the cleanup listener, on the main thread, when a response sets remember_token_cloud to an empty value while
     * a stored remember token exists. It does nothing if no remember token is stored. A null map
     * throws inside the try and is only logged.
     */
    private static void checkCookiesReset(Map<String, List<String>> headers) {
        synchronized (cookies_lock) {

            // With no remember token stored there is nothing to reset. haveCookies may also wipe
            // every cookie as a side effect when the stored string is empty.
            if (!haveCookies()) {
                return;
            }

            try {
                if (headers.containsKey("Set-Cookie")) {
                    for (String header : headers.get("Set-Cookie")) {
                        if (header.contains("remember_token_cloud")) {
                            // The parsed cookie's name is never compared. The substring test on
                            // the whole header is the only name check, and the first parsed
                            // cookie's value alone decides.
                            List<HttpCookie> httpCookieList = HttpCookie.parse(header); // get all cookies
                            if (httpCookieList != null && !httpCookieList.isEmpty()) {
                                HttpCookie httpCookie = httpCookieList.get(0);
                                if ((httpCookie.getValue() == null || httpCookie.getValue().isEmpty()) && cookiesCleanupListener != null) {
                                    // Posting to the main looper lets the listener touch the UI,
                                    // and it runs after this lock is released rather than while it
                                    // is held.
                                    new Handler(Looper.getMainLooper()).post(cookiesCleanupListener::onCookiesCleanup);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wipes every cookie the WebView CookieManager holds, session and persistent alike, for all
     * hosts and not only the portal. The start, stop and sync calls around the removal push the
     * change through CookieSyncManager. The application field must already be set, since
     * createInstance receives it.
     */
    public static void cleanCookies() {
        synchronized (cookies_lock) {
            CookieSyncManager manager = CookieSyncManager.createInstance(application);

            manager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            manager.stopSync();
            manager.sync();
        }
    }

    /**
     * An empty parent_id posts a top-level comment in a CommentData body. Any other value posts a
     * reply under that comment in a CommentDataReply body. parent_id must not be null, since
     * equals is called on it.
     */
    public static Call commentMedia(Callback response_callback, String media_id, String user_session_id, String comment, String parent_id) {
        CommentMediaRequest commentMedia = buildRetrofit(null, null).create(CommentMediaRequest.class);
        Call<CommentMediaResponse> call;
        if (parent_id.equals("")) {
            call = commentMedia.commentMedia(media_id, user_session_id, new CommentData(comment));
        } else {
            call = commentMedia.commentMedia(media_id, user_session_id, new CommentDataReply(parent_id, comment));
        }

        return enqueue(call, response_callback);
    }

    /**
     * Delegates to sendNotificationConfirmation with the event name "opened".
     */
    public static Call confirmOpenNotification(Callback response_callback, String user_session_id) {
        return sendNotificationConfirmation(response_callback, user_session_id, "opened");
    }

    /**
     * Delegates to sendNotificationConfirmation with the event name "received".
     */
    public static Call confirmReceiveNotification(Callback response_callback, String user_session_id) {
        return sendNotificationConfirmation(response_callback, user_session_id, "received");
    }

    /**
     * Wraps text as a form field typed multipart/form-data. Every text part of the quiz and
     * user-form multipart requests goes through here.
     */
    private static RequestBody createPartFromString(String descriptionString) {
        return RequestBody.create(MultipartBody.FORM, descriptionString);
    }

    /**
     * Names the comment to delete by comment_id within the comments of media_id, for the given
     * session.
     */
    public static Call deleteMediaComment(Callback response_callback, String media_id, String user_session_id, String comment_id) {
        DeleteCommentRequest deleteCommentRequest = buildRetrofit(null, null).create(DeleteCommentRequest.class);
        Call<DeleteCommentResponse> deleteMediaComment = deleteCommentRequest.deleteMediaComment(media_id, user_session_id, comment_id);
        return enqueue(deleteMediaComment, response_callback);
    }

    /**
     * Runs on the calling thread and blocks until the response arrives, so it must not be used
     * from the Android main thread. The call never enters runningCalls, so cancelAllRequests
     * cannot stop it. Network failure throws IOException to the caller.
     */
    public static Response downloadFileSync(String url) throws IOException {
        DownloadFileRequest fileRequest = buildRetrofit(null, null).create(DownloadFileRequest.class);
        Call<ResponseBody> requestCall = fileRequest.downloadFile(url);
        return requestCall.execute();
    }

    /**
     * Sends the activation value in an EmailVerificationData body for the given access id.
     */
    public static Call emailVerification(Callback response_callback, String access_id, String activation) {
        EmailVerificationRequest edit = buildRetrofit(null, null).create(EmailVerificationRequest.class);
        Call<EmailVerificationResponse> emailVerification = edit.emailVerification(access_id, new EmailVerificationData(activation));
        return enqueue(emailVerification, response_callback);
    }

    /**
     * Starts a call asynchronously, wraps the callback so the call leaves runningCalls as soon as
     * either outcome arrives, and records it. A null callback becomes an EmptyCallback; a null
     * call is neither started nor recorded and comes back as null. The whole body holds the
     * runningCalls lock, so a callback that fires at once blocks on its removal until the add
     * below has happened.
     */
    private static Call enqueue(Call call, Callback response_callback) {
        synchronized (runningCalls) {
            if (call != null) {
                final Callback target = response_callback == null ? new EmptyCallback() : response_callback;
                call.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call c, Response r) {
                        synchronized (runningCalls) {
                            // Removes the object captured at enqueue time, which is the one added
                            // to the list, before handing the result on.
                            runningCalls.remove(call);
                        }
                        target.onResponse(c, r);
                    }

                    @Override
                    public void onFailure(Call c, Throwable t) {
                        synchronized (runningCalls) {
                            runningCalls.remove(call);
                        }
                        target.onFailure(c, t);
                    }
                });

                runningCalls.add(call);
            }

            try {
                // check, cleanup old calls
                if (runningCalls.size() > 10) {
                    Log.d("HttpRequester", "Performing check for cleanup old calls (" + runningCalls.size() + ")");

                    Iterator<Call> it = runningCalls.iterator();

                    int removed_count = 0;
                    while (it.hasNext()) {
                        Call remove_candidate = it.next();

                        if (remove_candidate.isCanceled()) {
                            it.remove();
                            ++removed_count;
                        }
                    }

                    Log.d("HttpRequester", "Removed " + removed_count + " calls from running calls pool.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The same object that now sits in runningCalls, returned so the caller can cancel it
            // on its own.
            return call;
        }
    }

    /**
     * Returns the CookieManager string for the current HTTPS address, null when none is stored for
     * it, or empty when the lookup throws. Like the other cookie methods, it calls createInstance
     * with the application field first.
     */
    public static String getCookies() {
        synchronized (cookies_lock) {
            try {
                CookieSyncManager.createInstance(application);
                return CookieManager.getInstance().getCookie(SERVER_ADDR_HTTPS);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * PLAY_ROUTE_SERVER_ADDR ends in a slash, so collection names come without one: ("videos",
     * "42") gives that address plus "videos/42/playlist.m3u8".
     */
    public static String getDefaultHlsPlayUrl(String collection_name, String media_id) {
        return PLAY_ROUTE_SERVER_ADDR + collection_name + "/" + media_id + "/playlist.m3u8";
    }

    /**
     * Built on SERVER_ADDR_HTTPS rather than PLAY_ROUTE_SERVER_ADDR; changeServerName sets the two
     * to the same value.
     */
    public static String getDefaultQuizUploadedUrl(String quiz_id, String quiz_result_id, String upload_id) {
        return SERVER_ADDR_HTTPS + "/quizzes/" + quiz_id + "/quiz_results/" + quiz_result_id + "/uploads/" + upload_id + "/play";
    }

    /**
     * Same base as the other play links: ("7", "3") gives that address plus
     * "videos/7/subtitles/3/retrieve".
     */
    public static String getDefaultVideoSubtitleUrl(String video_id, String subtitle_id) {
        return PLAY_ROUTE_SERVER_ADDR + "videos/" + video_id + "/subtitles/" + subtitle_id + "/retrieve";
    }

    /**
     * The user id is part of the path, so each user gets a separate archive play address for the
     * same program and archive.
     */
    public static String getDefaultWebViewArchivePlayUrl(String program_id, String archive_id, String user_id) {
        return PLAY_ROUTE_SERVER_ADDR + "playlists/" + program_id + "/" + archive_id + "/" + user_id + "/play";
    }

    /**
     * Same pattern as getDefaultHlsPlayUrl, ending in "/play" instead of the playlist file name.
     */
    public static String getDefaultWebViewPlayUrl(String collection_name, String media_id) {
        return PLAY_ROUTE_SERVER_ADDR + collection_name + "/" + media_id + "/play";
    }

    /**
     * Makes a thumbnail path absolute. Anything starting with "http", which includes "https",
     * comes back unchanged. A protocol-relative "//cdn/a.png" gets "http:" in front. Any other
     * value, such as "img/a.png", is appended to SERVER_ADDR_HTTPS. A null thumbnail throws.
     */
    public static String getThumbnailUrl(String thumbnail) {
        if (!thumbnail.startsWith("http")) {
            if (thumbnail.startsWith("//")) {
                thumbnail = "http:" + thumbnail;
            } else {
                thumbnail = SERVER_ADDR_HTTPS + thumbnail;
            }
        }
        return thumbnail;
    }

    /**
     * True only when the stored cookie string contains remember_token_cloud anywhere in it. A null
     * or empty string also triggers cleanCookies, which wipes every cookie in the CookieManager,
     * so even a check has a side effect.
     */
    public static boolean haveCookies() {
        synchronized (cookies_lock) {
            String cookies = getCookies();
            if (cookies == null || cookies.isEmpty()) {
                cleanCookies();
                return false;
            }

            return cookies.contains("remember_token_cloud");
        }
    }

    /**
     * Reports the active network's connected-or-connecting state. A missing ConnectivityManager
     * counts as offline. Any exception counts as online, including the NullPointerException thrown
     * when setApplication was never called.
     */
    public static boolean isOnline() {
        try {
            ConnectivityManager connection_manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connection_manager != null) {
                NetworkInfo info = connection_manager.getActiveNetworkInfo();
                return info != null && info.isConnectedOrConnecting();
            }

            return false;
        } catch (Exception e) {
            // UNKNOWN
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Posts the credentials in a LoginData body. This method stores no cookie from the reply;
     * parseCookies is the method here that writes response cookies into the CookieManager.
     */
    public static Call login(Callback response_callback, String login, String password) {
        LoginRequest getUrl = buildRetrofit(null, null).create(LoginRequest.class);
        Call<DefaultStatusResponse> loginCall = getUrl.login(new LoginData(login, password));
        return enqueue(loginCall, response_callback);
    }

    /**
     * Same flow as login, with the social id and password in a SocialUserData body.
     */
    public static Call loginSocialUser(Callback response_callback, String social_id, String password) {
        LoginSocialUserRequest login = buildRetrofit(null, null).create(LoginSocialUserRequest.class);
        Call<DefaultStatusResponse> loginCall = login.login(new SocialUserData(social_id, password));
        return enqueue(loginCall, response_callback);
    }

    public static Call logout(Callback response_callback) {
        LogoutRequest getUrl = buildRetrofit(null, null).create(LogoutRequest.class);
        Call<DefaultStatusResponse> call = getUrl.logout();
        return enqueue(call, response_callback);
    }

    /**
     * Sends the same logout request as logout, with revoke_token set to the text "true" in a
     * parameter map.
     */
    public static Call logoutRevokeToken(Callback response_callback) {
        LogoutRequest revoke = buildRetrofit(null, null).create(LogoutRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("revoke_token", "true");

        Call<DefaultStatusResponse> call = revoke.logoutRevokeToken(map);
        return enqueue(call, response_callback);
    }

    /**
     * A non-empty treatment selects MediaViewsStringData and ignores finished; a null or empty one
     * selects MediaViewsBooleanData, which carries finished. Both carry user_session_id and
     * time_val.
     */
    public static Call mediaViews(Callback response_callback, String collection_name, String media_id, String user_session_id, long time_val, boolean finished, String treatment) {
        MediaViewsRequest mediaViewsBooleanDataRequest = buildRetrofit(null, null).create(MediaViewsRequest.class);
        Call<ResponseBody> call;
        if (treatment != null && !treatment.isEmpty()) {
            call = mediaViewsBooleanDataRequest.mediaViews(collection_name, media_id, new MediaViewsStringData(user_session_id, time_val, treatment));
        } else {
            call = mediaViewsBooleanDataRequest.mediaViews(collection_name, media_id, new MediaViewsBooleanData(user_session_id, time_val, finished));
        }

        return enqueue(call, response_callback);
    }

    /**
     * Runs the reset check before storing, so the check sees the cookies that existed before this
     * response. Each Set-Cookie value is then written separately under the current HTTPS address.
     * Returns true whenever a Set-Cookie entry is present, even an empty list, and false for null
     * headers or no entry.
     */
    public static boolean parseCookies(Map<String, List<String>> headers) {
        synchronized (cookies_lock) {
            // check possible reset state
            checkCookiesReset(headers);

            boolean result = false;

            if (headers != null && headers.containsKey("Set-Cookie")) {
                for (String header : headers.get("Set-Cookie")) {
                    setCookies(header);
                }

                result = true;
            }

            return result;
        }
    }

    /**
     * Reads the error body as text and maps it onto DefaultStatusResponse. Returns null for a
     * missing response or body, or when reading or parsing throws. string() consumes the body, so
     * only one of these parsers can read a given response.
     */
    public static DefaultStatusResponse parseDefaultError(Response response) {
        if (response == null || response.errorBody() == null) {
            return null;
        }

        ResponseBody responseBody = response.errorBody();

        try {
            String raw = responseBody.string();
            Gson gson = new Gson();
            return gson.fromJson(raw, DefaultStatusResponse.class);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Same steps as parseDefaultError, mapping onto FormUserResponse for failed sign-ups.
     */
    public static FormUserResponse parseNewUserError(Response response) {
        if (response == null || response.errorBody() == null) {
            return null;
        }

        ResponseBody responseBody = response.errorBody();

        try {
            String raw = responseBody.string();
            Gson gson = new Gson();
            return gson.fromJson(raw, FormUserResponse.class);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Same steps as parseDefaultError, but only IOException is caught, so a body that is not valid
     * JSON throws Gson's parse exception to the caller instead of returning null.
     */
    public static SubscribeUserGroupResponse parsePaymentError(Response response) {
        if (response == null || response.errorBody() == null) {
            return null;
        }

        ResponseBody responseBody = response.errorBody();

        try {
            String raw = responseBody.string();
            Gson gson = new Gson();
            return gson.fromJson(raw, SubscribeUserGroupResponse.class);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Posts the payment data for one media item on behalf of the given user; tvodAddCoupon reuses
     * this endpoint with data it builds itself.
     */
    public static Call payTVODVideos(Callback response_callback, String user_id, String media_id, SubscriptionUserData data) {
        PayTVODRequest payTVODRequest = buildRetrofit(null, null).create(PayTVODRequest.class);
        Call<PayTVODMediaResponse> call = payTVODRequest.payTVODMedia(user_id, media_id, data);
        return enqueue(call, response_callback);
    }

    /**
     * Flattens the answered questions into nested form-field names for one multipart request, plus
     * a file part for each file-upload answer. Ids are cut at the first hyphen, so "12-ab" becomes
     * "12". The question index i and answer index j go into every key, so question 0, answer 1
     * writes fields under [questions_attributes][0][answers_attributes][1]. The LinkedHashMap
     * keeps the parts in the order written.
     */
    public static Call postQuiz(Callback response_callback, String quiz_result_id, String quiz_id, List<Question> questions) {
        Map<String, RequestBody> params = new LinkedHashMap<>();

        String current_quiz_result_id = quiz_result_id.split("-")[0];
        String current_quiz_id = quiz_id.split("-")[0];

        List<MultipartBody.Part> fileParts = null;
        for (int i = 0; i < questions.size(); ++i) {
            Question question = questions.get(i);

            boolean quiz_id_set = false;

            for (int j = 0; j < question.answers.size(); ++j) {
                Answer answer = question.answers.get(j);

                // The quiz id key is the same for every question, so repeating the put only
                // rewrites the same value. If no question has any answer, no quiz id is sent at
                // all.
                if (!quiz_id_set) {
                    params.put("quiz_result[quiz_attributes][id]", createPartFromString(current_quiz_id));
                    quiz_id_set = true;
                }

                params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][id]", createPartFromString(question.id));

                // A null or empty answer id is still sent, as an empty field.
                if (answer.id == null || answer.id.isEmpty()) {
                    params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][id]", createPartFromString(""));
                } else {
                    params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][id]", createPartFromString(answer.id));
                }

                params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][question_id]", createPartFromString(answer.question_id));
                // The trimmed quiz result id is what fills the [user_id] field of each answer.
                params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][user_id]", createPartFromString(current_quiz_result_id));

                // File answers send an empty value field and carry the content in the upload part
                // instead. answer.type must not be null, since equals is called on it.
                if (answer.type.equals("file_upload") && answer.uploadData != null) {
                    // Uri.parse followed by toString gives back the same text, so the File is
                    // built from the stored path as given.
                    File image = new File(Uri.parse(answer.uploadData.getFilePath()).toString());

                    RequestBody requestFile = RequestBody.create(MediaType.parse(answer.uploadData.getType()), image);
                    params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][value]", createPartFromString(""));

                    String file_key = "quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][upload_attributes][upload_file]";

                    // A known upload id is cut at its first hyphen like the other ids; a missing
                    // one is sent as an empty field.
                    if (answer.uploadData.getId() != null && !answer.uploadData.getId().isEmpty()) {
                        String current_upload_id = answer.uploadData.getId().split("-")[0];
                        params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][upload_attributes][id]", createPartFromString(current_upload_id));
                    } else {
                        params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][upload_attributes][id]", createPartFromString(""));
                    }

                    MultipartBody.Part file_part = MultipartBody.Part.createFormData(file_key,
                            image.getName(),
                            requestFile);

                    // fileParts stays null when no answer uploads a file, and the interface then
                    // receives null for the file parts.
                    if (fileParts == null) {
                        fileParts = new LinkedList<>();
                    }

                    fileParts.add(file_part);
                } else {
                    params.put("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][value]", createPartFromString(answer.value));
                }
            }
        }

        PostQuizRequest request = buildRetrofit(null, null).create(PostQuizRequest.class);
        // The request path gets quiz_id as given, while the form fields carry the trimmed id.
        Call<DefaultStatusResponse> call = request.postQuiz(quiz_id, params, fileParts);

        return enqueue(call, response_callback);
    }

    /**
     * The four rating methods differ only in endpoint and ids, and each sends the score as text in
     * a RatingData body.
     */
    public static Call ratingCommentChannels(Callback response_callback, String channel_id, String id, String user_session_id, String score) {
        RatingCommentRequest ratingCommentRequest = buildRetrofit(null, null).create(RatingCommentRequest.class);
        Call<RatingCommentResponse> call = ratingCommentRequest.ratingCommentChannels(channel_id, id, user_session_id, new RatingData(score));
        return enqueue(call, response_callback);
    }

    /**
     * Takes no session id, unlike ratingCommentChannels; the program, media and comment ids pick
     * the target.
     */
    public static Call ratingCommentMedia(Callback response_callback, String program_id, String media_id, String comment_id, String score) {
        RatingCommentRequest ratingCommentRequest = buildRetrofit(null, null).create(RatingCommentRequest.class);
        Call<RatingCommentResponse> call = ratingCommentRequest.ratingCommentMedia(program_id, media_id, comment_id, new RatingData(score));
        return enqueue(call, response_callback);
    }

    public static Call ratingContentChannels(Callback response_callback, String channel_id, String media_id, String score) {
        RatingContentRequest ratingContentRequest = buildRetrofit(null, null).create(RatingContentRequest.class);
        Call<RatingContentResponse> call = ratingContentRequest.ratingContentChannels(channel_id, media_id, new RatingData(score));
        return enqueue(call, response_callback);
    }

    public static Call ratingContentMedia(Callback response_callback, String program_id, String media_id, String score) {
        RatingContentRequest ratingContentRequest = buildRetrofit(null, null).create(RatingContentRequest.class);
        Call<RatingContentResponse> call = ratingContentRequest.ratingContentMedia(program_id, media_id, new RatingData(score));
        return enqueue(call, response_callback);
    }

    /**
     * Sends only the subscription id and session id; there is no body.
     */
    public static Call reactivateSubscription(Callback response_callback, String object_id, String user_session_id) {
        ReactivateSubscriptionRequest reactivateSubscriptionRequest = buildRetrofit(null, null).create(ReactivateSubscriptionRequest.class);
        Call<ReactivateSubscriptionResponse> call = reactivateSubscriptionRequest.reactivateSubscription(object_id, user_session_id);
        return enqueue(call, response_callback);
    }

    /**
     * Registers the token that setFirebaseDeviceToken last stored, wrapped in a UserDevice body,
     * for the given session.
     */
    public static Call registerUserDevice(Callback response_callback, String user_session_id) {
        UserDeviceRequest userDeviceRequest = buildRetrofit(null, null).create(UserDeviceRequest.class);
        Call call = userDeviceRequest.registerUserDevice(user_session_id, new UserDevice(FIREBASE_DEVICE_TOKEN));
        return enqueue(call, response_callback);
    }

    /**
     * Confirms the account removal with the password in a RemoveUserData body.
     */
    public static Call removeUser(Callback response_callback, String user_session_id, String password) {
        RemoveUserRequest userRequest = buildRetrofit(null, null).create(RemoveUserRequest.class);
        Call<DefaultStatusResponse> call = userRequest.removeUser(user_session_id, new RemoveUserData(password));
        return enqueue(call, response_callback);
    }

    /**
     * Takes the AppMembers branch of buildRetrofit, so it goes to the fixed app-members host
     * instead of the portal. The ints become query text through concatenation: portalAppId 5 gives
     * "5".
     */
    public static Call requestAppMembers(Callback response_callback, int portalAppId, int instancePage) {
        AppMembersRequest getUrl = buildRetrofit(AppMembers.class, new EitvJsonDeserializer("appmembers")).create(AppMembersRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("portal_app_id", "" + portalAppId);
        map.put("instance_page", "" + instancePage);

        Call<AppMembers> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * comment_page goes as text and payment as "true" or "false". This uses a HashMap, so
     * parameter order is not fixed, unlike the LinkedHashMap methods.
     */
    public static Call requestArchiveMedia(Callback response_callback, String program_id, int comment_page, boolean payment) {
        ArchiveMediaRequest getUrl = buildRetrofit(GeneralMedia.class, new EitvJsonDeserializer("archives")).create(ArchiveMediaRequest.class);

        Map<String, String> map = new HashMap<>();
        map.put("comment_page", "" + comment_page);
        map.put("payment", "" + payment);

        Call<GeneralMedia> call = getUrl.get(program_id, map);
        return enqueue(call, response_callback);
    }

    /**
     * The list requests share one pattern: buildRetrofit with the list class and an
     * EitvJsonDeserializer built from a collection string, then the page number sent as
     * media_page.
     */
    public static Call requestAudioList(Callback response_callback, int media_page) {
        AudioListRequest getUrl = buildRetrofit(AudioMediaInfoList.class, new EitvJsonDeserializer("audios")).create(AudioListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);

        Call<AudioMediaInfoList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    public static Call requestCategory(Callback response_callback, String category_id, int media_page) {
        CategoryRequest getUrl = buildRetrofit(Category.class, new EitvJsonDeserializer("category")).create(CategoryRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);

        Call<Category> call = getUrl.get(category_id, map);
        return enqueue(call, response_callback);
    }

    /**
     * showMedia goes as "true" or "false" in the media parameter.
     */
    public static Call requestCategoryList(Callback response_callback, boolean showMedia) {
        CategoryListRequest getUrl = buildRetrofit(CategoryInfoList.class, new EitvJsonDeserializer("categories")).create(CategoryListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media", "" + showMedia);

        Call<CategoryInfoList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * The two page numbers and preview are always sent, even when they are zero or false.
     */
    public static Call requestChannel(Callback response_callback, String channel_id, int media_page, int quiz_page, boolean preview) {
        ChannelRequest getUrl = buildRetrofit(Channel.class, new EitvJsonDeserializer("channel")).create(ChannelRequest.class);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);
        map.put("quiz_page", "" + quiz_page);
        map.put("preview", "" + preview);

        Call<Channel> call = getUrl.get(channel_id, map);
        return enqueue(call, response_callback);
    }

    /**
     * An empty date asks for the device's current day, formatted year-month-day in the default
     * locale. Any other string is sent unchanged. date must not be null.
     */
    public static Call requestChannelGuide(Callback response_callback, String channel_id, String date) {
        ChannelGuideRequest getUrl = buildRetrofit(ChannelGuide.class, new EitvJsonDeserializer("guide")).create(ChannelGuideRequest.class);
        Map<String, String> map = new LinkedHashMap<>();
        if (!date.equals("")) {
            map.put("date", date);
        } else {
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String currentDate = sdf.format(now);
            map.put("date", currentDate);
        }

        Call<ChannelGuide> call = getUrl.get(channel_id, map);
        return enqueue(call, response_callback);
    }

    public static Call requestChannelList(Callback response_callback, int media_page) {
        ChannelListRequest getUrl = buildRetrofit(ChannelInfoList.class, new EitvJsonDeserializer("channels")).create(ChannelListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);

        Call<ChannelInfoList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * Maps a singular content type to its collection path segment, for example "quiz" to "quizzes"
     * and "category" to "categories". "home", "guide", "sign_in" and "sign_up" map to themselves,
     * and any unlisted name comes back as given, so "foo" stays "foo". A null param throws, since
     * a switch on a String calls hashCode.
     */
    public static String requestCollection(String param) {
        String to_return;
        switch (param) {
            case "home":
                to_return = "home";
                break;
            case "video":
                to_return = "videos";
                break;
            case "archive":
                to_return = "archives";
                break;
            case "channel":
                to_return = "channels";
                break;
            case "subchannel":
                to_return = "subchannels";
                break;
            case "embed":
                to_return = "embeds";
                break;
            case "event":
                to_return = "events";
                break;
            case "playlist":
                to_return = "playlists";
                break;
            case "program":
                to_return = "programs";
                break;
            case "quiz":
                to_return = "quizzes";
                break;
            case "question":
                to_return = "questions";
                break;
            case "quiz_result":
                to_return = "quiz_results";
                break;
            case "answer":
                to_return = "answers";
                break;
            case "upload":
                to_return = "uploads";
                break;
            case "user_group":
                to_return = "user_groups";
                break;
            case "category":
                to_return = "categories";
                break;
            case "guide":
                to_return = "guide";
                break;
            case "achievement":
                to_return = "achievements";
                break;
            case "audio":
                to_return = "audios";
                break;
            case "comment":
                to_return = "comments";
                break;
            case "page":
                to_return = "pages";
                break;
            case "url":
                to_return = "urls";
                break;
            case "user":
                to_return = "users";
                break;
            case "subtitle":
                to_return = "subtitles";
                break;
            case "instance":
                to_return = "instances";
                break;
            case "code":
                to_return = "codes";
                break;
            case "leaderboard":
                to_return = "leaderboards";
                break;
            case "sign_in":
                to_return = "sign_in";
                break;
            case "sign_up":
                to_return = "sign_up";
                break;
            default:
                to_return = param;
                break;
        }

        return to_return;
    }

    /**
     * child_data goes to the interface as given; requestCommentReplies fetches the same comment
     * with paging for its replies.
     */
    public static Call requestComment(Callback response_callback, String media_id, String comment_id, String child_data) {
        CommentRequest getUrl = buildRetrofit(Comment.class, new EitvJsonDeserializer("comment")).create(CommentRequest.class);

        Call<Comment> call = getUrl.get(media_id, comment_id, child_data);
        return enqueue(call, response_callback);
    }

    /**
     * children_page and children_limit page through the replies. It reuses the "comment"
     * deserializer string, bound to CommentReplies instead of Comment.
     */
    public static Call requestCommentReplies(Callback response_callback, String media_id, String comment_id, String child_data, int children_page, int children_limit) {
        CommentRepliesRequest getUrl = buildRetrofit(CommentReplies.class, new EitvJsonDeserializer("comment")).create(CommentRepliesRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("children_page", "" + children_page);
        map.put("children_limit", "" + children_limit);

        Call<CommentReplies> call = getUrl.get(media_id, comment_id, child_data, map);
        return enqueue(call, response_callback);
    }

    /**
     * Uses the same "channels" deserializer string as requestChannelList, bound to
     * CommunityInfoList.
     */
    public static Call requestCommunityList(Callback response_callback, int media_page) {
        CommunityListRequest getUrl = buildRetrofit(CommunityInfoList.class, new EitvJsonDeserializer("channels")).create(CommunityListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);

        Call<CommunityInfoList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * CustomFieldsDeserializer takes the place of EitvJsonDeserializer here, and instance_name
     * goes straight to the interface.
     */
    public static Call requestCustomFields(Callback response_callback, String instance_name) {
        CustomFieldsRequest getUrl = buildRetrofit(CustomFieldsList.class, new CustomFieldsDeserializer()).create(CustomFieldsRequest.class);

        Call<CustomFieldsList> call = getUrl.get(instance_name);
        return enqueue(call, response_callback);
    }

    /**
     * Synchronous like downloadFileSync: it blocks, is not tracked, and throws IOException on
     * network failure. It always sends download=true along with the requested format, and builds
     * the deserializer from an empty string.
     */
    public static Response requestDownloadInfo(String media_id, String collection_name, String format) throws IOException {
        DownloadInfoRequest getUrl = buildRetrofit(DownloadInfo.class, new EitvJsonDeserializer("")).create(DownloadInfoRequest.class);

        Map<String, String> map = new HashMap<>();
        map.put("format", format);
        map.put("download", "true");

        Call<DownloadInfo> getUrlCall = getUrl.get(media_id, collection_name, map);
        return getUrlCall.execute();
    }

    /**
     * Uses GenericUserDeserializer, as requestNewUserCustomFields does, for the user named by
     * user_id.
     */
    public static Call requestEditUser(Callback response_callback, String user_id) {
        EditUserRequest getUrl = buildRetrofit(GenericUser.class, new GenericUserDeserializer()).create(EditUserRequest.class);

        Call<GenericUser> call = getUrl.get(user_id);
        return enqueue(call, response_callback);
    }

    public static Call requestEmbedMediaList(Callback response_callback, int mediaPage) {
        EmbedListRequest getUrl = buildRetrofit(EmbedMediaList.class, new EitvJsonDeserializer("embeds")).create(EmbedListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + mediaPage);

        Call<EmbedMediaList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    public static Call requestEventList(Callback response_callback, int mediaPage) {
        EventListRequest getUrl = buildRetrofit(EventMediaInfoList.class, new EitvJsonDeserializer("events")).create(EventListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + mediaPage);

        Call<EventMediaInfoList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    public static Call requestGuide(Callback response_callback) {
        GuideRequest getUrl = buildRetrofit(Guide.class, new EitvJsonDeserializer("guide")).create(GuideRequest.class);

        Call<Guide> call = getUrl.get();
        return enqueue(call, response_callback);
    }

    /**
     * A HashMap carries the page here, which makes no difference with its single parameter.
     */
    public static Call requestHome(Callback response_callback, int mediaPage) {
        HomeRequest getUrl = buildRetrofit(Home.class, new EitvJsonDeserializer("home")).create(HomeRequest.class);

        Map<String, String> map = new HashMap<>();
        map.put("media_page", "" + mediaPage);

        Call<Home> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * Takes no parameters; the "info" deserializer string is bound to Instance.
     */
    public static Call requestInstanceInfo(Callback response_callback) {
        InstanceInfoRequest getInfo = buildRetrofit(Instance.class, new EitvJsonDeserializer("info")).create(InstanceInfoRequest.class);

        Call<Instance> call = getInfo.get();
        return enqueue(call, response_callback);
    }

    /**
     * Passing IuguTokenRequestData with no deserializer selects the card-token host in
     * buildRetrofit. The raw Call leaves the response type to the interface method.
     */
    public static Call requestIuguCardToken(Callback response_callback, IuguTokenRequestData request_data) {
        IuguTokenRequest getToken = buildRetrofit(IuguTokenRequestData.class, null).create(IuguTokenRequest.class);

        Call call = getToken.requestIuguToken(request_data);
        return enqueue(call, response_callback);
    }

    /**
     * The deserializer is built from "tvod", the same string requestTvOdUser uses, here bound to
     * Leaderboards.
     */
    public static Call requestLeaderboards(Callback response_callback, int user_rank_page) {
        LeaderboardsRequest getUrl = buildRetrofit(Leaderboards.class, new EitvJsonDeserializer("tvod")).create(LeaderboardsRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("user_rank_page", "" + user_rank_page);

        Call<Leaderboards> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * The collection name both selects the path and builds the deserializer, so the two always
     * agree. payment and donation go as "true" or "false".
     */
    public static Call requestMedia(Callback response_callback, String collection_name, String media_id, int comment_page, boolean payment, boolean donation) {
        GeneralMediaRequest getUrl = buildRetrofit(GeneralMedia.class, new EitvJsonDeserializer(collection_name)).create(GeneralMediaRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("comment_page", "" + comment_page);
        map.put("payment", "" + payment);
        map.put("donation", "" + donation);

        Call<GeneralMedia> call = getUrl.get(collection_name, media_id, map);
        return enqueue(call, response_callback);
    }

    public static Call requestNewUserCustomFields(Callback response_callback) {
        NewUserRequest getUrl = buildRetrofit(GenericUser.class, new GenericUserDeserializer()).create(NewUserRequest.class);

        Call<GenericUser> call = getUrl.get();
        return enqueue(call, response_callback);
    }

    public static Call requestPlaylist(Callback response_callback, String program_id, int comment_page, int media_page) {
        IDPlaylistRequest getUrl = buildRetrofit(Playlist.class, new EitvJsonDeserializer("playlist")).create(IDPlaylistRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("comment_page", "" + comment_page);
        map.put("media_page", "" + media_page);

        Call<Playlist> call = getUrl.get(program_id, map);
        return enqueue(call, response_callback);
    }

    public static Call requestPlaylistList(Callback response_callback, int media_page) {
        PlaylistRequest getUrl = buildRetrofit(PlaylistInfoList.class, new EitvJsonDeserializer("playlists")).create(PlaylistRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);

        Call<PlaylistInfoList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * Uses the same Playlist class and "playlist" deserializer as requestPlaylist, with the three
     * ids in the path and no paging.
     */
    public static Call requestPlaylistMedia(Callback response_callback, String playlist_id, String program_id, String archive_id) {
        PlaylistMediaRequest getUrl = buildRetrofit(Playlist.class, new EitvJsonDeserializer("playlist")).create(PlaylistMediaRequest.class);

        Call<Playlist> call = getUrl.get(playlist_id, program_id, archive_id);
        return enqueue(call, response_callback);
    }

    /**
     * Sends either program or comment_page, never both: a non-empty program_id drops the comment
     * page. program_id must not be null.
     */
    public static Call requestProgram(Callback response_callback, String playlist_id, String program_id, int comment_page) {
        ProgramDataRequest getUrl = buildRetrofit(Program.class, new EitvJsonDeserializer("program")).create(ProgramDataRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        if (!program_id.equals("")) {
            map.put("program", program_id);
        } else {
            map.put("comment_page", "" + comment_page);
        }

        Call<Program> call = getUrl.get(playlist_id, map);
        return enqueue(call, response_callback);
    }

    /**
     * Only the quiz id is sent; the "quiz" deserializer string is bound to QuizMedia.
     */
    public static Call requestQuiz(Callback response_callback, String quiz_id) {
        QuizRequest getUrl = buildRetrofit(QuizMedia.class, new EitvJsonDeserializer("quiz")).create(QuizRequest.class);

        Call<QuizMedia> call = getUrl.get(quiz_id);
        return enqueue(call, response_callback);
    }

    /**
     * The deserializer is built from an empty string, as in requestDownloadInfo.
     */
    public static Call requestSignedLink(Callback response_callback, String collection_name, String media_id) {
        SignedLinkRequest signedLinkRequest = buildRetrofit(SignedLink.class, new EitvJsonDeserializer("")).create(SignedLinkRequest.class);

        Call<SignedLink> call = signedLinkRequest.get(collection_name, media_id);
        return enqueue(call, response_callback);
    }

    /**
     * Tokenizes the card with the Stripe SDK instead of Retrofit, so nothing is tracked or
     * cancellable and no Call is returned. Results are adapted to the Retrofit Callback: a failure
     * passes a null Call and the error, and a success passes a null Call and a successful Response
     * holding only the token id. Unlike enqueue, this never replaces a null callback, so the
     * callback must be non-null.
     */
    public static void requestStripeCardToken(Callback response_callback, StripeCardData data) {
        Stripe tokenizer = new Stripe(application, data.publicKey);

        tokenizer.createToken(data.card, new TokenCallback() {
            @Override
            public void onError(Exception error) {
                response_callback.onFailure(null, error);
            }

            @Override
            public void onSuccess(Token token) {
                StripeTokenResponse token_result = new StripeTokenResponse(token.getId());
                Response<StripeTokenResponse> retrofit_response = Response.success(token_result);
                response_callback.onResponse(null, retrofit_response);
            }
        });

    }

    /**
     * Sends the page and the preview flag with the channel and subchannel ids in the path.
     */
    public static Call requestSubChannel(Callback response_callback, String channel_id, String subchannel_id, int media_page, boolean preview) {
        SubchannelRequest getUrl = buildRetrofit(SubChannel.class, new EitvJsonDeserializer("subchannel")).create(SubchannelRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);
        map.put("preview", "" + preview);

        Call<SubChannel> call = getUrl.get(channel_id, subchannel_id, map);
        return enqueue(call, response_callback);
    }

    /**
     * collection_name both selects the path and builds the deserializer for the returned media.
     */
    public static Call requestSubChannelMedia(Callback response_callback, String channel_id, String subchannel_id, String collection_name, String media_id) {
        SubChannelMediaRequest getMedia = buildRetrofit(GeneralMedia.class, new EitvJsonDeserializer(collection_name)).create(SubChannelMediaRequest.class);

        Call<GeneralMedia> call = getMedia.get(channel_id, subchannel_id, collection_name, media_id);
        return enqueue(call, response_callback);
    }

    public static Call requestSubtitlesList(Callback response_callback, String collection_name, String media_id) {
        SubtitlesRequest getList = buildRetrofit(SubtitleList.class, new EitvJsonDeserializer("subtitles")).create(SubtitlesRequest.class);

        Call<SubtitleList> call = getList.get(collection_name, media_id);
        return enqueue(call, response_callback);
    }

    /**
     * Blocking version of requestSubtitlesList: it never enters runningCalls and throws
     * IOException on network failure.
     */
    public static Response requestSubtitlesListSync(String collection_name, String media_id) throws IOException {
        SubtitlesRequest getList = buildRetrofit(SubtitleList.class, new EitvJsonDeserializer("subtitles")).create(SubtitlesRequest.class);

        Call<SubtitleList> call = getList.get(collection_name, media_id);
        return call.execute();
    }

    /**
     * current_date is passed on as given; nothing here formats or checks it.
     */
    public static Call requestTvOdUser(Callback response_callback, String current_date, String user_session_id) {
        TvOdUserRequest getUrl = buildRetrofit(TvOdInfoId.class, new EitvJsonDeserializer("tvod")).create(TvOdUserRequest.class);

        Call<TvOdInfoId> call = getUrl.get(current_date, user_session_id);
        return enqueue(call, response_callback);
    }

    /**
     * tvod_page and payment are sent as text, in that order.
     */
    public static Call requestTvOdsUser(Callback response_callback, String user_session_id, int tvod_page, boolean payment) {
        TvOdsUserRequest getUrl = buildRetrofit(TvOdInfoList.class, new EitvJsonDeserializer("tvods")).create(TvOdsUserRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("tvod_page", "" + tvod_page);
        map.put("payment", "" + payment);

        Call<TvOdInfoList> call = getUrl.get(user_session_id, map);
        return enqueue(call, response_callback);
    }

    /**
     * Sends the pin in a ParentalControlPin body; revokeParentalControlPermission uses the same
     * interface with no body.
     */
    public static Call requestUnblockParentalControl(Callback response_callback, String pin) {
        ValidateParentalControl sendPin = buildRetrofit(null, null).create(ValidateParentalControl.class);
        Call<DefaultStatusResponse> call = sendPin.sendPin(new ParentalControlPin(pin));
        return enqueue(call, response_callback);
    }

    /**
     * Uses the "user" deserializer string bound to User; requestUserPaymentInfo shares both
     * through a different interface method.
     */
    public static Call requestUser(Callback response_callback) {
        UserRequest getUser = buildRetrofit(User.class, new EitvJsonDeserializer("user")).create(UserRequest.class);

        Call<User> call = getUser.get();
        return enqueue(call, response_callback);
    }

    /**
     * The session id goes to the path and donation_page to the query.
     */
    public static Call requestUserDonations(Callback response_callback, String user_session_id, int donation_page) {
        DonationsListRequest getUrl = buildRetrofit(DonationsList.class, new EitvJsonDeserializer("donations")).create(DonationsListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("donation_page", "" + donation_page);

        Call<DonationsList> call = getUrl.get(user_session_id, map);
        return enqueue(call, response_callback);
    }

    public static Call requestUserGroup(Callback response_callback, String user_group_id, int media_page) {
        UserGroupRequest getUrl = buildRetrofit(UserGroup.class, new EitvJsonDeserializer("user_group")).create(UserGroupRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);

        Call<UserGroup> call = getUrl.get(user_group_id, map);
        return enqueue(call, response_callback);
    }

    public static Call requestUserGroupList(Callback response_callback, int media_page) {
        UserGroupListRequest getUrl = buildRetrofit(UserGroupInfoList.class, new EitvJsonDeserializer("user_groups")).create(UserGroupListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);

        Call<UserGroupInfoList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * Same class and deserializer as requestUser, so the reply parses into a User as well.
     */
    public static Call requestUserPaymentInfo(Callback response_callback) {
        UserRequest getUser = buildRetrofit(User.class, new EitvJsonDeserializer("user")).create(UserRequest.class);

        Call<User> call = getUser.getPaymentInfo();
        return enqueue(call, response_callback);
    }

    /**
     * Fetches one subscription by object_id for the session, parsed with the "subscription"
     * deserializer string.
     */
    public static Call requestUserSubscription(Callback response_callback, String user_session_id, String object_id) {
        SubscriptionRequest getUrl = buildRetrofit(Subscription.class, new EitvJsonDeserializer("subscription")).create(SubscriptionRequest.class);

        Call<Subscription> call = getUrl.get(user_session_id, object_id);
        return enqueue(call, response_callback);
    }

    /**
     * subscription_page and payment go as text, in insertion order.
     */
    public static Call requestUserSubscriptions(Callback response_callback, String user_session_id, int subscription_page, boolean payment) {
        UserSubscriptionsRequest getUrl = buildRetrofit(Subscriptions.class, new EitvJsonDeserializer("subscriptions")).create(UserSubscriptionsRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("subscription_page", "" + subscription_page);
        map.put("payment", "" + payment);

        Call<Subscriptions> call = getUrl.get(user_session_id, map);
        return enqueue(call, response_callback);
    }

    public static Call requestVideoList(Callback response_callback, int media_page) {
        VideoListRequest getUrl = buildRetrofit(VideoMediaInfoList.class, new EitvJsonDeserializer("videos")).create(VideoListRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("media_page", "" + media_page);

        Call<VideoMediaInfoList> call = getUrl.get(map);
        return enqueue(call, response_callback);
    }

    /**
     * Unlike the other requests, this one runs buildRetrofitVindi, which leaves an authenticated
     * client in place until the next buildRetrofit replaces it. The API key comes first in the
     * parameter list, ahead of the callback.
     */
    public static Call requestVindiCardToken(String api_key, Callback response_callback, VindiTokenRequestData request_data) {
        VindiTokenRequest getToken = buildRetrofitVindi(api_key).create(VindiTokenRequest.class);

        Call call = getToken.requestVendiToken(request_data);
        return enqueue(call, response_callback);
    }

    /**
     * Sends the confirmation e-mail text in a ResendVerificationCodeData body.
     */
    public static Call resendVerificationCode(Callback response_callback, String email_confirmation) {
        ResendVerificationCodeRequest send = buildRetrofit(null, null).create(ResendVerificationCodeRequest.class);
        Call<DefaultStatusResponse> call = send.resend(new ResendVerificationCodeData(email_confirmation));
        return enqueue(call, response_callback);
    }

    /**
     * Sends the e-mail in a ResetPasswordData body; the reply maps onto DefaultStatusResponse.
     */
    public static Call resetPassword(Callback response_callback, String user_email) {
        ResetPasswordRequest resetPasswordRequest = buildRetrofit(null, null).create(ResetPasswordRequest.class);
        Call<DefaultStatusResponse> call = resetPasswordRequest.resetPassword(new ResetPasswordData(user_email));
        return enqueue(call, response_callback);
    }

    /**
     * Same interface as requestUnblockParentalControl, calling its revoke method with no body.
     */
    public static Call revokeParentalControlPermission(Callback response_callback) {
        ValidateParentalControl revokePermission = buildRetrofit(null, null).create(ValidateParentalControl.class);
        Call<DefaultStatusResponse> call = revokePermission.revokePin();
        return enqueue(call, response_callback);
    }

    /**
     * A HashMap carries the term and the page, so their order in the query is not fixed.
     */
    public static Call search(Callback response_callback, String search, int media_page) {
        SearchRequest search_request = buildRetrofit(Search.class, new EitvJsonDeserializer("search")).create(SearchRequest.class);

        Map<String, String> map = new HashMap<>();
        map.put("search", search);
        map.put("media_page", "" + media_page);

        Call<Search> call = search_request.search(map);
        return enqueue(call, response_callback);
    }

    /**
     * Both search strings and the page are always put into the map.
     */
    public static Call searchCategories(Callback response_callback, String media_search, String categories_search, int media_page) {
        SearchRequest search_request = buildRetrofit(Search.class, new EitvJsonDeserializer("search")).create(SearchRequest.class);

        Map<String, String> map = new HashMap<>();
        map.put("media_search", media_search);
        map.put("categories_search", categories_search);
        map.put("media_page", "" + media_page);

        Call<Search> call = search_request.searchCategories(map);
        return enqueue(call, response_callback);
    }

    /**
     * The channel id goes to the path, and the search text and page to the query.
     */
    public static Call searchChannels(Callback response_callback, String media_search, String channel_id, int media_page) {
        SearchRequest search_request = buildRetrofit(Search.class, new EitvJsonDeserializer("search")).create(SearchRequest.class);
        Map<String, String> map = new HashMap<>();
        map.put("media_search", media_search);
        map.put("media_page", "" + media_page);

        Call<Search> call = search_request.searchChannel(channel_id,
                map);
        return enqueue(call, response_callback);
    }

    /**
     * Sends the message in a ChatData body for the session.
     */
    public static Call sendChatMessage(Callback response_callback, String user_session_id, String message) {
        PostChatData postChatData = buildRetrofit(null, null).create(PostChatData.class);
        Call<DefaultPostResponse> call = postChatData.postChatMessage(user_session_id, new ChatData(message));
        return enqueue(call, response_callback);
    }

    /**
     * Shared by the two confirmation methods, with name set to "opened" or "received". A null or
     * empty id returns null before any client is built, so nothing is tracked and the callback is
     * never invoked.
     */
    private static Call sendNotificationConfirmation(Callback response_callback, String id, String name) {
        if (id == null || id.isEmpty()) {
            return null;
        }

        NotificationConfirmation getPushActivity = buildRetrofit(null, null).create(NotificationConfirmation.class);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("name", name);
        // The device token is read here at send time, next to the event name and the fixed
        // platform value "android".
        map.put("token", FIREBASE_DEVICE_TOKEN);
        map.put("platform", "android");

        Call<DefaultStatusResponse> call = getPushActivity.confirm(id, map);
        return enqueue(call, response_callback);
    }

    /**
     * True once SERVER holds any non-empty text; it does not check that the portal answers.
     */
    public static boolean serverNameInitialized() {
        return !(SERVER == null || SERVER.isEmpty());
    }

    /**
     * Must run before any request or cookie method, since those read this field.
     */
    public static void setApplication(Application app) {
        application = app;
    }

    /**
     * Stores one Set-Cookie value under the current HTTPS address. After a portal switch,
     * getCookies looks under the new address and no longer sees it.
     */
    private static void setCookies(String cookies) {
        synchronized (cookies_lock) {
            CookieSyncManager manager = CookieSyncManager.createInstance(application);

            manager.startSync();
            CookieManager.getInstance().setCookie(SERVER_ADDR_HTTPS, cookies);
            manager.stopSync();
            manager.sync();
        }
    }

    public static void setCookiesCleanupListener(CookiesCleanupListener cookiesCleanupListener) {
        HttpRequester.cookiesCleanupListener = cookiesCleanupListener;
    }

    /**
     * Read when each device or notification request is sent, so a change affects only later
     * requests.
     */
    public static void setFirebaseDeviceToken(String token) {
        FIREBASE_DEVICE_TOKEN = token;
    }

    /**
     * While true, cancelAllRequests leaves every call alone; calls are still added to and removed
     * from the list as usual.
     */
    public static void setKeepRunningCalls(boolean keep) {
        keep_running_calls = keep;
    }

    /**
     * A non-empty name switches the portal. An empty name keeps a portal that is set; with none
     * set yet it takes the app-members choice saved under domainKey (raw or Gson-quoted), else
     * "demoportal".
     */
    public static synchronized void setServerName(String name) {
        if (!name.isEmpty()) {
            changeServerName(name);
        } else if (!serverNameInitialized()) {
            String saved = application.getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE).getString(domainKey, "");
            // replace removes every double quote, so a saved value of "acme" in quotes becomes
            // acme; nothing else is trimmed.
            changeServerName(saved.isEmpty() ? "demoportal" : saved.replace("\"", ""));
        }
    }

    /**
     * Without upload data, the user form goes as one JSON body wrapped in FormUser. With it, each
     * field becomes its own multipart part, and each custom property writes three fields keyed by
     * its map key: for key "2", user[properties_attributes][2][id], [custom_field_id] and [value].
     * The image goes in the user[user_file] part. A missing property id is sent empty, and
     * properties_attributes must be non-null on the upload path.
     */
    public static Call submitFormEditUser(Callback response_callback, String user_session_id, FormUserData data, UploadData upload_data) {
        SubmitFormEditUserRequest submitFormEditUserRequest = buildRetrofit(null, null).create(SubmitFormEditUserRequest.class);
        // formUser is only sent on the path without an upload.
        FormUser formUser = new FormUser();
        formUser.user = data;

        Call<DefaultStatusResponse> call;
        if (upload_data != null) {
            File image = new File(Uri.parse(upload_data.getFilePath()).toString());

            RequestBody requestFile = RequestBody.create(MediaType.parse(upload_data.getType()),
                    image);

            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("user[user_file]",
                    image.getName(),
                    requestFile);

            // The property parts go into a HashMap, so they are not sent in a fixed order.
            Map<String, RequestBody> params = new HashMap<>();

            for (String key : data.properties_attributes.keySet()) {
                PropertiesAttributes properties_item = data.properties_attributes.get(key);

                params.put("user[properties_attributes][" + key + "][id]", createPartFromString(properties_item.id != null ? properties_item.id : ""));
                params.put("user[properties_attributes][" + key + "][custom_field_id]", createPartFromString(properties_item.custom_field_id));
                params.put("user[properties_attributes][" + key + "][value]", createPartFromString(properties_item.value));
            }

            call = submitFormEditUserRequest.submitEditUserWithImage(user_session_id,
                    createPartFromString(data.name),
                    createPartFromString(data.email),
                    createPartFromString(data.email_confirmation),
                    createPartFromString(data.password),
                    createPartFromString(data.password_confirmation),
                    createPartFromString(data.language),
                    params,
                    imagePart);
        } else {
            call = submitFormEditUserRequest.submitEditUser(user_session_id, formUser);
        }

        return enqueue(call, response_callback);
    }

    /**
     * Wraps the social data in FormSocialUser and posts it with submitFormFbUser; a failure body
     * can be read with parseNewUserError.
     */
    public static Call submitNewSocialUser(Callback response_callback, SocialUserData form_data) {
        NewSocialUserRequest submitFormEditUserRequest = buildRetrofit(null, null).create(NewSocialUserRequest.class);
        FormSocialUser formSocialUser = new FormSocialUser();
        formSocialUser.user = form_data;
        Call<FormUserResponse> call = submitFormEditUserRequest.submitFormFbUser(formSocialUser);
        return enqueue(call, response_callback);
    }

    /**
     * Same two paths as submitFormEditUser, without a session id. The reply maps onto
     * FormUserResponse, the same type parseNewUserError reads from a failure body.
     */
    public static Call submitNewUser(Callback response_callback, FormUserData data, UploadData upload_data) {
        SubmitNewUserRequest submitNewUserRequest = buildRetrofit(null, null).create(SubmitNewUserRequest.class);
        FormUser formUser = new FormUser();
        formUser.user = data;

        Call<FormUserResponse> call;
        if (upload_data != null) {
            File image = new File(Uri.parse(upload_data.getFilePath()).toString());

            RequestBody requestFile = RequestBody.create(MediaType.parse(upload_data.getType()),
                    image);

            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("user[user_file]",
                    image.getName(),
                    requestFile);

            Map<String, RequestBody> params = new HashMap<>();

            for (String key : data.properties_attributes.keySet()) {
                PropertiesAttributes properties_item = data.properties_attributes.get(key);

                params.put("user[properties_attributes][" + key + "][id]", createPartFromString(properties_item.id != null ? properties_item.id : ""));
                params.put("user[properties_attributes][" + key + "][custom_field_id]", createPartFromString(properties_item.custom_field_id));
                params.put("user[properties_attributes][" + key + "][value]", createPartFromString(properties_item.value));
            }

            call = submitNewUserRequest.submitNewUserWithImage(createPartFromString(data.name),
                    createPartFromString(data.email),
                    createPartFromString(data.email_confirmation),
                    createPartFromString(data.password),
                    createPartFromString(data.password_confirmation),
                    createPartFromString(data.language),
                    params,
                    imagePart);
        } else {
            call = submitNewUserRequest.submitNewUser(formUser);
        }

        return enqueue(call, response_callback);
    }

    /**
     * subscribe chooses between the subscribe and unsubscribe endpoints for the same channel id.
     */
    public static Call subscribeChannel(Callback response_callback, String channel_id, boolean subscribe) {
        SubscribeChannelRequest subscribeChannel = buildRetrofit(null, null).create(SubscribeChannelRequest.class);
        Call<DefaultPostResponse> call;
        if (subscribe) {
            call = subscribeChannel.subscribe(channel_id);
        } else {
            call = subscribeChannel.unsubscribe(channel_id);
        }

        return enqueue(call, response_callback);
    }

    /**
     * The reply maps onto SubscribeUserGroupResponse, the type parsePaymentError reads from a
     * failure body.
     */
    public static Call subscribeUserGroup(Callback response_callback, String user_group_id, SubscriptionUserData data) {
        SubscribeUserGroupRequest subscribeUserGroupRequest = buildRetrofit(null, null).create(SubscribeUserGroupRequest.class);
        Call<SubscribeUserGroupResponse> call = subscribeUserGroupRequest.subscribeUserGroup(user_group_id, data);
        return enqueue(call, response_callback);
    }

    /**
     * Builds its own SubscriptionUserData with the coupon, payment method and duration, and reload
     * set to the text "true"; the other fields stay as the no-argument constructor leaves them.
     */
    public static Call tvodAddCoupon(Callback response_callback, String user_id, String media_id, String coupon, String payment_method, String duration) {
        PayTVODRequest payTVODRequest = buildRetrofit(null, null).create(PayTVODRequest.class);
        SubscriptionUserData payment_data = new SubscriptionUserData();
        payment_data.coupon = coupon;
        payment_data.reload = "true";
        payment_data.duration = duration;
        payment_data.payment_method = payment_method;

        Call<PayTVODMediaResponse> call = payTVODRequest.payTVODMedia(user_id, media_id, payment_data);
        return enqueue(call, response_callback);
    }

    /**
     * Sends the stored token directly, not wrapped in UserDevice as registerUserDevice does.
     */
    public static Call unregisterUserDevice(Callback response_callback, String user_session_id) {
        UserDeviceRequest userDeviceRequest = buildRetrofit(null, null).create(UserDeviceRequest.class);
        Call call = userDeviceRequest.unregisterUserDevice(user_session_id, FIREBASE_DEVICE_TOKEN);
        return enqueue(call, response_callback);
    }

    /**
     * Like tvodAddCoupon but for a user group, and with no duration.
     */
    public static Call userGroupAddCoupon(Callback response_callback, String user_group_id, String coupon, String payment_method) {
        SubscribeUserGroupRequest subscribeUserGroupRequest = buildRetrofit(null, null).create(SubscribeUserGroupRequest.class);
        SubscriptionUserData payment_data = new SubscriptionUserData();
        payment_data.coupon = coupon;
        payment_data.reload = "true";
        payment_data.payment_method = payment_method;

        Call<SubscribeUserGroupResponse> call = subscribeUserGroupRequest.subscribeUserGroup(user_group_id, payment_data);
        return enqueue(call, response_callback);
    }

    /**
     * Sends the code in an AccessCodeData body; the reply maps onto AccessCode.
     */
    public static Call validateAccessCode(Callback response_callback, String code) {
        ValidateAccessCodeRequest sendCode = buildRetrofit(null, null).create(ValidateAccessCodeRequest.class);
        Call<AccessCode> call = sendCode.validateCode(new AccessCodeData(code));
        return enqueue(call, response_callback);
    }

    public static Call verifySocialUser(Callback response_callback, String provider, String access_token) {
        VerifySocialUserRequest getToken = buildRetrofit(null, null).create(VerifySocialUserRequest.class);

        Map<String, String> map = new LinkedHashMap<>();
        // Concatenating with "" turns a null token or provider into the text "null" instead of
        // leaving the parameter out.
        map.put("access_token", "" + access_token);
        map.put("provider", "" + provider);

        Call call = getToken.get(map);
        return enqueue(call, response_callback);
    }
}
