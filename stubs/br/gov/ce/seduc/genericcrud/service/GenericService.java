/*
 * Stand-in for the maker's unpublished genericcrud library: only what this module calls.
 */
package br.gov.ce.seduc.genericcrud.service;

import br.gov.ce.seduc.genericcrud.dao.GenericDao;
import br.gov.ce.seduc.genericcrud.model.Entidade;

import java.io.Serializable;

public class GenericService<T extends Entidade> implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient GenericDao<T> dao;

    public GenericDao<T> getDao() {
        return dao;
    }

    public void setDao(GenericDao<T> dao) {
        this.dao = dao;
    }

    public T insert(T entidade) {
        getDao().getEntityManager().save(entidade);
        return entidade;
    }

    public void update(T entidade) {
        getDao().getEntityManager().update(entidade);
    }
}
