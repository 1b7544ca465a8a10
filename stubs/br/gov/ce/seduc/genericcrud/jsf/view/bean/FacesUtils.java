/*
 * Stand-in for the maker's unpublished genericcrud library: only what this module calls.
 */
package br.gov.ce.seduc.genericcrud.jsf.view.bean;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

public final class FacesUtils {

    private FacesUtils() {
    }

    public static HttpServletRequest getServletRequest() {
        return (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
    }
}
