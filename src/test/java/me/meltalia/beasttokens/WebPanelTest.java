/*
 * Exercises the proxy's web panel end to end under each Side. The test sets a password and
 * auto-login links, registers a currency, starts the panel by command and takes the link from the
 * log. It then checks that a backend asking for the panel gets that same link, and that the panel
 * signs in by form or by link and lists the backend's shop and the currency. http uses a fresh
 * client for each request, so the cookie from session is passed by hand to the next request.
 */
package me.meltalia.beasttokens;

import static me.meltalia.beasttokens.Host.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import me.meltalia.beasttokens.Host.Peer;
import me.meltalia.beasttokens.Host.Side;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Job 9: /btp shopweb and the web panel (sign-in, session, auto-login link, panels, currencies). */
class WebPanelTest {

    @ParameterizedTest
    @EnumSource(Side.class)
    void shopwebServesThePanel(Side side) throws Exception {
        try (Host host = new Host(side)) {
            // The arguments alternate key and value, here setting two options in one call.
            host.set("Options.WebInterfaceProxy.Password", "secret", "Options.WebInterfaceProxy.AutoLoginLinks", true);
            host.start();
            host.send("btp currency add gems gems_table Shiny Gems");
            host.await("was registered", 10);
            host.send("btp shopweb start");
            String link = host.await("Proxy web panel link: ", 10);
            // await returns the whole matching log line, so the text before the URL is cut off at
            // its first http.
            link = link.substring(link.indexOf("http"));
            String base = "http://127.0.0.1:" + host.webPort;
            assertTrue(link.startsWith(base + "?token="), link);

            Peer lobby = host.peer().connect("lobby");
            // lobby registers its shop with a b64 URL and the title Lobby Shop, which the
            // signed-in panel must then list next to the currency Shiny Gems.
            lobby.send("webinterface;lobby;" + b64("http://127.0.0.1:9/shop") + ";" + b64("Lobby Shop"));
            lobby.send("proxywebinterfacerequest;1");
            // The reply must carry true and b64 of exactly the link that was logged, token
            // included.
            assertEquals("proxywebinterface;1;true;" + b64(link), lobby.await("proxywebinterface;1;", 10));

            assertTrue(http(base + "/", null, null).body().contains("name=\"password\""), "sign-in form");
            assertEquals(401, http(base + "/", null, "username=admin&password=nope").statusCode());
            String panel = http(base + "/", session(http(base + "/", null, "username=admin&password=secret")), null).body();
            assertTrue(panel.contains("Lobby Shop") && panel.contains("Shiny Gems"), panel);
            // Opening the auto-login link must itself answer 303 with a session cookie, without a
            // password.
            assertTrue(http(base + "/", session(http(link, null, null)), null).body().contains("Lobby Shop"), "auto-login link");

            host.send("btp shopweb stop");
            host.await("WebInterfaceProxy stopped.", 10);
            assertFalse(Host.isOpen(host.webPort));
        }
    }

    /** GET, or POST of a form; redirects are not followed. */
    private static HttpResponse<String> http(String url, String cookie, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        // A client from newHttpClient keeps the default redirect policy of never following, so the
        // 303 of a sign-in comes back as it is, with its Set-Cookie.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The session cookie a sign-in (303 redirect) sets. */
    private static String session(HttpResponse<String> response) {
        assertEquals(303, response.statusCode(), response.body());
        // Only the first Set-Cookie header is used, cut at its first semicolon to keep name=value
        // and drop the attributes; if none is sent, the test fails.
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }
}
