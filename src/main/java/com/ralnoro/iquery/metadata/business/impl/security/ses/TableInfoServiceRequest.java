package com.ralnoro.iquery.metadata.business.impl.security.ses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the solutions table-info service for the security of one table: whether the
 * user may read it, its row filter, its readable columns. It is sent as the body of an event,
 * in its XML form (toString()).
 */
public class TableInfoServiceRequest implements Serializable {

    private String _repository;
    private String _tableName;
    private List _actions = new ArrayList();
    private String _sessionContext;
    private String _sessionLockID;
    private String _userid;
    private String _password;
    private String _domain;

    public void setRepository(String repository) {
        _repository = repository;
    }

    public void setTableName(String tableName) {
        _tableName = tableName;
    }

    /** The actions (Integer codes) the service is to do. */
    public void setActions(List actions) {
        // The list is copied, so later changes to the caller's list do not alter the request; null
        // becomes an empty list.
        _actions = actions == null ? new ArrayList() : new ArrayList(actions);
    }

    public void setSessionContext(String sessionEntityKey) {
        _sessionContext = sessionEntityKey;
    }

    public void setSessionLockID(String lockID) {
        _sessionLockID = lockID;
    }

    public void setUserid(String userid) {
        _userid = userid;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public void setDomain(String domain) {
        _domain = domain;
    }

    private static void attr(StringBuffer buf, String name, String value) {
        // Null fields are left out of the XML entirely rather than written as empty.
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    /**
     * Escapes what could end a double-quoted attribute or start markup. Example: a&"b becomes
     * a&amp;&quot;b. Single quotes are left alone, since every value is in double quotes.
     */
    static String escape(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** The request as XML; the password is part of it, so it must not be logged as is. */
    public String toString() {
        StringBuffer buf = new StringBuffer("<TableInfoServiceRequest");
        attr(buf, "repository", _repository);
        attr(buf, "table", _tableName);
        attr(buf, "sessionContext", _sessionContext);
        attr(buf, "sessionLockID", _sessionLockID);
        attr(buf, "userid", _userid);
        attr(buf, "password", _password);
        attr(buf, "domain", _domain);
        buf.append('>');
        for (int i = 0; i < _actions.size(); i++) {
            // Each action becomes one empty Action element, in list order, with its code written
            // through toString.
            buf.append("<Action code=\"").append(_actions.get(i)).append("\"/>");
        }
        return buf.append("</TableInfoServiceRequest>").toString();
    }
}
