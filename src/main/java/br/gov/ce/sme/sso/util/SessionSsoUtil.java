/*
 * Implements single sign-on through a shared tokenID cookie. The cookie is backed by SessionSso
 * rows and by a copy of the current row kept under the cookieSso attribute of the HTTP session. At
 * login, saveSessionSSO builds an HMAC token, stores the row, caches it and sends the cookie. auth
 * later compares the incoming cookie with the cached row and falls back to a database lookup by
 * token and client IP. logoutSSO overwrites the cookie, expires the row and drops the HTTP
 * session; every step goes through the current FacesContext, so calls need a live JSF request.
 */
package br.gov.ce.sme.sso.util;

import br.gov.ce.seduc.controledeacesso.model.bean.Usuario;
import br.gov.ce.seduc.controledeacesso.security.Acesso;
import br.gov.ce.seduc.controledeacesso.service.LoginService;
import br.gov.ce.seduc.genericcrud.jsf.view.bean.FacesUtils;
import br.gov.ce.sme.sso.exceptions.SingleSingOnException;
import br.gov.ce.sme.sso.model.SessionSso;
import br.gov.ce.sme.sso.service.ISSOService;
import br.gov.ce.sme.sso.service.SessionSsoService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sessionSsoUtil")
public class SessionSsoUtil implements ISSOService {

    private static final long serialVersionUID = -4981714622824940048L;

    @Autowired
    private SessionSsoService sessionSsoService;
    @Autowired
    private LoginService loginService;
    
    /**
     * HMAC key used by generateHash for login and logout tokens.
     */
    private final String APIKEY = "YOUR_API_KEY";
    /**
     * Lifetime in seconds (14400, four hours), shared by the cookie max age and the row expiry.
     */
    public final static int EXPIRATION_TIME = 4 * 3600;
    /**
     * Shared source of the 32-byte nonces mixed into every token.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /**
     * Order matters: the row is inserted first so that the session and the cookie receive the
     * persisted entity and its token. Any failure along the way surfaces as a
     * SingleSingOnException carrying a user-facing message.
     */
    private SessionSso saveAllSessionSSO(String apiKey, String cpf) {
        try {
            String hashToken = generateHash(apiKey, cpf);
            SessionSso sessionSSO = new SessionSso(hashToken, cpf, getIpAdderss());
            sessionSSO = sessionSsoService.insert(sessionSSO);
            addCookieSSOToSession(sessionSSO);
            gerarCookieSSO(hashToken);
            return sessionSSO;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SingleSingOnException(
                "O login não pode ser concluído pois ocorreu um erro inesperado ao salvar a sessão do SSO.");

        }
    }

    @Override
    public void saveSessionSSO(Usuario usuario) {
        saveAllSessionSSO(APIKEY, usuario.getCpf());
    }
    
    /**
     * Caches the row in the HTTP session; auth and isAccessLegal compare the incoming cookie
     * against this cached copy.
     */
    private void addCookieSSOToSession(SessionSso sto) {
        addValueToSession("cookieSso", sto);
    }
    
    private SessionSso requestCookieSSOInSession() {
        return (SessionSso)getValueOfSession("cookieSso");
    }
    
    /**
     * The replacement cookie carries a fresh random hash that has no matching row, so it can never
     * authenticate.
     */
    @Override
    public String logoutSSO() {
        gerarCookieSSO(generateHash(APIKEY, new Date().toString()));
        HttpServletRequest servletRequest = FacesUtils.getServletRequest();
        // This must run before the session is invalidated, because isAccessLegal reads the cached
        // row from that session. It also reads the incoming request cookies, not the replacement
        // just added to the response.
        invalidateDataBaseSession(servletRequest);
        servletRequest.getSession().invalidate();
        return "logout";
    }
    
    /**
     * Expires the database row only when the client's cookie equals the token cached in this
     * session.
     */
    private void invalidateDataBaseSession(HttpServletRequest servletRequest){
        Cookie cookieSSO = requestCookieTokenOfClient(servletRequest.getCookies());
        if(isAccessLegal(cookieSSO)){
            
            SessionSso sso = sessionSsoService.findValidCookieByHash(cookieSSO.getValue(), getIpAdderss());
            sessionSsoService.invelidateDataBaseSession(sso);
        }
    }

    /**
     * A true result from auth always leaves a row cached in the session, so the CPF read here
     * comes from it. The outcome of loginService is returned, or null when authentication fails.
     */
    @Override
    public String LoginSSO() {
        if (auth()) {
            Usuario userBean = new Usuario();
            userBean.setCpf(requestCookieSSOInSession().getCpf());
            return loginService.loginSSO(userBean);
        }
        return null;
    }

    /**
     * The result depends on three cases. The cookie matches the cached row: true. The cookie
     * differs but a valid row exists for it and this IP: that row is cached and a fresh row and
     * cookie are issued. No session row exists yet: a valid database row is simply cached. Any
     * lookup miss logs out and returns false.
     */
    @Override
    public Boolean auth() {

        Cookie cookieSSO = requestCookieTokenOfClient();
        SessionSso sto = requestCookieSSOInSession();

        if (cookieSSO != null) {
            /** verificar se a sessão ja foi criada */
            if (sto != null) {

                /** verificar se o cookie do cliente é o mesmo da sessão */
                if (cookieSSO.getValue().equals(sto.getSsoToken())) {
                    return true;
                } else {
                    /** verificar se um sessão válida com este hash existe */
                    SessionSso stoAux = sessionSsoService.findValidCookieByHash(cookieSSO.getValue(), getIpAdderss());
                    if (stoAux != null) {    
                        /** atualizar sessão */
                        addCookieSSOToSession(stoAux);
                        // Issues a new token, row and cookie and overwrites the cached entry set
                        // just above, so the session ends up holding the new row.
                        saveAllSessionSSO("APPKEY", stoAux.getCpf());
                        return true;
                    } else {
                        logoutSSO();
                        return false;
                    }
                }
            } else { /** sessão não criada: primeiro login */

                /** verificar se um sessão válida com este hash existe */
                SessionSso stoAux = sessionSsoService.findValidCookieByHash(cookieSSO.getValue(), getIpAdderss());
                if (stoAux != null) {
                    addCookieSSOToSession(stoAux);
                    return true;
                } else {
                    logoutSSO();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    
    /**
     * Returns true only when both the cookie and the cached row exist and their tokens are equal.
     */
    public boolean isAccessLegal(Cookie cookieSSO){
        SessionSso sto = requestCookieSSOInSession();
        if (sto != null && cookieSSO != null) {
            if (cookieSSO.getValue().equals(sto.getSsoToken())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
    /**
     * Returns null when the request carries no cookies. A failure to reach the request, for
     * example with no current FacesContext, is rethrown as SingleSingOnException.
     */
    private Cookie[] requestAllCookies() {

        try {
            HttpServletRequest servletRequest = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
                    .getRequest();

            Cookie[] cookies = servletRequest.getCookies();
            if (cookies != null) {
                return cookies;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SingleSingOnException(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the first cookie whose trimmed name is tokenID. When none is found it also triggers
     * a logout as a side effect, so callers get null on an already-cleared session.
     */
    @Override
    public Cookie requestCookieTokenOfClient() {
        Cookie ssoCookie = null;
        Cookie[] cookies = requestAllCookies();
        if (cookies != null) {

            for (Cookie cookie : cookies) {
                if (cookie.getName().trim().equals("tokenID")) {
                    ssoCookie = cookie;
                    break;
                }
            }
        }
        if (ssoCookie == null) {
            logoutSSO();
        }
        return ssoCookie;
    }
    
    /**
     * Static overload used by invalidateDataBaseSession. It has no logout side effect, which keeps
     * logoutSSO from re-entering itself.
     */
    public static Cookie requestCookieTokenOfClient(Cookie[] cookies) {
        Cookie ssoCookie = null;
        if (cookies != null) {

            for (Cookie cookie : cookies) {
                if (cookie.getName().trim().equals("tokenID")) {
                    ssoCookie = cookie;
                    break;
                }
            }
        }
        return ssoCookie;
    }
    
    /**
     * The cookie is scoped to path "/" on a parent domain so sibling hosts receive it. HttpOnly
     * keeps page scripts from reading it, and its max age matches the row expiry.
     */
    @Override
    public void gerarCookieSSO(String hashToken) {
        try {
            HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext()
                    .getResponse();
            Cookie cookie = new Cookie("tokenID", hashToken);            
            cookie.setMaxAge(EXPIRATION_TIME); 
            cookie.setPath("/");
            cookie.setDomain(".portal.example");
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
            
        } catch (SingleSingOnException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The message is userId + current millis + nonce in hex, signed with HMAC-SHA256 under apiKey.
     * The 32-byte digest becomes 64 lowercase hex characters.
     */
    private String generateHash(String apiKey, String userId) {
        String hash = null;
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        String message = userId + (new Date().getTime()) + new BigInteger(1, nonce).toString(16);
        String hashType = "HmacSHA256";
        try {
            SecretKeySpec sk = new SecretKeySpec(apiKey.getBytes("UTF-8"), hashType);
            Mac mac = Mac.getInstance(hashType);
            mac.init(sk);

            final byte[] hmac = mac.doFinal(message.getBytes("ASCII"));

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hmac.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255: for example byte -1 becomes
                // "ff". Single digits are padded, so 0x0A becomes "0a" and every byte yields
                // exactly two characters.
                String hex = Integer.toHexString(0xFF & hmac[i]);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            hash = sb.toString();
        } catch (UnsupportedEncodingException e) {
        } catch (InvalidKeyException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return hash;
    }
    
    /**
     * Tokens are bound to this address, so a client whose remote address changes no longer matches
     * findValidCookieByHash.
     */
    public String getIpAdderss() {
        try {
            HttpServletRequest servletRequest = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
            return servletRequest.getRemoteAddr();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SingleSingOnException("Erro ao pegar o IP.");
        }
    }

    
    /**
     * getSession(false) does not create a session, so an HTTP session must already exist before
     * this is called.
     */
    @Override
    public void addValueToSession(String key, Object object) {
        FacesContext context = FacesContext.getCurrentInstance();
        HttpSession session = (HttpSession) context.getExternalContext().getSession(false);
        session.setAttribute(key, object);
    }
    

    /**
     * Unlike addValueToSession, getSession() here creates a session if none exists, so a missing
     * attribute simply reads as null.
     */
    public Object getValueOfSession(String key) {

        try {
            HttpServletRequest servletRequest = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
                    .getRequest();
            return servletRequest.getSession().getAttribute(key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SingleSingOnException(e.getMessage());
        }
    }

    public void redirect(String page) {
        ExternalContext extContext = FacesContext.getCurrentInstance().getExternalContext();
        try {
            extContext.redirect(page);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SingleSingOnException(e.getMessage());
        }
    }

    /**
     * Expires every cookie except JSESSIONID by resending it with max age 0. The path and domain
     * must match those the cookie was set with for the browser to drop it. Afterwards the response
     * is redirected to the empty relative URL.
     */
    public static void deleteAllCookies() {
        HttpServletRequest request = FacesUtils.getServletRequest();
        HttpServletResponse response = ((HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse());

        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (!cookie.getName().equalsIgnoreCase("JSESSIONID")) {
                    cookie.setMaxAge(0);
                    cookie.setPath("/");
                    cookie.setDomain(".portal.example");
                    cookie.setHttpOnly(true);
                    response.addCookie(cookie);
                }
            }
        }

        try {
            response.sendRedirect("");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * SSO counts as enabled only when an SSO login page is configured and not blank.
     */
    public static boolean isEnabledSSO() {
        return StringUtils.isNotBlank(Acesso.getLoginSSOPage());
    }

    /**
     * Exact negation of isEnabledSSO.
     */
    public static boolean isDisabledSSO() {
        return !isEnabledSSO();
    }

    public SessionSsoService getSessionSsoService() {
        return sessionSsoService;
    }

    /**
     * Allows the dependency to be replaced outside Spring autowiring.
     */
    public void setSessionSsoService(SessionSsoService sessionSsoService) {
        this.sessionSsoService = sessionSsoService;
    }
   
}
