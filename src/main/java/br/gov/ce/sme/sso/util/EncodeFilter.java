/*
 * Servlet filter that forces UTF-8 on every request and response and sends an X-UA-Compatible
 * header asking Internet Explorer for its newest document mode, then passes the request down the
 * chain.
 */
package br.gov.ce.sme.sso.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class EncodeFilter implements Filter {

    public EncodeFilter() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException,
        IOException {
        
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        response.setCharacterEncoding("UTF-8");
        // The request encoding only affects parameters read after it is set, which is why it is
        // set here, before the chain runs.
        request.setCharacterEncoding("UTF-8");	
        httpServletResponse.addHeader("X-UA-Compatible", "IE=edge");
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }
}
