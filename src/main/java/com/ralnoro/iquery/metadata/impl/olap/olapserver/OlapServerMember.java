/*
 * Adapts a server member to the model's Member expression type. Its name comes from the server
 * member's unique name, its children are read from the server and wrapped in new OlapServerMember
 * objects, and its definition element name is XMLV2's member expression constant. Server failures
 * are rethrown as MetadataException, except in toString.
 */
package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.XMLV2;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.storage.olap.MemberInterface;

/**
 * A member as the OLAP server describes it.
 */
public class OlapServerMember extends AbstractExpression implements Member {

    private final MemberInterface _member;

    public OlapServerMember(MemberInterface member) {
        _member = member;
    }

    /** A member is written as the member expression it stands for. */
    protected String getDefinitionElementName() {
        return XMLV2.ITEM_ELEMENT_OLAPEXPR_MEMBER_STRING;
    }

    public MemberInterface getOlapMember() {
        return _member;
    }

    /** The member's unique name. */
    public String getMemberName() throws MetadataException {
        try {
            return _member.getUniqueName();
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
    }

    public int getExpressionType() {
        // Every member reports the same expression type, whatever its level or children.
        return ExpressionUtil.getExprType(1);
    }

    public int getChildrenCardinality() throws MetadataException {
        try {
            return _member.getChildCount();
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
    }

    /**
     * Wraps the server member's children only one level deep, and a null array yields an empty
     * list; grandchildren are reached by calling this again on each child.
     */
    public List getChildrenMembers() throws MetadataException {
        List out = new ArrayList();
        try {
            MemberInterface[] kids = _member.getChildren();
            for (int i = 0; kids != null && i < kids.length; i++) {
                out.add(new OlapServerMember(kids[i]));
            }
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
        return out;
    }

    public String toString() {
        try {
            // Falls back to the inherited string when the server cannot supply the unique name, so
            // toString never throws OLAPException.
            return _member.getUniqueName();
        }
        catch (OLAPException e) {
            return super.toString();
        }
    }
}
