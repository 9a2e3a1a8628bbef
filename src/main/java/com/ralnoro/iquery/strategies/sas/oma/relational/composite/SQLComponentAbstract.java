package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;

/**
 * Base of every piece of generated relational code: a piece is prepared once
 * (prepareSQL) and then written (writeSQL). It carries the data selection, the
 * processor, the factory that creates the other pieces and the join generator.
 */
public abstract class SQLComponentAbstract {

    /** Full declaration of an expression, with aggregation and column suffix. */
    public static final int EXP_GEN_DECLARATION = 0;
    /** Reference to a column that an inner select or a table already holds. */
    public static final int EXP_GEN_REFERENCE = 1;
    /** Declaration of the expression alone, with no column suffix. */
    public static final int EXP_GEN_DECLARATION_SHORT = 2;

    protected DataSelection _dataSelection;
    private DataSelectionProcessorAbstract _dataSelectionProcessor;
    private SQLFactoryInterface _sqlFactory;
    protected JoinGenerationInterface m_joinGenerator;

    /**
     * Subclasses build here the state that writeSQL reads, so prepareSQL runs once before any call
     * to writeSQL.
     */
    public abstract void prepareSQL() throws GenerationException;

    public abstract String writeSQL();

    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    public void setDataSelection(DataSelection dataSelection) {
        _dataSelection = dataSelection;
    }

    public DataSelectionProcessorAbstract getDataSelectionProcessor() {
        return _dataSelectionProcessor;
    }

    public void setDataSelectionProcessor(DataSelectionProcessorAbstract dataSelectionProcessor) {
        _dataSelectionProcessor = dataSelectionProcessor;
    }

    public SQLFactoryInterface getSQLFactory() {
        return _sqlFactory;
    }

    public void setSQLFactory(SQLFactoryInterface sqlFactory) {
        _sqlFactory = sqlFactory;
    }

    public JoinGenerationInterface getJoinGenerator() {
        return m_joinGenerator;
    }

    public void setJoinGenerator(JoinGenerationInterface joinGenerator) {
        m_joinGenerator = joinGenerator;
    }

    /**
     * Hands this component's data selection, processor, factory and join generator to another.
     */
    protected void configure(SQLComponentAbstract component) {
        // The component gets this one's current values, so it shares the same selection,
        // processor, factory and join generator. Setting one of them here afterwards does not
        // reach components that were already configured.
        component.setDataSelection(_dataSelection);
        component.setDataSelectionProcessor(getDataSelectionProcessor());
        component.setSQLFactory(getSQLFactory());
        component.setJoinGenerator(m_joinGenerator);
    }

    public String toString() {
        // String.valueOf turns a null result of writeSQL into the text "null" instead of throwing.
        return String.valueOf(writeSQL());
    }
}
