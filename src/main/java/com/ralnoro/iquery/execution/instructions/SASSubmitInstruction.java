/*
 * Runs a SAS statement through the inherited submit flow, then reads a result table back over JDBC
 * into a tabular result that is stored on the execution context. getLanguageInstruction swaps the
 * replacement pattern in the statement for the context's temporary table name, records the
 * resolved text, and sets the "select * from" query that buildResultSet later reads. When an
 * output table name is set, the same pattern is resolved in it, and that table becomes the query
 * target. execute runs the inherited submit before building and storing the result set.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SASSubmitInstruction extends AbstractSASSubmitInstruction
{
	/**
	 * Regular expression used by replaceAll. When null, no substitution is made and no JDBC query
	 * is set by getLanguageInstruction.
	 */
	protected String _resultTableReplacementPattern = null;

	/**
	 * This is the sas statement corresponding to the inquery.  It may be SAS language or partial
	 * SAS language (for example, specification of table) - all that matters is that it is geared toward
	 * returning results.
	 */
	protected String _sasStatement = null;

	/**
	 * Same as _sasStatement, but with the table placeholder resolved.
	 */
	protected String _resolvedSasStatement = null;

	// The fully-qualified name of the result set desired from Base SAS
	private String _outputTableName;

	/**
	 * The pattern may be null, which the two-argument constructor passes.
	 */
	public SASSubmitInstruction(String sasStatement, String resultTableReplacementPattern, ExecutionOptions executionOptions)
	{
		_sasStatement = sasStatement;
		_executionOptions = executionOptions;
		_resultTableReplacementPattern = resultTableReplacementPattern;
	}

	public SASSubmitInstruction(String sasStatement, ExecutionOptions executionOptions)
	{
		this(sasStatement, null, executionOptions);
	}

	protected Statement createStatement(Connection sqlConnection) throws ExecutionException
	{
		return SASOperations.createStatement(sqlConnection, getExecutionOptions());
	}

	public void execute() throws ExecutionException
	{
		super.execute();

		ResultSetInterface resultSet = buildResultSet();
		getExecutionContext().setResult(resultSet);

	}

	/**
	 * A new connection and statement are created on each call, and neither is held by this
	 * instance; the JDBC result set comes from SASOperations.createTable.
	 */
	protected ResultSet buildJdbcResultSet(ExecutionContext executionContext, ExecutionOptions executionOptions, String jdbcStatement) throws ExecutionException
	{
		if (Logger.isDebugEnabled(this))
			Logger.debug("Executing an SASSubmitInstruction query, formatting="+executionOptions.isFormatted(),this);

		// run the statement on a new connection
		Connection sqlConnection = SASOperations.createConnection(executionContext, executionOptions);
		Statement statement = SASOperations.createStatement(executionContext, sqlConnection, executionOptions);
		ResultSet jdbcResultSet = SASOperations.createTable(executionContext, statement, jdbcStatement);

		return jdbcResultSet;
	}

	protected ResultSetInterface buildResultSet() throws ExecutionException
	{
		ExecutionContext executionContext = getExecutionContext();
		ExecutionOptions executionOptions = getExecutionOptions();

		// get the statement
		String jdbcStatement = getJDBCStatementString();

		// Uses the JDBC statement string, such as "select * from WORK.T1" set during
		// getLanguageInstruction, or whatever value it already held.
		ResultSet jdbcResultSet = buildJdbcResultSet(executionContext, executionOptions, jdbcStatement);

		// now read the data from the JDBC result set into a data set.
		TabularResultSet tabularResult =  SASOperations.createTabularResultSet(jdbcResultSet, executionContext, false);

		return tabularResult;
	}

	protected String getLanguageInstruction()
	{
			String sasStatementString = getSasStatement();

			// apply replacement target option, if present
			if (null != _resultTableReplacementPattern)
			{
				// The temporary name comes from the execution context, so it is tied to that
				// context rather than to this instruction.
				String resultTableName = getExecutionContext().getTemporaryTableName();
				// With pattern "@TABLE@" and temporary name "WORK.T1", "data @TABLE@; set x; run;"
				// becomes "data WORK.T1; set x; run;". The replacement text is read by replaceAll,
				// so a "$" or "\" in it is treated specially.
				sasStatementString = sasStatementString.replaceAll(_resultTableReplacementPattern, resultTableName);

				if (null != _outputTableName)
				{
					// An output name of "@TABLE@_OUT" resolves to "WORK.T1_OUT" and replaces the
					// temporary name as the table to select from.
					resultTableName = _outputTableName.replaceAll(_resultTableReplacementPattern, resultTableName);
				}

				setJDBCStatementString("select * from "+resultTableName);
			}

			// Stored even when no pattern applies, so toString shows the text that was actually
			// produced.
			setResolvedSasStatement(sasStatementString);

			if (Logger.isDebugEnabled(this))
				Logger.debug(sasStatementString, this);

			return sasStatementString;
	}

	protected void delay()
	{
		int clientRequestedQueryDelayInSeconds = getClientRequestedQueryDelayInSeconds();
		if (Logger.isDebugEnabled(this))
			Logger.debug("Start of client requested query delay of " + Integer.toString(clientRequestedQueryDelayInSeconds)+" seconds.", this);
		try
		{
			// The default of 0 seconds gives sleep(0). An interrupt ends the wait early, and it is
			// swallowed so the method returns normally.
			Thread.sleep(clientRequestedQueryDelayInSeconds * 1000);
		}
		catch(InterruptedException  ie)
		{
			// ignore
		}
		if (Logger.isDebugEnabled(this))
			Logger.debug("End of client requested query delay.", this);
	}

	protected boolean readSASOutput()
	{
		// Always true for this instruction.
		return true;
	}

	public String getSasStatement()
	{
		return _sasStatement;
	}

	public void setSasStatement(String sasStatement)
	{
		_sasStatement = sasStatement;
	}

	public String getResolvedSasStatement()
	{
		return _resolvedSasStatement;
	}

	public void setResolvedSasStatement(String sasStatement)
	{
		_resolvedSasStatement = sasStatement;
	}

	public String toString()
	{
		// Falls back to the raw statement until getLanguageInstruction has resolved it.
		String sasStatement = getResolvedSasStatement();
		if (null==sasStatement)
		{
			sasStatement = getSasStatement();
		}
		return sasStatement;
	}




	/**
	 * Sets the fully qualified name of the result to read
	 */
	public void setOutputTableName(String tableName)
	{
		_outputTableName = tableName;
	}

	protected void writeOutStatment(String sasStatementString)
	{
		// The property value is matched without regard to case against "System.err" and
		// "System.out"; any other value is treated as a file path.
		String writeSasStatements = System.getProperty("IQ.writeSasStatements");
		if(writeSasStatements!=null)
		{
            if(writeSasStatements.equalsIgnoreCase("System.err"))
            {
            	System.err.println(sasStatementString);
            }
            else if(writeSasStatements.equalsIgnoreCase("System.out"))
            {
            	System.out.println(sasStatementString);
            }
            else
            {
            	try
            	{
            		// Opened in append mode, so statements accumulate across calls rather than
            		// overwriting the file.
            		OutputStream out = new FileOutputStream(writeSasStatements, true);
					PrintStream ps = new PrintStream(out);
					ps.println(sasStatementString);
					ps.close();
					out.close();
           		}
           		catch (IOException io)
           		{
					// A write failure is only logged, with the path and property name, and does
					// not stop execution.
					MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
							"SASSubmitInstruction.writeStatementFailed.fmt.txt", new Object[] {writeSasStatements, io, "IQ.writeSasStatements"});
					Logger.error(msg.toString(), this, io);
           		}
            }
		}
	}

	/**
	 * Reads the client requested query delay from the system properties.
	 *
	 * @return query delay in seconds.
	 */
	private synchronized int getClientRequestedQueryDelayInSeconds()
	{
		// Returns 0 when the property is unset.
		return IQSystemProperties.getIntProperty("SAS.IQ.QueryDelaySeconds", 0);
	}

	protected MessageFormatter getGeneralFailureMsg()
	{
		return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.submitLanguageInstructions.GenericError.txt");
	}
}
