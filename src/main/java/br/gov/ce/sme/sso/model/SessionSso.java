/*
 * JPA entity for one row of UTIL.SSO_SESSION: an SSO token issued for a user's CPF from one IP
 * address, with creation and expiry timestamps. SessionSsoService looks rows up by token, IP and
 * an expiry still in the future, and expires a row by moving its expiry to the present.
 * SessionSsoUtil creates the rows at login.
 */
package br.gov.ce.sme.sso.model;

import br.gov.ce.seduc.genericcrud.model.Entidade;
import br.gov.ce.sme.sso.util.SessionSsoUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(schema = "UTIL", name = "SSO_SESSION")
public class SessionSso implements Entidade {

    private static final long serialVersionUID = -187072996735276824L;

    /**
     * Ids come from UTIL.SQ_SSO_SESSION with allocationSize 1, so each insert takes exactly one
     * sequence value and no block of ids is cached.
     */
    @Id
    @Column(name = "CI_SESSION")
    @SequenceGenerator(name = "SQ_SSO_SESSION", sequenceName = "UTIL.SQ_SSO_SESSION", initialValue = 1, allocationSize = 1, schema = "UTIL")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SQ_SSO_SESSION")
    private Long id;

    @Column(name = "SSO_TOKEN")
    private String ssoToken;

    @Column(name = "CPF_USUARIO")
    private String cpf;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATA_EXPIRACAO")
    private Date timestampExpiracao;

    /**
     * Set when the object is built, not when it is persisted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATA_CRIACAO")
    private Date timestampCriacao = new Date();

    @Column(name = "IP_ADDRESS")
    private String ipAddress;
    
    /**
     * With no arguments the row expires 30 minutes after construction, which is shorter than the
     * EXPIRATION_TIME span the three-argument constructor uses.
     */
    public SessionSso() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 30);
        this.timestampExpiracao = cal.getTime();
    }
    
    /**
     * Expiry is EXPIRATION_TIME seconds ahead: 4 * 3600 = 14400 s. An object built at 10:00
     * therefore expires at 14:00, the same span as the tokenID cookie's max age.
     */
    public SessionSso(String hashToken, String cpf, String ipAddress) {
        this.ssoToken = hashToken;
        this.cpf = cpf;
        this.ipAddress = ipAddress;
        
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, SessionSsoUtil.EXPIRATION_TIME);
        this.timestampExpiracao = cal.getTime();
    }
    
    public Date getTimestampCriacao() {
        return this.timestampCriacao;
    }
    
    public void setTimestampCriacao(Date d) {
        this.timestampCriacao = d;
    }

    public Date getTimestampExpiracao() {
        return this.timestampExpiracao;
    }
    
    /**
     * Setting this to the present invalidates the row, because lookups require the expiry to be
     * strictly after now.
     */
    public void setTimestampExpiracao(Date d) {
        this.timestampExpiracao = d;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }


    @Override
    public Map<String, Object> notEmptyFields() {
        return null;
    }
}
