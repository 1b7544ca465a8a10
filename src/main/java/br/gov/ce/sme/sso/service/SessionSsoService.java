/*
 * Spring service for SessionSso rows built on GenericService. It adds a lookup of a still-valid
 * token bound to one IP and a way to expire a row.
 */
package br.gov.ce.sme.sso.service;

import br.gov.ce.seduc.genericcrud.dao.GenericDao;
import br.gov.ce.seduc.genericcrud.service.GenericService;
import br.gov.ce.sme.sso.model.SessionSso;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;

@Service("sessionSsoService")
public class SessionSsoService extends GenericService<SessionSso> {

    private static final long serialVersionUID = -2630994239830173739L;

    public SessionSsoService() {
        super();
    }

    @Resource
    @Override
    public void setDao(GenericDao<SessionSso> dao) {
        super.setDao(dao);
    }

    /**
     * Matches token and IP exactly and requires an expiry strictly later than now. If several rows
     * match, only the first is returned; if none match, the result is null.
     */
    public SessionSso findValidCookieByHash(String hashToken, String ipAddress) {
        final DetachedCriteria criteria = DetachedCriteria.forClass(SessionSso.class);

        criteria.add(Restrictions.eq("ssoToken", hashToken));
        criteria.add(Restrictions.eq("ipAddress", ipAddress));
        criteria.add(Restrictions.gt("timestampExpiracao", new Date()));

        List<SessionSso> list = this.getDao().getEntityManager().findByCriteria(criteria);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Expires the row by setting its expiry to now and updating it, so the gt-now condition above
     * stops matching it. A null argument is ignored.
     */
    public void invelidateDataBaseSession(SessionSso sessionSSO) {
        if (sessionSSO != null) {
            sessionSSO.setTimestampExpiracao(new Date());
            this.update(sessionSSO);
        }
    }
}
