package com.ralnoro.iquery.strategies.sas.oma.relational;

/**
 * Generation of the expressions of a query that do not depend on its tables
 * (constants, prompts); a processor holds one, which callers may replace.
 */
public class IndependentExpressionGeneration {
}
