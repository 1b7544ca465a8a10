/*
 * Stand-in for the maker's unpublished genericcrud library: only what this module calls.
 * Spring's HibernateTemplate, given by the application context, does the querying and saving.
 */
package br.gov.ce.seduc.genericcrud.dao;

import br.gov.ce.seduc.genericcrud.model.Entidade;

import org.springframework.orm.hibernate3.HibernateTemplate;

public class GenericDao<T extends Entidade> {

    private HibernateTemplate entityManager;

    public HibernateTemplate getEntityManager() {
        return entityManager;
    }

    public void setEntityManager(HibernateTemplate entityManager) {
        this.entityManager = entityManager;
    }
}
