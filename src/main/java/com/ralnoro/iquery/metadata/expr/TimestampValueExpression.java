/*
 * A timestamp constant that supplies its superclass, through overrides, with expression type 6,
 * the literal pattern ddMMMyyyy:HH:mm:ss followed by the suffix dt, and the element name
 * TimestampValue.
 */
package com.ralnoro.iquery.metadata.expr;

import java.util.Date;

/**
 * A constant date and time; its literal in code is 'ddMONyyyy:hh:mm:ss'dt.
 */
public class TimestampValueExpression extends AbstractTimeValueExpression {

    public TimestampValueExpression() {
    }

    public TimestampValueExpression(Date value) {
        super(value);
    }

    public int getExpressionType() {
        return 6;
    }

    protected String getLiteralPattern() {
        return "ddMMMyyyy:HH:mm:ss";
    }

    protected String getLiteralSuffix() {
        return "dt";
    }

    protected String getDefinitionElementName() {
        return "TimestampValue";
    }
}
