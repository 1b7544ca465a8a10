/*
 * Tests SessionSsoService against the beans of the web application's own Spring context, which is
 * built once from the WEB-INF XML file and shared by both tests. Rows are saved through insert.
 * The assertions then expect findValidCookieByHash to return a row only when the token and the IP
 * both match and the expiry is still ahead, and to return null once invelidateDataBaseSession has
 * been applied.
 */
package br.gov.ce.sme.sso.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.gov.ce.sme.sso.model.SessionSso;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class SessionSsoServiceTest {

    private static FileSystemXmlApplicationContext context;
    private static SessionSsoService service;

    @BeforeClass
    public static void startContext() {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        context = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml");
        service = context.getBean(SessionSsoService.class);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    @Test
    public void findsARowOnlyWithItsTokenItsIpAndAnExpiryAhead() {
        SessionSso row = service.insert(new SessionSso("token-a", "111", "127.0.0.1"));
        SessionSso expired = new SessionSso("token-b", "222", "127.0.0.1");
        expired.setTimestampExpiracao(new Date(System.currentTimeMillis() - 1000));
        service.insert(expired);

        // Compared by id rather than by object, since only the row's identity matters.
        assertEquals(row.getId(), service.findValidCookieByHash("token-a", "127.0.0.1").getId());
        assertNull(service.findValidCookieByHash("token-x", "127.0.0.1"));
        // Right token but another IP gives null.
        assertNull(service.findValidCookieByHash("token-a", "127.0.0.2"));
        assertNull(service.findValidCookieByHash("token-b", "127.0.0.1"));
    }

    @Test
    public void invalidatingARowMakesItUnfindableAndNullIsIgnored() {
        service.insert(new SessionSso("token-c", "333", "127.0.0.1"));

        service.invelidateDataBaseSession(service.findValidCookieByHash("token-c", "127.0.0.1"));
        // A null argument must pass without throwing.
        service.invelidateDataBaseSession(null);

        assertNull(service.findValidCookieByHash("token-c", "127.0.0.1"));
    }
}
