/*
 * Stand-in for the maker's unpublished genericcrud library: only what this module calls.
 */
package br.gov.ce.seduc.genericcrud.model;

import java.io.Serializable;
import java.util.Map;

public interface Entidade extends Serializable {

    Long getId();

    void setId(Long id);

    Map<String, Object> notEmptyFields();
}
