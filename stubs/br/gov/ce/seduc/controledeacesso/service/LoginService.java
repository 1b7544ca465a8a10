/*
 * Stand-in for the maker's unpublished sign-in service: it checks nothing and only keeps the user
 * that SSO hands it in the HTTP session, as the host application's sign-in would.
 */
package br.gov.ce.seduc.controledeacesso.service;

import br.gov.ce.seduc.controledeacesso.model.bean.Usuario;

import javax.faces.context.FacesContext;

import org.springframework.stereotype.Service;

@Service("loginService")
public class LoginService {

    public String loginSSO(Usuario usuario) {
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put("usuario", usuario);
        return "home";
    }
}
