/*
 * Stand-in for the maker's unpublished controledeacesso library: only what this module calls.
 * The pages are read from acesso.properties on the class path.
 */
package br.gov.ce.seduc.controledeacesso.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Acesso {

    private static final Properties PAGES = new Properties();

    static {
        try (InputStream in = Acesso.class.getResourceAsStream("/acesso.properties")) {
            PAGES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("acesso.properties could not be read", e);
        }
    }

    private Acesso() {
    }

    public static String getHomePage() {
        return PAGES.getProperty("homePage");
    }

    public static String getLoginPage() {
        return PAGES.getProperty("loginPage");
    }

    public static String getLoginSSOPage() {
        return PAGES.getProperty("loginSSOPage");
    }
}
