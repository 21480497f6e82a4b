// Stand-in portal server (not the real portal): the REST answers, play routes and pages, computed
// from the sample catalogue and the in-memory state (sessions, users, comments, ratings, views,
// follows, quiz results, devices, subscriptions). Payments and gateway tokens answer unpaid.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static stubserver.StubServer.obj;

final class Portal {
    private static final String COOKIE = "remember_token_cloud";
    /** The session cookie cleared, in a form both a browser cookie store and the app's own cookie parsing read. */
    private static final String CLEARED = COOKIE + "=; Path=/; Max-Age=0";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
    private static final String[] COLLECTIONS = {"videos", "audios", "embeds", "events", "pages", "archives", "playlists", "quizzes"};

    private final JsonObject cat, info;
    private final JsonArray users;
    private final int size;
    private final String address;
    private final long started = System.currentTimeMillis();
    private final Bayeux bayeux = new Bayeux(20000);
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-server-clock");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> sessions = new HashMap<>();
    // Tokens whose session the client ended itself: it has dropped them, so they are not cleared again.
    private final java.util.Set<String> signedOut = new java.util.HashSet<>();
    private final Set<String> parentalUnlocked = new HashSet<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<String, JsonObject> ratings = new HashMap<>();
    private final Map<String, Integer> views = new HashMap<>();
    private final Map<String, String> watching = new HashMap<>();
    private final Map<String, String> eventStates = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    final List<JsonObject> confirmations = new ArrayList<>();
    private int nextId = 1000;

    Portal(JsonObject catalogue, StubServer server) {
        cat = catalogue;
        info = cat.getAsJsonObject("instance");
        users = cat.getAsJsonArray("users");
        size = cat.get("page_size").getAsInt();
        address = server.baseUrl();
        for (JsonElement e : cat.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject parent = c.has("parent") ? comments.get(c.get("parent").getAsInt()) : null;
            comments.add(comment(c.get("media").getAsString(), c.get("user_id").getAsString(), c.get("content").getAsString(),
                    parent == null ? "" : parent.get("id").getAsString(), started - c.get("minutes_ago").getAsLong() * 60000));
        }
        for (String k : keys()) if (k.startsWith("events/")) eventStates.put(k, eventState(media(k)));
        clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        routes(server);
    }

    void close() {
        clock.shutdownNow();
    }

    // ---------------------------------------------------------------- routes

    private void routes(StubServer s) {
        // live messages and outside hosts
        s.route("POST", "faye", r -> Resp.json(200, bayeux.handle(r.raw.startsWith("message=") ? r.b("message") : r.raw)));
        on(s, "GET", "app_members.json", r -> {
            List<JsonElement> all = list(cat.getAsJsonArray("app_members"));
            return ok(obj("instances", slice(all, r.page("instance_page")), "pagination", pagination(all.size(), r.page("instance_page"))));
        });
        on(s, "POST", "v1/payment_token", r -> Resp.json(400, obj("errors", "Pagamento não autorizado: este servidor de demonstração não processa cartões.")));
        on(s, "POST", "public/payment_profiles", r -> Resp.json(422, obj("errors", List.of(obj("id", "unauthorized", "parameter", "authorization",
                "message", "Pagamento não autorizado: este servidor de demonstração não processa cartões.")))));
        // The session id is a random UUID made up here; the payment service never issued it, so no
        // checkout can be completed with it.
        on(s, "POST", "pagseguro_sessions.json", r -> ok(obj("pagseguro_session_id", UUID.randomUUID().toString())));

        // sessions and account
        on(s, "POST", "sessions.json", this::login);
        on(s, "DELETE", "sessions.json", r -> {
            JsonObject u = user(r);
            if (u != null && "true".equals(r.q("revoke_token"))) sessions.values().removeIf(id -> id.equals(id(u)));
            Resp resp = ok(status(true, "Sessão encerrada."));
            signedOut.add(r.cookies.get(COOKIE));
            sessions.remove(r.cookies.get(COOKIE));
            return r.cookies.getOrDefault(COOKIE, "").isEmpty() ? resp : resp.cookie(CLEARED);
        });
        on(s, "POST", "activate_polling.json", r -> Resp.json(404, status(false, "Nenhum código de ativação pendente.")));
        on(s, "POST", "email_verifies.json", r -> {
            JsonObject u = byEmail(r.b("email"));
            if (u == null) return Resp.json(404, status(false, "E-mail não encontrado."));
            sendCode(u);
            return ok(status(true, "Enviamos um novo código de verificação para " + str(u, "email") + "."));
        });
        on(s, "PUT", "email_verifies/{id}.json", r -> {
            for (JsonElement e : users) {
                JsonObject u = e.getAsJsonObject();
                if (r.p(0).equals(str(u, "verification_code")) && r.b("password").equals(str(u, "password"))) {
                    u.addProperty("verified", true);
                    u.remove("verification_code");
                    return ok(obj("status", "true")).cookie(session(u));
                }
            }
            return Resp.json(422, obj("status", "false", "message", "Código de verificação ou senha incorretos."));
        });
        on(s, "POST", "password_resets.json", r -> {
            JsonObject u = byEmail(r.b("email"));
            if (u == null) return Resp.json(404, status(false, "Nenhuma conta com este e-mail."));
            u.addProperty("reset_token", UUID.randomUUID().toString());
            // The reset token is not e-mailed either; it only appears on standard output.
            System.out.println("[stub-server] redefinição de senha para " + str(u, "email") + ": " + str(u, "reset_token"));
            return ok(status(true, "Enviamos as instruções para redefinir a senha para " + str(u, "email") + "."));
        });
        on(s, "GET", "social_users/verify.json", r -> {
            JsonObject u = bySocial(r.q("provider"), r.q("access_token"));
            return ok(obj("is_user", u != null, "have_custom_fields", customFields("users").size() > 0));
        });
        on(s, "GET", "management/users/new.json", r -> ok(obj("user", obj("language", str(info, "language"), "properties", new JsonArray()), "custom_fields", customFields("users"))));
        on(s, "POST", "management/users.json", this::register);
        on(s, "GET", "management/users/current.json", r -> withUser(r, u -> ok(userJson(u, false))));
        on(s, "GET", "management/users/current/payment_info.json", r -> withUser(r, u -> ok(userJson(u, true))));
        on(s, "POST", "management/users/parental_control.json", r -> withUser(r, u -> {
            if (!r.b("pin").equals(str(u, "parental_pin"))) return Resp.json(422, status(false, "PIN incorreto."));
            parentalUnlocked.add(r.cookies.get(COOKIE));
            return ok(status(true, "Controle parental liberado."));
        }));
        on(s, "DELETE", "management/users/parental_control.json", r -> {
            parentalUnlocked.remove(r.cookies.get(COOKIE));
            return ok(status(true, "Permissão revogada."));
        });
        on(s, "GET", "management/users/{id}/edit.json", r -> self(r, u -> ok(obj("user", userInfo(u), "custom_fields", customFields("users")))));
        on(s, "PUT", "management/users/{id}.json", r -> self(r, u -> editUser(r, u)));
        on(s, "POST", "management/users/{id}/remove.json", r -> self(r, u -> {
            if (!r.b("password").equals(str(u, "password"))) return Resp.json(422, status(false, "Senha incorreta."));
            users.remove(u);
            sessions.values().removeIf(id -> id.equals(id(u)));
            return ok(status(true, "Conta removida.")).cookie(CLEARED);
        }));
        on(s, "POST", "management/users/{id}/devices", r -> self(r, u -> {
            JsonArray devices = arr(u, "devices");
            devices.remove(new JsonPrimitive(r.b("token")));
            devices.add(r.b("token"));
            return ok(status(true, "Dispositivo registrado."));
        }));
        on(s, "DELETE", "management/users/{id}/devices/{token}", r -> self(r, u -> {
            boolean removed = arr(u, "devices").remove(new JsonPrimitive(r.p(1)));
            return Resp.json(removed ? 200 : 404, status(removed, removed ? "Dispositivo removido." : "Dispositivo não encontrado."));
        }));
        on(s, "GET", "management/users/{id}/subscriptions.json", r -> self(r, u -> {
            List<JsonElement> all = new ArrayList<>();
            for (JsonElement e : arr(u, "subscriptions")) all.add(subscription(e.getAsJsonObject()));
            return ok(obj("subscriptions", slice(all, r.page("subscription_page")), "pagination", pagination(all.size(), r.page("subscription_page"))));
        }));
        on(s, "GET", "management/users/{id}/subscriptions/{sid}.json", r -> self(r, u -> {
            JsonObject sub = find(arr(u, "subscriptions"), r.p(1));
            return sub == null ? Resp.json(404, status(false, "Assinatura não encontrada.")) : ok(obj("info", subscription(sub)));
        }));
        on(s, "PUT", "management/users/{id}/subscriptions/{sid}.json", r -> ok(status(false, "Troca de cartão não autorizada: este servidor de demonstração não processa cartões.")));
        on(s, "DELETE", "management/users/{id}/subscriptions/{sid}.json", r -> self(r, u -> {
            JsonObject sub = find(arr(u, "subscriptions"), r.p(1));
            if (sub == null) return Resp.json(404, status(false, "Assinatura não encontrada."));
            if (!social(u, "google") && !social(u, "facebook") && (r.b("password").isEmpty() || !r.b("password").equals(str(u, "password")))) return ok(status(false, "Senha incorreta."));
            sub.addProperty("status", "canceled");
            sub.addProperty("recurrent", false);
            return ok(status(true, "Assinatura cancelada."));
        }));
        on(s, "PUT", "management/users/{id}/subscriptions/{sid}/reactivate.json", r -> ok(status(false, "Reativação não autorizada: este servidor de demonstração não processa pagamentos.")));
        // Every invoice id gets the same placeholder PDF, whatever the subscription.
        on(s, "GET", "invoices/{id}.pdf", r -> new Resp(200, "application/pdf", Media.pdf("Boleto de demonstração", "Este servidor de demonstração não processa pagamentos.")));
        on(s, "GET", "management/users/{id}/tvods.json", r -> self(r, u -> {
            List<JsonElement> all = new ArrayList<>();
            for (JsonElement e : arr(u, "tvods")) all.add(subscription(e.getAsJsonObject()));
            return ok(obj("tvods", slice(all, r.page("tvod_page")), "pagination", pagination(all.size(), r.page("tvod_page"))));
        }));
        on(s, "GET", "management/users/{id}/tvods/{tid}.json", r -> self(r, u -> {
            JsonObject t = find(arr(u, "tvods"), r.p(1));
            return t == null ? Resp.json(404, status(false, "Aluguel não encontrado.")) : ok(obj("tvod", subscription(t)));
        }));
        on(s, "GET", "management/users/{id}/donations.json", r -> self(r, u -> {
            List<JsonElement> all = list(arr(u, "donations"));
            return ok(obj("donations", slice(all, r.page("donation_page")), "pagination", pagination(all.size(), r.page("donation_page"))));
        }));
        on(s, "POST", "code_redeems.json", this::redeem);
        on(s, "POST", "notifications/{id}/confirmations.json", r -> {
            confirmations.add(obj("notification", r.p(0), "name", r.q("name"), "token", r.q("token"), "platform", r.q("platform"), "at", ISO.format(Instant.now())));
            return ok(status(true, "Confirmação registrada."));
        });

        // catalogue
        on(s, "GET", "info.json", r -> ok(obj("instance", info)));
        on(s, "GET", "{collection}/custom_fields.json", r -> ok(obj("custom_fields", customFields(r.p(0)))));
        on(s, "GET", "home.json", r -> {
            JsonObject home = cat.getAsJsonObject("home"), u = user(r);
            List<JsonElement> medias = infos(strings(home.getAsJsonArray("medias")), u);
            JsonArray channels = new JsonArray(), groups = new JsonArray();
            for (String c : strings(home.getAsJsonArray("channels"))) channels.add(channelInfo(find(cat.getAsJsonArray("channels"), c), u));
            for (String g : strings(home.getAsJsonArray("user_groups"))) groups.add(userGroup(find(cat.getAsJsonArray("user_groups"), g), u));
            return ok(obj("medias", slice(medias, r.page("media_page")), "channels", channels, "quizzes", infos(prefixed("quizzes/", home.getAsJsonArray("quizzes")), u),
                    "user_groups", groups, "pagination", pagination(medias.size(), r.page("media_page"))));
        });
        for (String c : new String[]{"videos", "audios", "embeds", "events", "playlists"}) {
            on(s, "GET", c + ".json", r -> {
                List<String> ks = new ArrayList<>();
                for (String k : keys()) if (k.startsWith(c + "/")) ks.add(k);
                List<JsonElement> all = infos(ks, user(r));
                JsonObject o = obj("medias", slice(all, r.page("media_page")), "pagination", pagination(all.size(), r.page("media_page")));
                if (c.equals("events")) {
                    JsonArray next = new JsonArray();
                    for (JsonElement e : all) if (!e.getAsJsonObject().get("published").getAsBoolean()) next.add(e);
                    o.add("next_events", next);
                }
                return ok(o);
            });
        }
        on(s, "GET", "categories.json", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : cat.getAsJsonArray("categories")) list.add(categoryInfo(e.getAsJsonObject()));
            return ok(obj("list", list));
        });
        on(s, "GET", "categories/search.json", r -> {
            Set<String> ks = new java.util.LinkedHashSet<>();
            List<String> wanted = List.of(r.q("categories_search").split(","));
            for (JsonElement e : cat.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                if (wanted.contains(str(c, "id")) || wanted.contains(str(c, "name"))) ks.addAll(strings(c.getAsJsonArray("medias")));
            }
            return ok(search(new ArrayList<>(ks), List.of(), r.q("media_search"), r.page("media_page"), user(r)));
        });
        on(s, "GET", "categories/{id}.json", r -> {
            JsonObject c = find(cat.getAsJsonArray("categories"), r.p(0));
            if (c == null) return notFound();
            List<JsonElement> all = infos(strings(c.getAsJsonArray("medias")), user(r));
            return ok(obj("category", categoryInfo(c), "medias", slice(all, r.page("media_page")), "pagination", pagination(all.size(), r.page("media_page"))));
        });
        on(s, "GET", "communities.json", r -> {
            List<JsonElement> all = new ArrayList<>();
            for (JsonElement e : cat.getAsJsonArray("channels")) {
                JsonObject c = e.getAsJsonObject();
                if (!c.has("members")) continue;
                int n = c.getAsJsonArray("members").size();
                all.add(obj("id", str(c, "id"), "name", str(c, "name"), "description", str(c, "description"), "members_text", n + (n == 1 ? " membro" : " membros"),
                        "thumb_url", "channels/" + str(c, "id") + "/retrieve?format=thumb"));
            }
            return ok(obj("list", slice(all, r.page("media_page")), "pagination", pagination(all.size(), r.page("media_page"))));
        });
        on(s, "GET", "guide.json", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : cat.getAsJsonArray("channels")) if (e.getAsJsonObject().get("live_linear").getAsBoolean()) list.add(channelInfo(e.getAsJsonObject(), user(r)));
            return ok(obj("list", list));
        });
        on(s, "GET", "channels.json", r -> {
            List<JsonElement> all = new ArrayList<>();
            for (JsonElement e : cat.getAsJsonArray("channels")) all.add(channelInfo(e.getAsJsonObject(), user(r)));
            return ok(obj("list", slice(all, r.page("media_page")), "pagination", pagination(all.size(), r.page("media_page"))));
        });
        on(s, "GET", "channels/{id}.json", r -> withChannel(r.p(0), c -> {
            JsonObject u = user(r);
            List<JsonElement> medias = infos(strings(c.getAsJsonArray("medias")), u), quizzes = infos(prefixed("quizzes/", c.getAsJsonArray("quizzes")), u);
            JsonArray subs = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("subchannels")) subs.add(obj("id", str(e.getAsJsonObject(), "id"), "name", str(e.getAsJsonObject(), "name")));
            return ok(obj("channel", channelInfo(c, u), "medias", slice(medias, r.page("media_page")), "pagination", pagination(medias.size(), r.page("media_page")),
                    "quizzes", slice(quizzes, r.page("quiz_page")), "quiz_pagination", pagination(quizzes.size(), r.page("quiz_page")), "subchannels", subs,
                    "restricted", !allowed(c, u), "user_parental_permission", true));
        }));
        on(s, "GET", "channels/{id}/guide.json", r -> withChannel(r.p(0), c -> {
            LocalDate day = r.q("date").isEmpty() ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(r.q("date"));
            JsonArray programs = new JsonArray();
            for (JsonObject p : programs(c, day)) programs.add(programInfo(c, p, user(r)));
            return ok(obj("programs", programs));
        }));
        on(s, "GET", "channels/{id}/programs.json", r -> withChannel(r.p(0), c -> {
            JsonObject p = r.q("program").isEmpty() ? current(c) : program(c, r.q("program"));
            if (p == null) return notFound();
            return ok(obj("info", programInfo(c, p, user(r)), "rating", myRating("channels/" + str(c, "id") + "/programs/" + str(p, "id"), user(r))));
        }));
        on(s, "GET", "channels/{id}/search.json", r -> withChannel(r.p(0), c -> ok(search(strings(c.getAsJsonArray("medias")), List.of(), r.q("media_search"), r.page("media_page"), user(r)))));
        on(s, "GET", "channels/{id}/subchannels/{sid}.json", r -> withChannel(r.p(0), c -> {
            JsonObject sub = find(c.getAsJsonArray("subchannels"), r.p(1));
            if (sub == null) return notFound();
            List<JsonElement> all = infos(strings(sub.getAsJsonArray("medias")), user(r));
            return ok(obj("subchannel", obj("id", str(sub, "id"), "name", str(sub, "name")), "channel", channelInfo(c, user(r)),
                    "medias", slice(all, r.page("media_page")), "pagination", pagination(all.size(), r.page("media_page"))));
        }));
        on(s, "GET", "channels/{id}/subchannels/{sid}/{collection}/{mid}.json", r -> withChannel(r.p(0), c -> {
            JsonObject sub = find(c.getAsJsonArray("subchannels"), r.p(1));
            return sub == null ? notFound() : generalMedia(r, r.p(2) + "/" + r.p(3), strings(sub.getAsJsonArray("medias")));
        }));
        on(s, "POST", "channels/{id}/subscribe.json", r -> withUser(r, u -> follow(r, u, true)));
        on(s, "DELETE", "channels/{id}/subscribe.json", r -> withUser(r, u -> follow(r, u, false)));
        on(s, "POST", "channels/{id}/programs/{pid}/comments.json", r -> postComment(r, "channels/" + r.p(0) + "/programs/" + r.p(1)));
        on(s, "POST", "channels/{id}/programs/{pid}/comments/{cid}/ratings.json", r -> rateComment(r, r.p(2)));
        on(s, "POST", "channels/{id}/programs/{pid}/ratings.json", r -> rate(r, "channels/" + r.p(0) + "/programs/" + r.p(1)));
        on(s, "POST", "channels/{id}/programs/{pid}/views", r -> view(r, "channels/" + r.p(0) + "/programs/" + r.p(1)));
        on(s, "GET", "search.json", r -> {
            List<String> channels = new ArrayList<>();
            for (JsonElement e : cat.getAsJsonArray("channels")) channels.add(str(e.getAsJsonObject(), "id"));
            return ok(search(keys(), channels, r.q("search"), r.page("media_page"), user(r)));
        });
        on(s, "GET", "leaderboards.json", r -> {
            List<JsonObject> ranked = new ArrayList<>();
            for (JsonElement e : users) ranked.add(e.getAsJsonObject());
            ranked.sort((a, b) -> points(b) - points(a));
            List<JsonElement> all = new ArrayList<>();
            for (int i = 0; i < ranked.size(); i++) {
                all.add(obj("name", str(ranked.get(i), "name"), "thumb_url", "users/" + id(ranked.get(i)) + "/retrieve?format=thumb", "position", i + 1, "points", points(ranked.get(i))));
            }
            return ok(obj("user_ranks", slice(all, r.page("user_rank_page")), "pagination", pagination(all.size(), r.page("user_rank_page"))));
        });
        on(s, "GET", "user_groups.json", r -> {
            List<JsonElement> all = new ArrayList<>();
            for (JsonElement e : cat.getAsJsonArray("user_groups")) all.add(userGroup(e.getAsJsonObject(), user(r)));
            return ok(obj("user_groups", slice(all, r.page("media_page")), "pagination", pagination(all.size(), r.page("media_page"))));
        });
        on(s, "GET", "user_groups/{id}.json", r -> {
            JsonObject g = find(cat.getAsJsonArray("user_groups"), r.p(0));
            if (g == null) return notFound();
            List<JsonElement> channels = new ArrayList<>();
            for (String c : strings(g.getAsJsonArray("channels"))) channels.add(channelInfo(find(cat.getAsJsonArray("channels"), c), user(r)));
            return ok(obj("user_group", userGroup(g, user(r)), "channels", slice(channels, r.page("media_page")), "pagination", pagination(channels.size(), r.page("media_page"))));
        });
        on(s, "POST", "user_groups/{id}/subscribe.json", r -> withUser(r, u -> {
            JsonObject g = find(cat.getAsJsonArray("user_groups"), r.p(0));
            if (g == null) return notFound();
            if (!"true".equals(r.b("reload"))) return refusal("status");
            if (r.b("coupon").trim().isEmpty()) return ok(obj("status", true, "user_group", userGroup(g, u)));
            JsonObject coupon = coupon(r.b("coupon"));
            if (coupon == null) return Resp.json(422, obj("status", false, "message", "Cupom inválido.", "errors", obj("coupon_errors", List.of("Cupom inválido ou expirado."))));
            JsonObject group = userGroup(g, u);
            for (String plan : group.getAsJsonObject("plans").keySet()) {
                JsonObject p = group.getAsJsonObject("plans").getAsJsonObject(plan);
                p.addProperty("price", p.get("price").getAsInt() * (100 - coupon.get("percent").getAsInt()) / 100);
            }
            return ok(obj("status", true, "coupon", couponJson(coupon), "user_group", group));
        }));
        on(s, "GET", "quizzes/{id}.json", r -> {
            JsonObject q = media("quizzes/" + r.p(0));
            if (q == null) return notFound();
            JsonObject u = user(r), quiz = info("quizzes/" + r.p(0), u);
            quiz.add("questions", q.getAsJsonArray("questions"));
            JsonArray results = u == null ? new JsonArray() : arr(u, "quiz_results");
            JsonObject last = null;
            for (JsonElement e : results) if (r.p(0).equals(str(e.getAsJsonObject(), "quiz_id"))) last = e.getAsJsonObject();
            return ok(obj("quiz", quiz, "quiz_result", last == null ? obj("id", u == null ? "" : id(u)) : last.getAsJsonObject("result"), "answers", last == null ? new JsonArray() : last.getAsJsonArray("answers")));
        });
        on(s, "POST", "quizzes/{id}/quiz_results.json", r -> withUser(r, u -> quizResult(r, u)));
        on(s, "GET", "quizzes/{id}/quiz_results/{rid}/uploads/{uid}/play", r -> {
            boolean known = photos.containsKey("uploads/" + r.p(2));
            return page(known ? 200 : 404, "Arquivo enviado", known ? "<img style=\"max-width:100%\" src=\"retrieve\">" : "<p>Arquivo não encontrado.</p>");
        });
        on(s, "GET", "quizzes/{id}/quiz_results/{rid}/uploads/{uid}/retrieve", r -> {
            byte[] b = photos.get("uploads/" + r.p(2));
            return b == null ? notFound() : new Resp(200, "application/octet-stream", b);
        });
        on(s, "GET", "playlists/{id}.json", r -> playlist(r, r.p(0), null));
        on(s, "GET", "playlists/{id}/{collection}/{mid}.json", r -> playlist(r, r.p(0), r.p(1) + "/" + r.p(2)));
        on(s, "GET", "playlists/{id}/{collection}/{mid}/play", r -> playPage(r, r.p(1) + "/" + r.p(2)));
        on(s, "POST", "events/{id}/chats", r -> withUser(r, u -> {
            if (media("events/" + r.p(0)) == null) return notFound();
            JsonObject value = obj("img", "users/" + id(u) + "/retrieve?format=thumb", "name", str(u, "name"), "message", r.b("message"), "hash", Integer.toString(nextId++, 36));
            publish("events/" + r.p(0), "chats", obj("type", "chat", "action", "create", "value", value));
            return ok(status(true, "Mensagem enviada."));
        }));
        on(s, "GET", "users/{uid}/achievements/{id}/play", r -> achievement(r, (u, a) -> page(200, "Certificado", "<h1>Certificado de conquista</h1><p>Certificamos que <b>" + html(str(u, "name"))
                + "</b> conquistou <b>" + html(str(a, "name")) + "</b> (" + a.get("points").getAsInt() + " pontos).</p><p><a href=\"" + str(a, "id") + ".pdf\">Baixar PDF</a></p>")));
        on(s, "GET", "users/{uid}/achievements/{id}.pdf", r -> achievement(r, (u, a) -> new Resp(200, "application/pdf",
                Media.pdf(str(info, "system_title"), "Certificado de conquista", "Certificamos que " + str(u, "name"), "conquistou \"" + str(a, "name") + "\"", a.get("points").getAsInt() + " pontos"))));
        on(s, "GET", "videos/{id}/subtitles/{sid}/retrieve", r -> {
            JsonObject v = media("videos/" + r.p(0));
            JsonObject sub = v == null || !v.has("subtitles") ? null : find(v.getAsJsonArray("subtitles"), r.p(1));
            return sub == null ? notFound() : Resp.text(200, "text/vtt", Media.vtt(str(sub, "language"), str(v, "name"), seconds(v)));
        });
        on(s, "GET", "urls/{id}", r -> {
            JsonObject p = find(cat.getAsJsonArray("urls"), r.p(0));
            return p == null ? page(404, "Não encontrado", "<p>Conteúdo não encontrado.</p>") : page(200, str(p, "name"), str(p, "html_description"));
        });

        // one media item
        on(s, "GET", "{collection}/{id}.json", r -> generalMedia(r, r.p(0) + "/" + r.p(1), null));
        on(s, "GET", "{collection}/{id}/comments/{cid}.json", r -> {
            JsonObject c = commentById(r.p(2));
            if (c == null) return notFound();
            List<JsonElement> children = new ArrayList<>();
            for (JsonObject x : comments) if (str(c, "id").equals(str(x, "parent_id"))) children.add(commentInfo(x, user(r)));
            int limit = r.q("children_limit").isEmpty() ? 0 : Integer.parseInt(r.q("children_limit")), pg = r.page("children_page");
            if (limit <= 0) limit = Math.max(1, children.size());
            List<JsonElement> shown = children.subList(Math.min(children.size(), (pg - 1) * limit), Math.min(children.size(), pg * limit));
            return ok(obj("info", commentInfo(c, user(r)), "children", shown, "pagination", obj("current", pg, "last", pg * limit >= children.size())));
        });
        on(s, "POST", "{collection}/{id}/comments.json", r -> postComment(r, r.p(0) + "/" + r.p(1)));
        on(s, "DELETE", "{collection}/{id}/comments/{cid}.json", r -> withUser(r, u -> {
            JsonObject c = commentById(r.p(2));
            if (c == null) return notFound();
            if (!id(u).equals(str(c, "user_id"))) return Resp.json(403, status(false, "Você só pode apagar os seus comentários."));
            comments.removeIf(x -> x == c || str(c, "id").equals(str(x, "parent_id")));
            publish(str(c, "media"), "comments", obj("type", "comment"));
            return ok(status(true, "Comentário apagado."));
        }));
        on(s, "POST", "{collection}/{id}/comments/{cid}/ratings.json", r -> rateComment(r, r.p(2)));
        on(s, "POST", "{collection}/{id}/ratings.json", r -> rate(r, r.p(0) + "/" + r.p(1)));
        on(s, "POST", "{collection}/{id}/views", r -> view(r, r.p(0) + "/" + r.p(1)));
        on(s, "GET", "{collection}/{id}/signed_link.json", r -> {
            if (!"channels".equals(r.p(0)) && media(r.p(0) + "/" + r.p(1)) == null) return notFound();
            return ok(obj("url", base(r) + r.p(0) + "/" + r.p(1) + "/playlist.m3u8"));
        });
        on(s, "GET", "{collection}/{id}/subtitles.json", r -> {
            JsonObject m = media(r.p(0) + "/" + r.p(1));
            JsonArray subs = new JsonArray();
            if (m != null && m.has("subtitles")) for (JsonElement e : m.getAsJsonArray("subtitles")) subs.add(obj("id", str(e.getAsJsonObject(), "id"), "name", str(e.getAsJsonObject(), "name")));
            return m == null ? notFound() : ok(obj("subtitles", subs));
        });
        on(s, "GET", "{collection}/{id}/download.json", r -> playable(r, m -> {
            String key = r.p(0) + "/" + r.p(1), format = r.q("format").isEmpty() ? "360p" : r.q("format");
            long n = Media.segments(seconds(m));
            JsonArray chunks = new JsonArray();
            for (long i = 0; i < n; i++) chunks.add(base(r) + key + "/chunks/" + format + "/" + i + ".ts");
            String playlist = Media.playlist(0, n, false, "", "", "#EXT-X-KEY:METHOD=AES-128,URI=\"key.txt\"");
            return ok(obj("chunks", chunks, "key", Media.hex(Media.key(key)), "playlist", playlist));
        }));
        on(s, "GET", "{collection}/{id}/chunks/{format}/{n}.ts", r -> playable(r, m -> {
            long n = Long.parseLong(r.p(3));
            // The {format} part of the path is not read: every format gets the same encrypted
            // silent segment.
            return new Resp(200, "video/mp2t", Media.encrypt(Media.segment(n), Media.key(r.p(0) + "/" + r.p(1)), n));
        }));
        on(s, "GET", "{collection}/{id}/playlist.m3u8", this::hls);
        // Neither the media nor a format is read: segment n is the same for every media.
        on(s, "GET", "{collection}/{id}/segments/{n}.ts", r -> new Resp(200, "video/mp2t", Media.segment(Long.parseLong(r.p(2)))));
        on(s, "GET", "{collection}/{id}/retrieve", this::retrieve);
        on(s, "GET", "{collection}/{id}/play", r -> playPage(r, r.p(0) + "/" + r.p(1)));
        on(s, "GET", "{collection}/{id}/donation", r -> page(200, "Doação", "<h1>Doação</h1><p>Doações não são processadas neste servidor de demonstração; nenhum valor foi cobrado.</p>"));
        on(s, "GET", "{collection}/{id}/payment", r -> payPage());
        on(s, "GET", "user_groups/{id}/subscription", r -> payPage());
        on(s, "POST", "{collection}/{id}/payment.json", r -> withUser(r, u -> {
            String key = r.p(0) + "/" + r.p(1);
            if (media(key) == null) return notFound();
            if (!"true".equals(r.b("reload"))) return refusal("success");
            if (r.b("coupon").trim().isEmpty()) return ok(obj("success", true, "media", info(key, u)));
            JsonObject coupon = coupon(r.b("coupon"));
            if (coupon == null) return Resp.json(422, obj("success", false, "errors", obj("coupon_errors", List.of("Cupom inválido ou expirado."))));
            JsonObject m = info(key, u);
            for (String p : new String[]{"tvod_rental_price", "tvod_purchase_price"}) {
                if (m.has(p)) m.getAsJsonObject(p).addProperty("price", m.getAsJsonObject(p).get("price").getAsInt() * (100 - coupon.get("percent").getAsInt()) / 100);
            }
            return ok(obj("success", true, "coupon", couponJson(coupon), "media", m));
        }));
        on(s, "GET", "{collection}/{id}", r -> playPage(r, r.p(0) + "/" + r.p(1)));
    }

    /** Registers a handler run under the portal lock, clearing a session cookie the server does not know. */
    private void on(StubServer s, String method, String path, Function<Req, Resp> h) {
        s.route(method, path, r -> {
            synchronized (this) {
                Resp resp = h.apply(r);
                String token = r.cookies.get(COOKIE);
                if (token != null && !token.isEmpty() && !sessions.containsKey(token) && !signedOut.contains(token) && resp.cookies.isEmpty()) {
                    resp.cookie(CLEARED);
                }
                return resp;
            }
        });
    }

    // ---------------------------------------------------------------- account

    private Resp login(Req r) {
        JsonObject u = r.b("provider").isEmpty() ? byEmail(r.b("login")) : bySocial(r.b("provider"), r.b("access_token"));
        if (u == null || (r.b("provider").isEmpty() && !r.b("password").equals(str(u, "password")))) {
            return Resp.json(401, obj("status", false, "message", "E-mail ou senha inválidos.", "verified", true));
        }
        if (!bool(u, "verified")) {
            return Resp.json(401, obj("status", false, "message", "Confirme o seu e-mail antes de entrar. Deseja receber um novo código?", "verified", false));
        }
        return ok(status(true, "Bem-vindo, " + str(u, "name") + "!")).cookie(session(u));
    }

    private String session(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, id(u));
        return COOKIE + "=" + token + "; Path=/; HttpOnly";
    }

    private void sendCode(JsonObject u) {
        u.addProperty("verification_code", String.format("%06d", new java.util.Random().nextInt(1000000)));
        // No e-mail is sent, though the replies say a code went to the user's address; the code
        // only goes to standard output.
        System.out.println("[stub-server] código de verificação para " + str(u, "email") + ": " + str(u, "verification_code"));
    }

    private Resp register(Req r) {
        if (!r.b("user.provider").isEmpty()) {
            if (bySocial(r.b("user.provider"), r.b("user.access_token")) != null) return Resp.json(422, obj("status", false, "message", "Conta já existe."));
            JsonObject u = obj("id", Integer.toString(nextId++), "name", "Usuário " + r.b("user.provider"), "email", r.b("user.provider") + nextId + "@social.exemplo",
                    "verified", true, "language", r.b("user.language"), "permission", r.b("user.permission").isEmpty() ? "user" : r.b("user.permission"), "social", obj(r.b("user.provider"), r.b("user.access_token")));
            properties(u, r.at("user.properties_attributes"));
            users.add(u);
            return ok(obj("status", true, "message", "Conta criada."));
        }
        JsonObject errors = new JsonObject();
        String email = r.b("user.email").trim().toLowerCase(Locale.ROOT);
        if (r.b("user.name").trim().isEmpty()) errors.add("name", StubServer.json(List.of("não pode ficar em branco")));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("email", StubServer.json(List.of("não é válido")));
        else if (byEmail(email) != null) errors.add("email", StubServer.json(List.of("já está em uso")));
        else if (!email.equals(r.b("user.email_confirmation").trim().toLowerCase(Locale.ROOT))) errors.add("email", StubServer.json(List.of("não confere com a confirmação")));
        if (r.b("user.password").length() < 6) errors.add("password", StubServer.json(List.of("é muito curta (mínimo: 6 caracteres)")));
        else if (!r.b("user.password").equals(r.b("user.password_confirmation"))) errors.add("password", StubServer.json(List.of("não confere com a confirmação")));
        String missing = missingFields(r.at("user.properties_attributes"));
        if (errors.size() > 0 || missing != null) {
            return Resp.json(422, obj("status", false, "message", missing != null ? "Preencha o campo " + missing + "." : "Verifique os campos destacados.", "errors", obj("user", errors)));
        }
        JsonObject u = obj("id", Integer.toString(nextId++), "name", r.b("user.name").trim(), "email", email, "password", r.b("user.password"),
                "verified", false, "language", r.b("user.language"), "permission", r.b("user.permission").isEmpty() ? "user" : r.b("user.permission"));
        properties(u, r.at("user.properties_attributes"));
        photo(r, u);
        users.add(u);
        sendCode(u);
        return ok(obj("status", true, "screen", true, "message", "Conta criada! Enviamos um código de verificação para " + email + "."));
    }

    private Resp editUser(Req r, JsonObject u) {
        JsonObject errors = new JsonObject();
        String email = r.b("user.email").trim().toLowerCase(Locale.ROOT);
        if (r.b("user.name").trim().isEmpty()) errors.add("name", StubServer.json(List.of("não pode ficar em branco")));
        if (!email.isEmpty() && !email.equals(str(u, "email"))) {
            JsonObject other = byEmail(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("email", StubServer.json(List.of("não é válido")));
            else if (other != null) errors.add("email", StubServer.json(List.of("já está em uso")));
        }
        String pw = r.b("user.password");
        if (!pw.isEmpty() && (pw.length() < 6 || !pw.equals(r.b("user.password_confirmation")))) errors.add("password", StubServer.json(List.of("é muito curta ou não confere")));
        String missing = missingFields(r.at("user.properties_attributes"));
        if (errors.size() > 0 || missing != null) {
            return Resp.json(422, obj("status", false, "message", missing != null ? "Preencha o campo " + missing + "." : "Verifique os campos destacados.", "errors", obj("user", errors)));
        }
        u.addProperty("name", r.b("user.name").trim());
        if (!email.isEmpty()) u.addProperty("email", email);
        if (!pw.isEmpty()) u.addProperty("password", pw);
        if (!r.b("user.language").isEmpty()) u.addProperty("language", r.b("user.language"));
        properties(u, r.at("user.properties_attributes"));
        photo(r, u);
        return ok(status(true, "Dados atualizados."));
    }

    private void photo(Req r, JsonObject u) {
        byte[] file = r.files.get("user[user_file]");
        if (file != null) {
            photos.put("users/" + id(u), file);
            u.addProperty("user_file", "users/" + id(u) + "/retrieve");
        }
    }

    private void properties(JsonObject u, JsonElement attrs) {
        if (attrs == null || !attrs.isJsonObject()) return;
        JsonArray props = arr(u, "properties");
        for (String k : attrs.getAsJsonObject().keySet()) {
            JsonObject a = attrs.getAsJsonObject().getAsJsonObject(k);
            JsonObject p = null;
            for (JsonElement e : props) if (str(e.getAsJsonObject(), "custom_field_id").equals(str(a, "custom_field_id"))) p = e.getAsJsonObject();
            if (p == null) props.add(p = obj("id", "p" + nextId++, "custom_field_id", str(a, "custom_field_id")));
            p.addProperty("value", str(a, "value"));
        }
    }

    /** The name of a required user field left empty, or null. */
    private String missingFields(JsonElement attrs) {
        for (JsonElement e : customFields("users")) {
            JsonObject f = e.getAsJsonObject();
            if (!bool(f, "required")) continue;
            boolean given = false;
            if (attrs != null && attrs.isJsonObject()) {
                for (String k : attrs.getAsJsonObject().keySet()) {
                    JsonObject a = attrs.getAsJsonObject().getAsJsonObject(k);
                    given |= str(f, "id").equals(str(a, "custom_field_id")) && !str(a, "value").isEmpty();
                }
            }
            if (!given) return str(f.getAsJsonObject("field_name"), "pt");
        }
        return null;
    }

    private Resp redeem(Req r) {
        JsonObject code = null;
        for (JsonElement e : cat.getAsJsonArray("access_codes")) if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(r.b("code").trim())) code = e.getAsJsonObject();
        JsonObject u = user(r);
        if (code == null || code.get("uses").getAsInt() <= 0) {
            return Resp.json(422, obj("code", r.b("code"), "success", false, "validation_errors", obj("errors", List.of("Código inválido ou esgotado."))));
        }
        code.addProperty("uses", code.get("uses").getAsInt() - 1);
        Resp resp = ok(obj("code", str(code, "code"), "success", true));
        if (u == null) {
            u = obj("id", Integer.toString(nextId++), "name", "Visitante " + str(code, "code"), "email", "", "verified", true, "guest", true, "permission", "guest");
            users.add(u);
            resp.cookie(session(u));
        }
        arr(u, "subscriptions").add(obj("id", Integer.toString(nextId++), "user_group_id", str(code, "user_group_id"), "duration", "perpetual", "status", "paid",
                "payment_method", "coupon", "price", 0, "recurrent", false, "started_days_ago", 0));
        return resp;
    }

    private Resp follow(Req r, JsonObject u, boolean on) {
        if (find(cat.getAsJsonArray("channels"), r.p(0)) == null) return notFound();
        JsonArray channels = arr(u, "channels");
        channels.remove(new JsonPrimitive(r.p(0)));
        if (on) channels.add(r.p(0));
        return ok(status(true, on ? "Você está seguindo este canal." : "Você deixou de seguir este canal."));
    }

    private JsonObject userInfo(JsonObject u) {
        String thumb = "users/" + id(u) + "/retrieve?format=thumb";
        JsonObject card = null;
        for (JsonElement e : arr(u, "subscriptions")) if (e.getAsJsonObject().has("card_last_digits")) card = e.getAsJsonObject();
        return obj("id", id(u), "name", str(u, "name"), "email", str(u, "email"), "properties", arr(u, "properties"), "permission", str(u, "permission"), "type", "user",
                "collection", "users", "user_file", str(u, "user_file"), "thumb_url", thumb, "language", str(u, "language"),
                "payment_card_last_4_digits", card == null ? null : str(card, "card_last_digits"), "facebook", social(u, "facebook"), "google", social(u, "google"),
                "guest", bool(u, "guest"), "email_unsubscribed", bool(u, "email_unsubscribed"));
    }

    private JsonObject userJson(JsonObject u, boolean payment) {
        JsonArray got = new JsonArray(), blocked = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("achievements")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            boolean has = arr(u, "achievements").contains(a.get("id"));
            a.addProperty("blocked", !has);
            (has ? got : blocked).add(a);
        }
        int rank = 1;
        for (JsonElement e : users) if (points(e.getAsJsonObject()) > points(u)) rank++;
        return obj("user", userInfo(u), "payment_info", payment && u.has("payment_info") ? u.get("payment_info") : null, "channels", arr(u, "channels"),
                "achievement_points", points(u), "achievement_rank", rank, "achievements", got, "achievements_blocked", blocked);
    }

    private int points(JsonObject u) {
        int p = 0;
        for (JsonElement a : arr(u, "achievements")) {
            JsonObject ach = find(cat.getAsJsonArray("achievements"), a.getAsString());
            if (ach != null) p += ach.get("points").getAsInt();
        }
        return p;
    }

    private void award(JsonObject u, String achievementId) {
        if (!arr(u, "achievements").contains(new JsonPrimitive(achievementId))) arr(u, "achievements").add(achievementId);
    }

    private Resp achievement(Req r, java.util.function.BiFunction<JsonObject, JsonObject, Resp> f) {
        JsonObject u = user(r), a = find(cat.getAsJsonArray("achievements"), r.p(1));
        if (u == null || !id(u).equals(r.p(0))) return page(401, "Certificado", "<p>Entre com a sua conta para ver este certificado.</p>");
        if (a == null || !arr(u, "achievements").contains(a.get("id"))) return page(404, "Certificado", "<p>Conquista ainda não obtida.</p>");
        return f.apply(u, a);
    }

    // ---------------------------------------------------------------- media

    private Resp generalMedia(Req r, String key, List<String> order) {
        JsonObject m = media(key), u = user(r);
        if (m == null) return notFound();
        if (order == null) {
            order = new ArrayList<>();
            for (String k : keys()) if (k.startsWith(key.split("/")[0] + "/")) order.add(k);
        }
        int i = order.indexOf(key), pg = r.page("comment_page");
        List<JsonElement> top = new ArrayList<>();
        for (JsonObject c : comments) if (key.equals(str(c, "media")) && str(c, "parent_id").isEmpty() && visible(c, u)) top.add(0, commentInfo(c, u));
        return ok(obj("info", info(key, u), "comments", slice(top, pg), "comments_pagination", pagination(top.size(), pg),
                "next_media", i >= 0 && i + 1 < order.size() ? info(order.get(i + 1), u) : null, "previous_media", i > 0 ? info(order.get(i - 1), u) : null,
                "rating", myRating(key, u), "user_parental_permission", !bool(m, "parental") || parentalUnlocked.contains(r.cookies.get(COOKIE))));
    }

    private Resp playlist(Req r, String id, String current) {
        String key = "playlists/" + id;
        JsonObject p = media(key), u = user(r);
        if (p == null || (current != null && !strings(p.getAsJsonArray("media")).contains(current))) return notFound();
        List<String> items = strings(p.getAsJsonArray("media"));
        List<JsonElement> all = infos(items, u);
        JsonArray unblocked = new JsonArray();
        for (String k : items) {
            unblocked.add(k.split("/")[1]);
            Integer seen = u == null ? null : views.get(id(u) + "|" + k);
            JsonObject m = media(k);
            if (!bool(p, "force_list") || seen == null || seen * 100 < p.get("view_percent").getAsInt() * Math.max(1, seconds(m))) break;
        }
        return ok(obj("playlist", info(key, u), "media", slice(all, r.page("media_page")), "media_pagination", pagination(all.size(), r.page("media_page")),
                "initial_media", info(current != null ? current : items.get(0), u), "view_percent", p.get("view_percent").getAsInt(), "unblocked_media", unblocked));
    }

    private JsonObject search(List<String> mediaKeys, List<String> channelIds, String text, int page, JsonObject u) {
        String q = fold(text);
        List<JsonElement> medias = new ArrayList<>(), channels = new ArrayList<>();
        for (String k : mediaKeys) {
            JsonObject m = media(k);
            if (m != null && (fold(str(m, "name")).contains(q) || fold(str(m, "description")).contains(q))) medias.add(info(k, u));
        }
        for (String c : channelIds) {
            JsonObject ch = find(cat.getAsJsonArray("channels"), c);
            if (fold(str(ch, "name")).contains(q) || fold(str(ch, "description")).contains(q)) channels.add(channelInfo(ch, u));
        }
        return obj("medias", slice(medias, page), "channels", slice(channels, page), "pagination", pagination(medias.size(), page), "channel_pagination", pagination(channels.size(), page));
    }

    private static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** A GeneralMediaInfo: the catalogue entry plus what the state says about it and the user. */
    private JsonObject info(String key, JsonObject u) {
        JsonObject m = media(key), o = m.deepCopy();
        String[] k = key.split("/");
        o.remove("media");
        o.remove("questions");
        o.remove("subtitles");
        o.addProperty("collection", k[0]);
        o.addProperty("type", k[0].equals("quizzes") ? "quiz" : k[0].substring(0, k[0].length() - 1));
        o.addProperty("thumb_url", key + "/retrieve?format=thumb");
        o.addProperty("url", key + "/play");
        if (!o.has("security")) o.addProperty("security", "public");
        int secs = seconds(m);
        o.addProperty("duration_in_seconds", Integer.toString(secs));
        if (!o.has("duration")) o.addProperty("duration", String.format("%02d:%02d", secs / 60, secs % 60));
        o.addProperty("time_ago_in_words", ago(started - (m.has("created_minutes_ago") ? m.get("created_minutes_ago").getAsLong() : 0) * 60000));
        int[] votes = votes(ratings.get(key));
        o.addProperty("likes", votes[0]);
        o.addProperty("deslikes", votes[1]);
        o.addProperty("views", views.getOrDefault(key, 0));
        o.addProperty("last_view_time", u == null ? 0 : views.getOrDefault(id(u) + "|" + key, 0));
        int n = 0;
        for (JsonObject c : comments) if (key.equals(str(c, "media"))) n++;
        o.addProperty("comments", n);
        if (m.has("media")) o.addProperty("num_media", m.getAsJsonArray("media").size());
        if (k[0].equals("events")) {
            long start = started + m.get("starts_in_minutes").getAsLong() * 60000, end = start + m.get("lasts_minutes").getAsLong() * 60000;
            String state = eventState(m);
            o.addProperty("start", ISO.format(Instant.ofEpochMilli(start)));
            o.addProperty("end", ISO.format(Instant.ofEpochMilli(end)));
            o.addProperty("published", !state.equals("scheduled"));
            o.addProperty("streaming", state.equals("published"));
            o.addProperty("terminated", state.equals("terminated"));
        }
        if (bool(m, "tvod_enabled")) {
            JsonObject t = tvod(u, key);
            o.addProperty("tvod_user", t != null);
            if (t != null) o.add("tvod_subscription", subscription(t));
        }
        return o;
    }

    private List<JsonElement> infos(List<String> keys, JsonObject u) {
        List<JsonElement> l = new ArrayList<>();
        for (String k : keys) if (media(k) != null) l.add(info(k, u));
        return l;
    }

    private JsonObject media(String key) {
        String[] k = key.split("/");
        JsonElement list = k.length == 2 ? cat.getAsJsonObject("media").get(k[0]) : null;
        return list == null ? null : find(list.getAsJsonArray(), k[1]);
    }

    private List<String> keys() {
        List<String> l = new ArrayList<>();
        for (String c : COLLECTIONS) for (JsonElement e : cat.getAsJsonObject("media").getAsJsonArray(c)) l.add(c + "/" + str(e.getAsJsonObject(), "id"));
        return l;
    }

    private static int seconds(JsonObject m) {
        if (m.has("lasts_minutes")) return (int) Math.min(600, m.get("lasts_minutes").getAsLong() * 60);
        return m.has("duration_in_seconds") ? m.get("duration_in_seconds").getAsInt() : 0;
    }

    private String eventState(JsonObject m) {
        long now = System.currentTimeMillis(), start = started + m.get("starts_in_minutes").getAsLong() * 60000;
        return now < start ? "scheduled" : now < start + m.get("lasts_minutes").getAsLong() * 60000 ? "published" : "terminated";
    }

    /** Tells the event's player channel when it starts or ends. */
    private synchronized void tick() {
        for (Map.Entry<String, String> e : eventStates.entrySet()) {
            String now = eventState(media(e.getKey()));
            if (!now.equals(e.getValue())) {
                e.setValue(now);
                publish(e.getKey(), "player", obj("type", now));
            }
        }
    }

    private void publish(String key, String type, JsonObject data) {
        if (key.startsWith("events/")) bayeux.publish(cat.get("live_prefix").getAsString() + key.substring(7) + "/" + type, new JsonPrimitive(data.toString()));
    }

    private JsonObject tvod(JsonObject u, String key) {
        if (u == null) return null;
        for (JsonElement e : arr(u, "tvods")) {
            JsonObject t = e.getAsJsonObject();
            if (key.equals(str(t, "media")) && "paid".equals(str(subscription(t), "status"))) return t;
        }
        return null;
    }

    private Resp playable(Req r, Function<JsonObject, Resp> f) {
        String key = r.p(0) + "/" + r.p(1);
        JsonObject m = media(key);
        if (m == null) return notFound();
        if (bool(m, "tvod_enabled") && tvod(user(r), key) == null) return Resp.json(403, status(false, "Alugue ou compre este conteúdo para assisti-lo."));
        if (bool(m, "parental") && !parentalUnlocked.contains(r.cookies.get(COOKIE))) return Resp.json(403, status(false, "Conteúdo bloqueado pelo controle parental."));
        return f.apply(m);
    }

    private Resp hls(Req r) {
        String suffix = r.q("format").isEmpty() ? "" : "?format=" + r.q("format");
        if (r.p(0).equals("channels")) {
            return withChannel(r.p(1), c -> {
                if (!allowed(c, user(r))) return Resp.json(403, status(false, "Assine um plano que inclua este canal."));
                long now = System.currentTimeMillis(), seg = (long) (Media.SEGMENT * 1000);
                if (!r.q("program").isEmpty()) {
                    JsonObject p = program(c, r.q("program"));
                    if (p == null || p.get("start").getAsLong() > now) return notFound();
                    long from = p.get("start").getAsLong() / seg, to = Math.min(now, p.get("end").getAsLong()) / seg;
                    return m3u8(Media.playlist(from, Math.max(1, to - from), false, "segments/", suffix, null));
                }
                return m3u8(Media.playlist(now / seg - 5, 6, true, "segments/", suffix, null));
            });
        }
        return playable(r, m -> {
            if (r.p(0).equals("events")) {
                String state = eventState(m);
                if (state.equals("scheduled")) return Resp.json(404, status(false, "O evento ainda não começou."));
                long seg = (long) (Media.SEGMENT * 1000), start = started + m.get("starts_in_minutes").getAsLong() * 60000;
                long now = (System.currentTimeMillis() - start) / seg;
                if (state.equals("published")) return m3u8(Media.playlist(Math.max(0, now - 5), Math.min(6, now + 1), true, "segments/", suffix, null));
            }
            return m3u8(Media.playlist(0, Media.segments(seconds(m)), false, "segments/", suffix, null));
        });
    }

    private static Resp m3u8(String s) {
        return Resp.text(200, "application/vnd.apple.mpegurl", s);
    }

    private Resp retrieve(Req r) {
        String key = r.p(0) + "/" + r.p(1);
        if (r.q("format").contains("thumb")) {
            byte[] photo = photos.get(key);
            // Any thumbnail format, thumb or linearthumb alike, gets a 320 by 180 gradient drawn
            // from the key unless a photo was uploaded under it.
            return photo != null ? new Resp(200, "image/jpeg", photo) : new Resp(200, "image/png", Media.png(key, 320, 180));
        }
        if (photos.containsKey(key)) return new Resp(200, "image/jpeg", photos.get(key));
        return playable(r, m -> {
            if (r.p(0).equals("archives")) return new Resp(200, "application/pdf", Media.pdf(str(m, "name"), str(m, "description")));
            if (r.p(0).equals("pages")) return Resp.text(200, "text/html", str(m, "html_description"));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (long i = 0; i < Media.segments(seconds(m)); i++) out.writeBytes(Media.segment(i));
            return new Resp(200, "video/mp2t", out.toByteArray());
        });
    }

    private Resp playPage(Req r, String key) {
        JsonObject m = media(key);
        if (m == null) {
            JsonObject c = key.startsWith("channels/") ? find(cat.getAsJsonArray("channels"), key.substring(9)) : null;
            if (c == null) return page(404, "Não encontrado", "<p>Conteúdo não encontrado.</p>");
            return page(200, str(c, "name"), "<h1>" + html(str(c, "name")) + "</h1>" + (c.get("live_linear").getAsBoolean() ? "<video controls autoplay src=\"/" + key + "/playlist.m3u8\"></video>" : "")
                    + "<p>" + html(str(c, "description")) + "</p>");
        }
        String body;
        if (key.startsWith("pages/")) body = str(m, "html_description");
        else if (key.startsWith("archives/")) body = "<p>" + html(str(m, "description")) + "</p><p><a href=\"/" + key + "/retrieve\">Abrir arquivo</a></p>";
        else if (key.startsWith("quizzes/")) {
            StringBuilder sb = new StringBuilder("<ol>");
            for (JsonElement q : m.getAsJsonArray("questions")) sb.append("<li>").append(html(str(q.getAsJsonObject(), "question_text"))).append("</li>");
            body = sb.append("</ol>").toString();
        } else body = "<video controls autoplay src=\"/" + key + "/playlist.m3u8\"></video><p>" + html(str(m, "description")) + "</p>";
        return page(200, str(m, "name"), "<h1>" + html(str(m, "name")) + "</h1>" + body);
    }

    private static Resp payPage() {
        return page(402, "Pagamento", "<h1>Pagamento indisponível</h1><p>Este servidor de demonstração não processa pagamentos.</p>"
                + "<script>if (window.AccessPagseguroAPI) AccessPagseguroAPI.setPagseguro_error(true);</script>");
    }

    private static Resp page(int code, String title, String body) {
        return Resp.text(code, "text/html", "<!DOCTYPE html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + html(title) + "</title></head><body>" + body + "</body></html>");
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- channels and programs

    private Resp withChannel(String id, Function<JsonObject, Resp> f) {
        JsonObject c = find(cat.getAsJsonArray("channels"), id);
        return c == null ? notFound() : f.apply(c);
    }

    private JsonObject channelInfo(JsonObject c, JsonObject u) {
        JsonObject o = c.deepCopy();
        for (String k : new String[]{"medias", "quizzes", "subchannels", "programs"}) o.remove(k);
        o.addProperty("type", "channel");
        o.addProperty("collection", "channels");
        o.addProperty("thumb_url", "channels/" + str(c, "id") + "/retrieve?format=thumb");
        if (!o.has("security")) o.addProperty("security", "public");
        o.addProperty("user_parental_permission", true);
        o.addProperty("subscribed", u != null && arr(u, "channels").contains(c.get("id")));
        return o;
    }

    /** Whether the channel is public or a user group the user holds includes it. */
    private boolean allowed(JsonObject c, JsonObject u) {
        if (!"private".equals(str(c, "security"))) return true;
        if (u == null) return false;
        for (JsonElement e : arr(u, "subscriptions")) {
            JsonObject s = e.getAsJsonObject(), g = find(cat.getAsJsonArray("user_groups"), str(s, "user_group_id"));
            if (g != null && !"canceled".equals(str(subscription(s), "status")) && strings(g.getAsJsonArray("channels")).contains(str(c, "id"))) return true;
        }
        return false;
    }

    /** The day's schedule: the channel's programs repeated from midnight UTC; ids are template-startMinute. */
    private List<JsonObject> programs(JsonObject c, LocalDate day) {
        List<JsonObject> l = new ArrayList<>();
        long t = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), end = t + 86400000L;
        JsonArray templates = c.getAsJsonArray("programs");
        for (int i = 0; t < end; i++) {
            JsonObject p = templates.get(i % templates.size()).getAsJsonObject();
            long next = t + p.get("minutes").getAsLong() * 60000;
            l.add(obj("id", str(p, "id") + "-" + t / 60000, "name", str(p, "name"), "description", str(p, "description"), "start", t, "end", next));
            t = next;
        }
        return l;
    }

    private JsonObject program(JsonObject c, String id) {
        try {
            long minute = Long.parseLong(id.substring(id.lastIndexOf('-') + 1));
            for (JsonObject p : programs(c, Instant.ofEpochMilli(minute * 60000).atZone(ZoneOffset.UTC).toLocalDate())) if (str(p, "id").equals(id)) return p;
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private JsonObject current(JsonObject c) {
        long now = System.currentTimeMillis();
        for (JsonObject p : programs(c, LocalDate.now(ZoneOffset.UTC))) if (p.get("start").getAsLong() <= now && now < p.get("end").getAsLong()) return p;
        return null;
    }

    private JsonObject programInfo(JsonObject c, JsonObject p, JsonObject u) {
        String key = "channels/" + str(c, "id") + "/programs/" + str(p, "id");
        int[] votes = votes(ratings.get(key));
        return obj("id", str(p, "id"), "channel_id", str(c, "id"), "thumb_url", "channels/" + str(c, "id") + "/retrieve?format=linearthumb", "name", str(p, "name"),
                "description", str(p, "description"), "collection", "programs", "start", ISO.format(Instant.ofEpochMilli(p.get("start").getAsLong())),
                "end", ISO.format(Instant.ofEpochMilli(p.get("end").getAsLong())), "rating_perm", u != null, "views", views.getOrDefault(key, 0),
                "likes", votes[0], "deslikes", votes[1], "properties", new JsonArray());
    }

    private static JsonObject categoryInfo(JsonObject c) {
        return obj("id", str(c, "id"), "name", str(c, "name"), "thumb_url", "categories/" + str(c, "id") + "/retrieve?format=thumb");
    }

    private JsonArray customFields(String collection) {
        JsonElement l = cat.getAsJsonObject("custom_fields").get(collection);
        return l == null ? new JsonArray() : l.getAsJsonArray();
    }

    // ---------------------------------------------------------------- plans, subscriptions, TVOD

    private JsonObject userGroup(JsonObject g, JsonObject u) {
        JsonObject o = g.deepCopy();
        JsonArray channels = new JsonArray();
        for (String c : strings(g.getAsJsonArray("channels"))) channels.add(channelInfo(find(cat.getAsJsonArray("channels"), c), u));
        o.add("channels", channels);
        o.addProperty("collection", "user_groups");
        o.addProperty("type", "user_group");
        o.addProperty("thumb_url", "user_groups/" + str(g, "id") + "/retrieve?format=thumb");
        boolean subscribed = false, trialUsed = false;
        if (u != null) {
            for (JsonElement e : arr(u, "subscriptions")) {
                JsonObject s = subscription(e.getAsJsonObject());
                if (str(g, "id").equals(str(s, "user_group_id"))) {
                    trialUsed = true;
                    subscribed |= !"canceled".equals(str(s, "status")) && !"expired".equals(str(s, "status"));
                }
            }
        }
        o.addProperty("subscribed", subscribed);
        o.addProperty("trial_user", bool(g, "trial") && trialUsed);
        return o;
    }

    /** A SubscriptionInfo (also a TvOdInfo) with its period and invoices dated from today. */
    private JsonObject subscription(JsonObject s) {
        JsonObject o = s.deepCopy();
        LocalDate start = LocalDate.now(ZoneOffset.UTC).minusDays(s.has("started_days_ago") ? s.get("started_days_ago").getAsLong() : 0);
        String duration = str(s, "duration");
        LocalDate end = "annual".equals(duration) ? start.plusYears(1) : "rental".equals(duration) ? start.plusDays(2) : "perpetual".equals(duration) || "purchase".equals(duration) ? start.plusYears(100) : start.plusMonths(1);
        o.addProperty("current_period_start", start.toString());
        o.addProperty("current_period_end", end.toString());
        if (end.isBefore(LocalDate.now(ZoneOffset.UTC))) o.addProperty("status", "expired");
        JsonObject g = s.has("user_group_id") ? find(cat.getAsJsonArray("user_groups"), str(s, "user_group_id")) : null;
        JsonObject m = s.has("media") ? media(str(s, "media")) : null;
        o.addProperty("name", g != null ? str(g, "name") : m != null ? str(m, "name") : "");
        o.addProperty("subscriptable_id", g != null ? str(g, "id") : m != null ? str(m, "id") : "");
        String type = s.has("media") ? str(s, "media").split("/")[0] : "";
        o.addProperty("subscriptable_type", g != null ? "UserGroup" : m != null ? type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1, type.length() - 1) : "");
        JsonArray invoices = new JsonArray();
        if (s.has("invoices")) {
            for (JsonElement e : s.getAsJsonArray("invoices")) {
                JsonObject i = e.getAsJsonObject();
                invoices.add(obj("value", i.get("value").getAsInt(), "status", str(i, "status"), "errors", i.has("errors") ? i.get("errors") : new JsonArray(),
                        "date", DAY.format(Instant.now().minusSeconds(86400L * i.get("days_ago").getAsLong()))));
            }
        }
        o.add("invoices", invoices);
        if (s.has("invoice_url")) o.addProperty("invoice_url", address + str(s, "invoice_url"));
        o.remove("started_days_ago");
        return o;
    }

    private JsonObject coupon(String code) {
        for (JsonElement e : cat.getAsJsonArray("coupons")) if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject couponJson(JsonObject c) {
        return obj("code", str(c, "code"), "description", str(c, "description"));
    }

    /** Billing: every payment is refused, nothing is charged or granted. */
    private static Resp refusal(String flag) {
        return Resp.json(402, obj(flag, false, "message", "Pagamento não autorizado.", "errors",
                obj("base", List.of("Pagamento não autorizado: este servidor de demonstração não processa pagamentos."))));
    }

    // ---------------------------------------------------------------- comments, ratings, views, quizzes

    private JsonObject comment(String media, String userId, String content, String parent, long at) {
        return obj("id", Integer.toString(nextId++), "media", media, "user_id", userId, "content", content, "parent_id", parent, "created", at,
                "status", bool(info, "comment_moderation") ? "under_review" : "approved");
    }

    private JsonObject commentById(String id) {
        for (JsonObject c : comments) if (str(c, "id").equals(id)) return c;
        return null;
    }

    private boolean visible(JsonObject c, JsonObject u) {
        return "approved".equals(str(c, "status")) || (u != null && id(u).equals(str(c, "user_id")));
    }

    private JsonObject commentInfo(JsonObject c, JsonObject u) {
        JsonObject author = find(users, str(c, "user_id"));
        int children = 0;
        for (JsonObject x : comments) if (str(c, "id").equals(str(x, "parent_id"))) children++;
        int[] votes = votes(ratings.get("comments/" + str(c, "id")));
        return obj("id", str(c, "id"), "content", str(c, "content"), "user_id", str(c, "user_id"), "user_name", author == null ? "Usuário removido" : str(author, "name"),
                "user_thum_url", "users/" + str(c, "user_id") + "/retrieve?format=thumb", "time_ago_in_words", ago(c.get("created").getAsLong()),
                "status", str(c, "status"), "rating", myRating("comments/" + str(c, "id"), u), "likes", votes[0], "deslikes", votes[1], "num_children", children);
    }

    private Resp postComment(Req r, String key) {
        return withUser(r, u -> {
            if (!key.contains("/programs/") && media(key) == null) return notFound();
            String text = r.b("comment").trim(), parent = r.b("parent_id");
            if (text.isEmpty()) return Resp.json(422, obj("status", false, "message", "O comentário está vazio."));
            if (!parent.isEmpty() && commentById(parent) == null) return notFound();
            JsonObject c = comment(key, id(u), text, parent, System.currentTimeMillis());
            comments.add(c);
            award(u, "2");
            publish(key, "comments", obj("type", "comment"));
            return ok(obj("status", true, "comment_id", str(c, "id")));
        });
    }

    private Resp rate(Req r, String key) {
        return withUser(r, u -> {
            if (!key.contains("/programs/") && media(key) == null) return notFound();
            return vote(r, u, key);
        });
    }

    private Resp rateComment(Req r, String commentId) {
        return withUser(r, u -> commentById(commentId) == null ? notFound() : vote(r, u, "comments/" + commentId));
    }

    /** "up" or "down" records the user's vote, anything else withdraws it. */
    private Resp vote(Req r, JsonObject u, String key) {
        JsonObject votes = ratings.computeIfAbsent(key, k -> new JsonObject());
        String score = r.b("score");
        if (score.equals("up") || score.equals("down")) votes.addProperty(id(u), score);
        else votes.remove(id(u));
        return ok(status(true, "Avaliação registrada."));
    }

    private static int[] votes(JsonObject v) {
        int[] n = new int[2];
        if (v != null) for (String k : v.keySet()) n[v.get(k).getAsString().equals("up") ? 0 : 1]++;
        return n;
    }

    private String myRating(String key, JsonObject u) {
        JsonObject v = ratings.get(key);
        return u == null || v == null || !v.has(id(u)) ? "" : v.get(id(u)).getAsString();
    }

    /**
     * Counts a view when playback starts and keeps the user's position ("time" event, seconds) for the progress bars.
     * With user_simultaneous_access one session of a user plays at a time, the last to start; the others get 429.
     */
    private Resp view(Req r, String key) {
        JsonObject u = user(r);
        long time = r.at("time") == null ? 0 : r.at("time").getAsLong();
        if (u != null && bool(info, "user_simultaneous_access")) {
            String mine = r.cookies.get(COOKIE);
            if (List.of("impression", "start").contains(r.b("event"))) watching.put(id(u), mine);
            else if (!mine.equals(watching.getOrDefault(id(u), mine))) return Resp.json(429, status(false, "Há muitos usuários assistindo com esta conta agora."));
        }
        if (time == 0 || !views.containsKey(key)) {
            views.merge(key, 1, Integer::sum);
            publish(key, "views", obj("type", "view", "value", views.get(key)));
        }
        if (u != null) {
            if ("time".equals(r.b("event"))) views.put(id(u) + "|" + key, (int) time);
            if (key.startsWith("videos/")) award(u, "1");
        }
        return ok(status(true, "Visualização registrada."));
    }

    /** Grades the multipart answers against the catalogue's correct values and keeps the attempt. */
    private Resp quizResult(Req r, JsonObject u) {
        String quizId = r.p(0).split("-")[0];
        JsonObject quiz = media("quizzes/" + quizId);
        if (quiz == null) return notFound();
        int attempts = 0;
        for (JsonElement e : arr(u, "quiz_results")) if (quizId.equals(str(e.getAsJsonObject(), "quiz_id"))) attempts++;
        if (attempts >= quiz.get("max_attempts").getAsInt()) return Resp.json(422, status(false, "Número máximo de tentativas atingido."));
        JsonElement qs = r.at("quiz_result.quiz_attributes.questions_attributes");
        double score = 0, total = 0;
        JsonArray answers = new JsonArray();
        for (JsonElement qe : quiz.getAsJsonArray("questions")) {
            JsonObject q = qe.getAsJsonObject();
            total += q.get("question_score").getAsDouble();
            Set<String> given = new HashSet<>();
            if (qs != null) {
                for (String i : qs.getAsJsonObject().keySet()) {
                    JsonObject qa = qs.getAsJsonObject().getAsJsonObject(i);
                    if (!str(q, "id").equals(str(qa, "id")) || !qa.has("answers_attributes")) continue;
                    for (String j : qa.getAsJsonObject("answers_attributes").keySet()) {
                        JsonObject a = qa.getAsJsonObject("answers_attributes").getAsJsonObject(j);
                        String value = str(a, "value"), answerId = Integer.toString(nextId++);
                        byte[] file = r.files.get("quiz_result[quiz_attributes][questions_attributes][" + i + "][answers_attributes][" + j + "][upload_attributes][upload_file]");
                        JsonObject answer = obj("id", answerId, "type", str(q, "question_type"), "value", value, "question_id", str(q, "id"));
                        if (file != null) {
                            photos.put("uploads/" + answerId, file);
                            answer.add("upload", obj("id", answerId));
                        }
                        answers.add(answer);
                        for (String t : value.split("[|,]")) if (!t.isEmpty()) given.add(t);
                    }
                }
            }
            Set<String> correct = new HashSet<>();
            if (q.has("answers_values")) {
                JsonArray values = q.getAsJsonArray("answers_values");
                for (int v = 0; v < values.size(); v++) {
                    if (bool(values.get(v).getAsJsonObject(), "correct")) {
                        correct.add(Integer.toString(v + 1));
                        correct.add(str(values.get(v).getAsJsonObject(), "text"));
                    }
                }
                boolean right = !given.isEmpty();
                for (String g : given) right &= correct.contains(g);
                for (int v = 0; v < values.size(); v++) {
                    if (bool(values.get(v).getAsJsonObject(), "correct")) right &= given.contains(Integer.toString(v + 1)) || given.contains(str(values.get(v).getAsJsonObject(), "text"));
                }
                if (right) score += q.get("question_score").getAsDouble();
            }
        }
        double percent = total == 0 ? 100 : score * 100 / total;
        if (percent == 100) award(u, "3");
        JsonObject result = obj("id", Integer.toString(nextId++), "status", percent >= 60 ? "passed" : "failed", "max_attempts", attempts + 1 >= quiz.get("max_attempts").getAsInt(),
                "num_attempts", attempts + 1, "score", score, "score_percent", percent);
        arr(u, "quiz_results").add(obj("quiz_id", quizId, "result", result, "answers", answers));
        return ok(status(true, str(quiz, "message")));
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject user(Req r) {
        String id = sessions.get(r.cookies.get(COOKIE));
        return id == null ? null : find(users, id);
    }

    private Resp withUser(Req r, Function<JsonObject, Resp> f) {
        JsonObject u = user(r);
        return u == null ? Resp.json(401, status(false, "Entre com a sua conta para continuar.")) : f.apply(u);
    }

    /** Like withUser, for routes naming the user: only that user may use them. */
    private Resp self(Req r, Function<JsonObject, Resp> f) {
        return withUser(r, u -> id(u).equals(r.p(0)) ? f.apply(u) : Resp.json(403, status(false, "Acesso negado.")));
    }

    private JsonObject byEmail(String email) {
        for (JsonElement e : users) if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(email.trim()) && !email.trim().isEmpty()) return e.getAsJsonObject();
        return null;
    }

    private JsonObject bySocial(String provider, String token) {
        for (JsonElement e : users) {
            JsonObject s = e.getAsJsonObject().getAsJsonObject("social");
            // The access token only has to equal the string saved under the provider's name; no
            // call is made to Google or Facebook to check it.
            if (s != null && !token.isEmpty() && token.equals(str(s, provider))) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean social(JsonObject u, String provider) {
        return u.has("social") && u.getAsJsonObject("social").has(provider);
    }

    private static String ago(long at) {
        long m = Math.max(0, (System.currentTimeMillis() - at) / 60000);
        if (m < 1) return "menos de um minuto";
        if (m < 45) return m == 1 ? "1 minuto" : m + " minutos";
        if (m < 90) return "aproximadamente 1 hora";
        if (m < 1440) return "aproximadamente " + Math.round(m / 60.0) + " horas";
        if (m < 2520) return "1 dia";
        if (m < 43200) return Math.round(m / 1440.0) + " dias";
        if (m < 86400) return "aproximadamente 1 mês";
        return m < 525600 ? Math.round(m / 43200.0) + " meses" : "mais de " + m / 525600 + (m < 1051200 ? " ano" : " anos");
    }

    private List<JsonElement> slice(List<JsonElement> all, int page) {
        return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
    }

    private JsonObject pagination(int total, int page) {
        return obj("current", page, "last", page * size >= total);
    }

    static JsonObject status(boolean ok, String message) {
        return obj("status", ok, "message", message, "verified", true);
    }

    private static Resp ok(JsonObject o) {
        return Resp.json(200, o);
    }

    private static Resp notFound() {
        return Resp.json(404, status(false, "Não encontrado."));
    }

    private String base(Req r) {
        return "http://" + r.host + "/";
    }

    static JsonObject find(JsonArray a, String id) {
        for (JsonElement e : a) if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    private static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k)) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    private static List<JsonElement> list(JsonArray a) {
        List<JsonElement> l = new ArrayList<>();
        a.forEach(l::add);
        return l;
    }

    private static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        if (a != null) for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    private static List<String> prefixed(String prefix, JsonArray a) {
        List<String> l = new ArrayList<>();
        for (String s : strings(a)) l.add(prefix + s);
        return l;
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String id(JsonObject o) {
        return str(o, "id");
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

}
