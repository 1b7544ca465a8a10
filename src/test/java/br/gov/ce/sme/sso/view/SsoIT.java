/*
 * Each test talks to the running application through call, a plain HttpURLConnection request that
 * never follows redirects, so the status, Location and Set-Cookie headers of each response can be
 * asserted. Session state is carried by hand: helpers return Cookie header strings such as
 * "JSESSIONID=…" that later calls send back. post first reads a page's JSF view state and then
 * submits its form; login builds on post, and enter hands a tokenID to sso.xhtml and keeps the
 * session that it opens.
 */
package br.gov.ce.sme.sso.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Drives each SSO job over HTTP against the app that jetty-maven-plugin starts for the integration tests.
 */
public class SsoIT {

    /**
     * Paths given to call are relative to this root, and redirect targets are compared as BASE
     * plus the page name.
     */
    private static final String BASE = "http://localhost:8080/";

    /**
     * One response, with the connection kept so tests can read headers that have no field here.
     */
    private static class Page {
        int status;
        String location;
        String body;
        List<String> setCookies;
        HttpURLConnection connection;

        /**
         * Returns the first whole Set-Cookie header for that name, or null. The "=" suffix stops
         * "tokenID" from matching a longer cookie name.
         */
        String cookie(String name) {
            for (String header : setCookies) {
                if (header.startsWith(name + "=")) {
                    return header;
                }
            }
            return null;
        }

        String cookieValue(String name) {
            String header = cookie(name);
            // The value runs up to the first ';', so "tokenID=ab12; Path=/" gives "ab12". A header
            // with no ';' makes indexOf return -1, and substring throws.
            return header == null ? null : header.substring(name.length() + 1, header.indexOf(';'));
        }

        String viewState() {
            // This matches only when name comes before value inside the hidden input tag.
            Matcher m = Pattern.compile("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"").matcher(body);
            // Fails with the whole body as the message when the page has no view state.
            assertTrue(body, m.find());
            return m.group(1);
        }
    }

    private static Page call(String path, String cookies, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        // setDoOutput turns the request into a POST.
        if (form != null) {
            connection.setDoOutput(true);
            // Declares Latin-1 for a UTF-8 body: only EncodeFilter makes the server read it right.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        Page page = new Page();
        page.connection = connection;
        // getResponseCode sends the request and reads the status.
        page.status = connection.getResponseCode();
        page.location = connection.getHeaderField("Location");
        List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
        // An absent header gives null, which is replaced so that cookie() can always loop.
        page.setCookies = setCookies == null ? Collections.<String>emptyList() : setCookies;
        // The "\\A" delimiter reads the whole stream as one token, and an empty body gives "".
        // getInputStream throws on a 4xx or 5xx status, which fails the test.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            page.body = in.hasNext() ? in.next() : "";
        }
        return page;
    }

    /** Opens the page, then posts its form with the given fields and the view state it was given. */
    private static Page post(String path, String cookies, String fields) throws IOException {
        // The GET and the POST carry the same cookies, so the view state belongs to the session
        // that submits it.
        String viewState = URLEncoder.encode(call(path, cookies, null).viewState(), "UTF-8");
        // JSF field names carry the form id, as "form%3A" (the encoded "form:") in the callers'
        // fields.
        return call(path, cookies, "form=form&" + fields + "&javax.faces.ViewState=" + viewState);
    }

    private static String newSession() throws IOException {
        // A cookieless GET of the login page opens a fresh session, and its JSESSIONID is reused
        // for the form post.
        return "JSESSIONID=" + call("login.xhtml", null, null).cookieValue("JSESSIONID");
    }

    private static Page login(String cpf) throws IOException {
        String field = "form%3Acpf=" + URLEncoder.encode(cpf, "UTF-8");
        // Sending the button's name and value makes JSF run that button's action.
        return post("login.xhtml", newSession(), field + "&form%3Aentrar=Entrar");
    }

    /** Enters through sso.xhtml with the token and returns the JSESSIONID of the session it opened. */
    private static String enter(String token) throws IOException {
        Page sso = call("sso.xhtml", "tokenID=" + token, null);
        assertEquals(BASE + "home.xhtml", sso.location);
        return "JSESSIONID=" + sso.cookieValue("JSESSIONID");
    }

    /** The tokenID cookie that the page set, after checking that it is a whole token. */
    private static String freshToken(Page page) {
        String token = page.cookieValue("tokenID");
        // A whole token is exactly 64 lowercase hex characters.
        assertTrue(token, token != null && token.matches("[0-9a-f]{64}"));
        return token;
    }

    @Test
    public void loginSetsTheTokenCookieOnAUtf8PageWithTheSsoLink() throws IOException {
        Page page = call("login.xhtml", null, null);
        assertEquals("IE=edge", page.connection.getHeaderField("X-UA-Compatible"));
        assertTrue(page.connection.getContentType().toLowerCase().contains("charset=utf-8"));
        assertTrue(page.body.contains("href=\"sso.xhtml"));

        Page first = login("1111111111ç");
        assertTrue(first.body.contains("value=\"1111111111ç\""));
        // Max-Age=14400 is four hours in seconds. The attributes must appear in exactly this
        // order.
        assertTrue(first.cookie("tokenID"), first.cookie("tokenID").matches(
            "tokenID=[0-9a-f]{64}; Path=/; Domain=.portal.example; Expires=[^;]+; Max-Age=14400; HttpOnly"));
        // Two logins with the same CPF must still get different tokens.
        assertNotEquals(first.cookieValue("tokenID"), login("1111111111ç").cookieValue("tokenID"));
    }

    @Test
    public void ssoEntryWithATokenGoesHomeAndShowsTheCpf() throws IOException {
        String token = login("22222222222").cookieValue("tokenID");
        String session = enter(token);
        assertTrue(call("home.xhtml", session, null).body.contains("22222222222"));
        // An open session plus its own token still redirects home.
        assertEquals(BASE + "home.xhtml", call("sso.xhtml", session + "; tokenID=" + token, null).location);
    }

    @Test
    public void ssoEntryWithoutOrWithAnUnknownTokenGoesToTheLoginPage() throws IOException {
        // null sends no Cookie header. "%064d" pads 0 to sixty-four zeros, a well-formed token
        // that no row holds.
        for (String cookies : new String[] {null, "tokenID=" + String.format("%064d", 0)}) {
            Page sso = call("sso.xhtml", cookies, null);
            assertEquals(BASE + "login.xhtml", sso.location);
            freshToken(sso);
        }
    }

    @Test
    public void anotherValidTokenInAnOpenSessionStillGoesHomeWithANewCookie() throws IOException {
        String session = enter(login("33333333333").cookieValue("tokenID"));
        String other = login("44444444444").cookieValue("tokenID");

        Page sso = call("sso.xhtml", session + "; tokenID=" + other, null);
        assertEquals(BASE + "home.xhtml", sso.location);
        assertNotEquals(other, freshToken(sso));
        assertTrue(call("home.xhtml", session, null).body.contains("44444444444"));
    }

    @Test
    public void afterLogoutTheOldTokenIsRefusedAndOthersStillEnter() throws IOException {
        String token = login("55555555555").cookieValue("tokenID");
        String other = login("66666666666").cookieValue("tokenID");

        String session = enter(token);
        // Submits the "sair" button on home.xhtml with the session and its token.
        Page logout = post("home.xhtml", session + "; tokenID=" + token, "form%3Asair=Sair");
        assertTrue(logout.body.contains("encerrada"));
        assertNotEquals(token, freshToken(logout));
        assertFalse(call("home.xhtml", session, null).body.contains("55555555555"));

        assertEquals(BASE + "login.xhtml", call("sso.xhtml", "tokenID=" + token, null).location);
        enter(other);
    }

    @Test
    public void clearingCookiesExpiresEveryCookieButTheSessionId() throws IOException {
        String token = login("77777777777").cookieValue("tokenID");

        // tema=azul is a cookie the app never sets, used to check that every cookie sent back is
        // expired.
        String cookies = enter(token) + "; tokenID=" + token + "; tema=azul";
        Page cleared = post("home.xhtml", cookies, "form%3Alimpar=Limpar");
        assertEquals(302, cleared.status);
        assertTrue(cleared.cookie("tokenID").contains("Max-Age=0"));
        assertTrue(cleared.cookie("tema").contains("Max-Age=0"));
        // The session cookie gets no Set-Cookie header at all.
        assertNull(cleared.cookie("JSESSIONID"));
    }
}
