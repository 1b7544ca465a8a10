/*
 * JSF view-scoped bean for single sign-on. It hands login and logout to the injected session
 * utility, and then redirects or returns that utility's outcome.
 */
package br.gov.ce.sme.sso.view;

import br.gov.ce.seduc.controledeacesso.security.Acesso;
import br.gov.ce.sme.sso.util.SessionSsoUtil;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;

@ViewScoped
@ManagedBean(name = "ssoBean")
public class SsoBean implements Serializable{
	private static final long serialVersionUID = 310254106038478568L;

	/**
	 * JSF injects this through setService, so that setter must stay public.
	 */
	@ManagedProperty(value = "#{sessionSsoUtil}")
	private SessionSsoUtil service;
	
	public void entrar(){
		// Only a non-null LoginSSO result counts as success; any null goes to the login page.
		if (this.getService().LoginSSO() != null)
			this.getService().redirect(Acesso.getHomePage());
		else 
			this.getService().redirect(Acesso.getLoginPage());
	}
		
	
	public String logout(){
		// JSF uses the returned string as the navigation outcome.
		return this.service.logoutSSO();
	}
	
	/**
	 * @return the service
	 */
	public SessionSsoUtil getService() {
		return service;
	}


	/**
	 * @param service the service to set
	 */
	public void setService(SessionSsoUtil service) {
		this.service = service;
	}
	
}
