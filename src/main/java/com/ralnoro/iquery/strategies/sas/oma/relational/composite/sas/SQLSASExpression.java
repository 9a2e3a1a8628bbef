package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

/**
 * Expression generator for PROC SQL code.
 */
public class SQLSASExpression extends SQLExpressionAbstract {
}
