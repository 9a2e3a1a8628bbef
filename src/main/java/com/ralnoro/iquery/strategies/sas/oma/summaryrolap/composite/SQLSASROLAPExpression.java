package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASExpression;

/**
 * Expression generator of the ROLAP steps; the alias map that callers pass
 * replaces the leaves of calculated measures by their summary columns.
 */
public class SQLSASROLAPExpression extends SQLSASExpression {
}
