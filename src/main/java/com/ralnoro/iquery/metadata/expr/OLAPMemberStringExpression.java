package com.ralnoro.iquery.metadata.expr;

/**
 * The unique name of an OLAP member, such as [Time].[2004].[Q1], held as text. It is written as
 * its own element so that readers know the text names a member.
 */
public class OLAPMemberStringExpression extends StringExpression {

    public OLAPMemberStringExpression() {
        super("", 3);
    }

    public OLAPMemberStringExpression(String memberUniqueName) {
        // The type is 3 in both constructors, so a member name never takes the type of its caller.
        super(memberUniqueName, 3);
    }

    /**
     * This element name, rather than StringExpr, lets a reader make this class back.
     */
    protected String getDefinitionElementName() {
        return "MemberStringExpr";
    }
}
