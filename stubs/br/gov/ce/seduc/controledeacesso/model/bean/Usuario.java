/*
 * Stand-in for the maker's unpublished controledeacesso library: only what this module calls.
 */
package br.gov.ce.seduc.controledeacesso.model.bean;

import java.io.Serializable;

public class Usuario implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cpf;

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }
}
