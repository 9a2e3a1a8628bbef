/*
 * A date constant of expression type 4, whose literal the superclass builds from the pattern
 * ddMMMyyyy and the suffix d.
 */
package com.ralnoro.iquery.metadata.expr;

import java.util.Date;

/**
 * A constant date; its literal in code is 'ddMONyyyy'd.
 */
public class DateValueExpression extends AbstractTimeValueExpression {

    public DateValueExpression() {
    }

    public DateValueExpression(Date value) {
        super(value);
    }

    public int getExpressionType() {
        // Fixed, because every instance holds a date.
        return 4;
    }

    protected String getLiteralPattern() {
        return "ddMMMyyyy";
    }

    protected String getLiteralSuffix() {
        return "d";
    }

    protected String getDefinitionElementName() {
        return "DateValue";
    }
}
