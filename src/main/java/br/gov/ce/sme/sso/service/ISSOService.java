/*
 * Contract for the single sign-on operations: storing values in the HTTP session, persisting a
 * session row for a user, issuing the token cookie, logging in and out, and checking
 * authentication.
 */
package br.gov.ce.sme.sso.service;

import br.gov.ce.seduc.controledeacesso.model.bean.Usuario;

import java.io.Serializable;

import javax.servlet.http.Cookie;

public interface ISSOService extends Serializable {
    
    void addValueToSession(String key, Object object);
    
    void saveSessionSSO(Usuario usuario);

    void gerarCookieSSO(String hashToken);
    
    String logoutSSO();
    
    String LoginSSO();
    
    Cookie requestCookieTokenOfClient();
    
    Boolean auth();
    
}
