package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControl;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.TransportException;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.util.GetPropertyAction;
import com.ralnoro.util.ChainedException;

import java.rmi.RemoteException;
import java.security.AccessController;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

public class SASLogReader {

	/**
	 * Created eagerly and holds no per-call state, so one shared instance serves every caller.
	 */
	private static final SASLogReader _instance = new SASLogReader();
	
	// Older property names, checked before the current ones.
	public static final String LOG_STARTING_LINE_OLD = "sasLogStartingLine";
	public static final String LOG_ENDING_LINE_OLD = "sasLogEndingLine";
	public static final String LOG_NUMBER_TO_READ_OLD = "sasLogNumberToRead";

	public static final String LOG_LINENUMBER_IS_PREPENDED = "SASQueryServices.sasLogAddLineNum" ;
	public static final String LOG_LINETYPE_IS_PREPENDED = "SASQueryServices.sasLogAddLineType" ;
	public static final String LOG_LINECC_IS_PREPENDED = "SASQueryServices.sasLogAddLineCarriageControl" ;
	
	public static final String LOG_STARTING_LINE = "SASQueryServices.sasLogStartingLine" ;
	public static final String LOG_ENDING_LINE = "SASQueryServices.sasLogEndingLine" ;
	public static final int DEFAULT_STARTING_LINE = 1 ;
	public static final int DEFAULT_ENDING_LINE = 1024 ;
	
	public static final String LOG_NUMBER_TO_READ = "SASQueryServices.sasLogNumberToRead" ;
	public static final int DEFAULT_LINES_TO_READ = 200 ;
	
	private static final String NUMBERED_SASLOG_LINE_PATTERN = "[\\d]+[\\s]+.*" ;
	private static final String NUMBERED_SASLOG_PAGEHEADING_PATTERN = "[\\d]+[\\s]*The SAS System[\\s]{15}[\\s]*[\\d]+:[\\d]+.*[\\d]+, [\\d]{4}" ;

	// Singleton: use getInstance().
	private SASLogReader() {
		super() ;
	}
	
	public static SASLogReader getInstance() {
		
		return _instance ;
	}
	
	public String getSASLog( ILanguageService aVisualService )
		throws GenericError, TransportException, RemoteException, IllegalStateException
	{
		return getSASLog( aVisualService, null );
	}
	
	public String getSASLog(ILanguageService aVisualService, StringBuffer errorText)
			throws GenericError, TransportException, RemoteException, IllegalStateException {
		return _getSASLog(aVisualService, errorText);
	}
	
	/*
	 * Returns the SAS LOG, including: line number, line type (source, error, etc),
	 * and line carriage control instruction.
	 */
	private String _getSASLog(Object reader, StringBuffer errorText)
		throws GenericError, TransportException, RemoteException, IllegalStateException {

		// Determine whether the line number and line type are prepended.
		boolean areLineNumsArePrepended =  Boolean.getBoolean(LOG_LINENUMBER_IS_PREPENDED) ;
		boolean areLineTypesArePrepended = Boolean.getBoolean(LOG_LINETYPE_IS_PREPENDED) ;
		boolean areLineCarriageControlsArePrepended = Boolean.getBoolean(LOG_LINECC_IS_PREPENDED) ;

		// Set the log range (lines to fetch and the ending line)
		Integer startingLineInt = Integer.getInteger(LOG_STARTING_LINE_OLD) ;
		// A value under the old property name wins; the newer property and then the default are
		// used only when the old one is unset.
		int startingLine = startingLineInt == null?  
				IQSystemProperties.getIntProperty(LOG_STARTING_LINE, DEFAULT_STARTING_LINE) : 
				startingLineInt.intValue() ;

		Integer endingLineInt = Integer.getInteger(LOG_ENDING_LINE_OLD) ;
		int endingLine = endingLineInt == null?  
				IQSystemProperties.getIntProperty(LOG_ENDING_LINE, DEFAULT_ENDING_LINE) : 
				endingLineInt.intValue() ;

		Integer numLinesToReadInt = Integer.getInteger(LOG_NUMBER_TO_READ_OLD) ;
		int numLinesToRead = numLinesToReadInt == null?  
				IQSystemProperties.getIntProperty(LOG_NUMBER_TO_READ, DEFAULT_LINES_TO_READ) : 
				numLinesToReadInt.intValue() ;
		
		// ensure the starting line number is 0-based.
		if ( startingLine > 0 ) {
			// Converts the configured 1-based line to a 0-based index, so the default of 1 becomes
			// 0.
			startingLine -= 1 ;
		}
		if ( startingLine < 0 ) {
			startingLine = 0 ;
			Logger.debug("Setting sasLogStartingLine to 0.", this) ;
		}
		// ensure ending line is greater than starting line
if ( endingLine < startingLine ) {	
	// An ending line before the start resets the whole range to 0 through DEFAULT_ENDING_LINE, not
	// just one end of it.
	startingLine = 0 ;
	endingLine = DEFAULT_ENDING_LINE ;
	Logger.debug("Setting sasLogStartingLine to 0, sasLogEndingLine to default.", this) ;
}
		// Read the Errors
		return _getSASLog( reader,
						   errorText,
						   startingLine,
						   endingLine,
						   numLinesToRead,
						   areLineNumsArePrepended,
						   areLineTypesArePrepended,
						   areLineCarriageControlsArePrepended) ;
	}
	
	/*
	 * Returns the SAS LOG using the given parameters.
	 * @throws GenericError
	 * @throws TransportException
	 * @throws RemoteException
	 */
	public String getSASLog( ILanguageService aVisualService, 
						     StringBuffer errorText, 
						     int startingLine, 
						     int endingLine, 
						     int numLinesToRead,
						     boolean areLineNumsArePrepended,
						     boolean areLineTypesArePrepended,
						     boolean areLineCarriageControlsArePrepended)
			throws 	GenericError, 
					TransportException, 
					RemoteException, 
					IllegalStateException {

		return _getSASLog(aVisualService, errorText, startingLine, endingLine, numLinesToRead, 
				areLineNumsArePrepended, areLineTypesArePrepended, areLineCarriageControlsArePrepended) ;
	}

	public String _getSASLog(Object reader, 
						      StringBuffer errorText, 
						      int startingLine, 
						      int endingLine, 
						      int numLinesToRead,
						      boolean areLineNumsArePrepended,
						      boolean areLineTypesArePrepended,
						      boolean areLineCarriageControlsArePrepended)
			throws GenericError, TransportException, RemoteException, IllegalStateException {
		
		StringBuffer sasLog = new StringBuffer() ;
		int currentLineCursor = 0 ;
		
		// These fields may be pre-pended from system properties.
		//   Note: Line Type refers to the log Source, Error, Warning, etc information.
		StringSeqHolder logLines = new StringSeqHolder() ;
		CarriageControlSeqHolder ccHolder = new CarriageControlSeqHolder() ;
		LineTypeSeqHolder ltHolder = new LineTypeSeqHolder() ;

		// collect the source lines. (used for error text).
		StringBuffer prevLine = null ;

		// local data
		String[] lines = null ;
		LineType[] lineTypes = null ;
		CarriageControl[] carrControls = null ;
		int startLine ;
		int lastLine ;
		boolean doneReading = false ;
		int numLinesRead ;
		
		while ( doneReading == false ) {

			// fetch 
			if ( reader instanceof ILanguageService ) {

				ILanguageService language = (ILanguageService) reader ;
				language.FlushLogLines( numLinesToRead, ccHolder, ltHolder, logLines ); 

			} else if ( reader instanceof Execution2Interface ) {

				Execution2Interface spExecution = (Execution2Interface) reader ;
				flushLogLines( spExecution, ccHolder, ltHolder, logLines ) ;
				
			}
			lines = logLines.value ;
			lineTypes = ltHolder.value ;
			carrControls = ccHolder.value ;
			
			// exit if nothing was read
			if ( lines == null ) {
				// A null or empty read ends the loop, even before endingLine is reached.
				doneReading = true ;
				continue ;
			}
			numLinesRead = lines.length ;
			if ( numLinesRead == 0) {
				doneReading = true ;
				continue ;
			}

			// Trim the block to the requested starting and ending lines.
			startLine = 0 ;
			if ( currentLineCursor < startingLine  ) {
				// Skips the lines of this block that come before the requested start. For example,
				// with startingLine 250, cursor 200 and 200 lines read, the block starts at index
				// 50. The min keeps the index within the block when the start lies beyond it.
				startLine = Math.min( numLinesRead, startingLine - currentLineCursor ) ; 
			}
			lastLine = numLinesRead ;
			if ( currentLineCursor < endingLine ) { 
				if ( currentLineCursor + numLinesRead > endingLine ) {
					// Stops inside the block where the ending line falls. Because the cursor is
					// never negative, this equals endingLine - cursor. For example, cursor 1000,
					// 200 lines read and endingLine 1024 give lastLine 24.
					lastLine = Math.min( endingLine, endingLine - currentLineCursor ) ;
				}
			}

			/*
			 * Append the selected lines to the log; the pending source lines
			 * (or null if none) are carried over to the next block.
			 */
			prevLine = format( sasLog, 
							   areLineNumsArePrepended,
							   areLineTypesArePrepended,
							   areLineCarriageControlsArePrepended,
							   errorText,
							   prevLine,
							   currentLineCursor, 
							   startLine, 
							   lastLine, 
							   lineTypes, 
							   carrControls, 
							   lines);

			// update the cursor, by the number of lines read
			currentLineCursor += numLinesRead ;
			
			// Are we done yet?
			doneReading = currentLineCursor >= endingLine ;
			
			// A stored process execution delivers its whole log in one read.
			if (reader instanceof Execution2Interface ) {
				// flushLogLines asks for all lines (-1) in one call, so a second pass would have
				// nothing new to add.
				doneReading = true ;
			} 
		}
		
		return sasLog.toString();
	}
	
	/*
	 * Format the 'squished' lines of output, which intermix the optional 
	 * line-number, line-type, line-carriage-control, and the log line.
	 */
	private StringBuffer format(StringBuffer sasLog, 
								boolean areLineNumsArePrepended, 
								boolean areLineTypesArePrepended, 
								boolean areLineCarriageControlsArePrepended, 
								StringBuffer errorText, 
								StringBuffer prevLine, 
								int currentLineCursor, 
								int startLine, 
								int lastLine, 
								LineType[] lineTypes, 
								CarriageControl[] carrControls, 
								String[] lines)
	{
		for (int i = startLine; i < lastLine; i++) {
			
			String line = lines[i];
			LineType lineType = lineTypes[i];
			CarriageControl cc = carrControls[i];
			
			// Add optional columns
			if ( areLineNumsArePrepended ) {
				// Prints the absolute 1-based line number: the lines from earlier blocks plus the
				// index in this block plus one.
				sasLog.append( currentLineCursor + i + 1 ).append( ":" );
			}
			if ( areLineTypesArePrepended ) {
				sasLog.append( lineType.value() ).append( ":" ) ;
			}
			if ( areLineCarriageControlsArePrepended ) {
				sasLog.append( cc.value() ).append( ":" ) ;
			}
			sasLog.append( line ).append("\n");
			
			// Collect the error text
			if ( errorText != null ) {
				
				if ( lineType == LineType.LineTypeSource ) {

					// Source lines build up in prevLine until an error line arrives. They are then
					// written just before that error and cleared, so each source block appears
					// only with the first error that follows it. Any leftover lines are returned
					// and carry over to the next block.
					if ( prevLine == null ) {
						prevLine = new StringBuffer();
					}
					if (prevLine.length() > 0 ) {
						prevLine.append("\n");
					}
					prevLine.append(line.replace('\t', ' ') );
					
				} else if ( lineType == LineType.LineTypeError ) {

					// Separates successive errors with a newline, but never puts one at the very
					// start.
					if (errorText.length() > 0) {
						errorText.append("\n");
					}
					if ( prevLine != null ) {
						errorText.append(prevLine).append("\n");
						prevLine = null;
					}
					errorText.append( line ) ;
				}
			}
		}
		return prevLine;
	}
	
	public String getSASLog(Execution2Interface spExecutionInterface)
		throws TransportException, RemoteException 
	{
		Integer numLinesToReadInt = Integer.getInteger(LOG_NUMBER_TO_READ_OLD) ;
		// Defaults to -1 here rather than DEFAULT_LINES_TO_READ; the flushLogLines comment
		// describes -1 as reading all lines.
		int numLinesToRead = numLinesToReadInt == null?  
				IQSystemProperties.getIntProperty(LOG_NUMBER_TO_READ, -1) : 
				numLinesToReadInt.intValue() ;

		return getSASLog( spExecutionInterface, numLinesToRead );
	}
	
	public String getSASLog(Execution2Interface spExecutionInterface, int numLinesToRead)
			throws TransportException, RemoteException {

		// The result always begins with a newline, even when no lines are read.
		StringBuffer logLines = new StringBuffer("\n") ;
		String aBlockOfLines = null ;
	
		if ( Logger.isDebugEnabled(this) ) {
			Logger.debug( "Log Lines for >" + spExecutionInterface, this ) ;
		}
		do {

			// Blocks are appended until the service returns an empty string.
			aBlockOfLines = spExecutionInterface.readSASLog(1, numLinesToRead);
			
			logLines.append(aBlockOfLines) ;
			if ( Logger.isDebugEnabled(this) ) {
				Logger.debug( "Log Lines Read in block [" + aBlockOfLines + "]", this ) ;
			}
			
		} while ( aBlockOfLines.length() > 0 ) ;
		
		return logLines.toString();
	}
	
	/*
	 * Prepare an exception - Attach the running log onto the iq exception, and
	 * update the log with the user-friendly exception text.
	 */
	public static void prepException(IQueryServicesException iqException,
                                     MessageFormatter errorMsg,
                                     ExecutionContext context,
                                     String errorsString)
	{
		String sasLog = context.getRunningLog() ;
		prepException( iqException, errorMsg, sasLog, errorsString ) ;
	}
	
	/*
	 * Prepare an exception - Attach the running log onto the iq exception, and
	 * update the log with the user-friendly exception text.
	 */
	public static void prepException(IQueryServicesException iqException, 
			                         MessageFormatter errorMsg, 
			                         String sasLog, 
			                         String errorsString) {
		
		MessageFormatter withStatement = errorMsg ;
		
		StringBuilder logMessage = new StringBuilder() ;
		logMessage.append('\n').append(sasLog ).append( withStatement ) ;

		Throwable t = ChainedException.getRootException(iqException);
		// The root cause is added only when it is a different object from the exception itself, so
		// the same message is not repeated.
		if (t != null && t != iqException) {
			logMessage.append('\n').append(t.getLocalizedMessage() ) ;
		}
		
		MessageFormatter withErrors = withStatement ;
		// The message is replaced only when error text exists. Otherwise the exception keeps
		// errorMsg, and only the log is attached.
		if ( errorsString != null && errorsString.length() > 0 ) {
			
			logMessage.append('\n');
			
			String[] lines = errorsString.split("\n") ;
			
			int len = lines.length ;
			// Walks backward so a removal can carry forward. A numbered line is dropped when the
			// line after it is also numbered or was already dropped. In a run of numbered lines,
			// only the last one before a non-numbered line is kept.
			for ( int i = len-1 ; i >= 0 ; i--) {
				
				// mark a numbered line with null when the next line is also numbered (or already removed).
				String line = lines[i] ;
				if ( line.matches(NUMBERED_SASLOG_LINE_PATTERN) == true ) {
					
					// If next line exists
					if ( (i+1) < len ) {
						
						String nextLine = lines[i+1] ;
						
						// If next line is null
						if ( nextLine == null ) {
							
							lines[i] = null ;
						
						// If next line exists and is a line-start
						} else if ( nextLine.matches(NUMBERED_SASLOG_LINE_PATTERN) ) {
							
							// eliminate this line in replace of the next one.
							lines[i] = null ;
						}
				   }
				}
			}
			for ( int i = 0 ; i < len ; i++) {
				String line = lines[i]; 
				
				// A dropped line that comes just before a kept line becomes "...". For example, "1
				// a", "2 b", "ERROR x" turn into "...", "2 b", "ERROR x".
				if ( line == null && ( (i+1) < len) && (lines[i+1] != null) ) {
					
					line = "..." ;
				}
				if ( line != null ) {
					logMessage.append(line).append('\n');
				}
			}
			// use the appended error messages instead.
			withErrors = new ArrayMessageFormatter(2, new Object[] { withStatement, errorsString } ) ;
			iqException.setMessage(withErrors);
		}
		
		iqException.setSASLog( logMessage.toString() ) ;
	}
	
	public static void flushLog(ExecutionContext executionContext) {
		flushLogForError(executionContext, null);
	}
	
	public static void flushLogForError(ExecutionContext executionContext, StringBuffer statementErrors) {

		// Flush the language service log of the workspace.
		IWorkspace workspace = executionContext.getWorkspace();

		ILanguageService languageService = workspace.LanguageService();
		
		// read the SAS Log.
		try {
			
			// Passing statementErrors lets the reader also collect the error lines and the source
			// lines that precede them.
			String languageServiceLog = SASLogReader.getInstance().getSASLog( languageService, statementErrors );
			// Called only after a successful read, so the log line numbers are left alone when
			// reading fails.
			languageService.ResetLogLineNumbers();

			// store the generated sas log.
			executionContext.setSASLog(languageServiceLog);

		} catch (Exception e) {

			// Failures are not rethrown. The root cause is added to the running log and logged,
			// and the SAS log is left unset.
			Throwable rootCause = ChainedException.getRootException(e);
			String msg = IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.getSubmitLog.GenericError.txt");
			executionContext.appendRunningLog(msg + "> " + rootCause);
			Logger.error(msg, SASLogReader.class, rootCause);
		}
	}

    public String getSASLog(Execution2Interface spExecution, StringBuffer errorText)
            throws GenericError, TransportException, RemoteException, IllegalStateException {
        return _getSASLog(spExecution, errorText);
    }
    
    // Fill the arrays by hand, parsing the html.
	private void flushLogLines(Execution2Interface spExecution, CarriageControlSeqHolder ccHolder, LineTypeSeqHolder ltHolder,
			StringSeqHolder logLines) throws TransportException, RemoteException, IllegalStateException {

		// 2 = logType
		// -1 = numLines, (-1 for all)
		String htmlText = spExecution.readSASLog(2, -1);

		parse( htmlText, ccHolder, ltHolder, logLines ) ;
	}
	
	// Fill the arrays by hand, parsing the html.
	private void parse(String htmlText, CarriageControlSeqHolder ccHolder, LineTypeSeqHolder ltHolder,
			StringSeqHolder logLines) throws TransportException, RemoteException, IllegalStateException {

		String lineSep = (String) AccessController.doPrivileged(new GetPropertyAction("line.separator"));

		MessageFormat warningEndReader = new MessageFormat("</font></em>{0}");
		MessageFormat noteStartReader  = new MessageFormat( "<font color=blue>{0}" ) ;
		MessageFormat noteEndReader = new MessageFormat("</font>{0}");
		MessageFormat errorStartReader = new MessageFormat("<strong><font color=red>{0}");
		MessageFormat errorEndReader = new MessageFormat("</font></strong>{0}");
		MessageFormat warningStartReader = new MessageFormat("<em><font color=green>{0}");
		MessageFormat preReader = new MessageFormat("{1}<pre>{0}</pre>{2}");

		// find the pre, exit the reader if not found
		Object[] parts = null;
		
		// The same ParsePosition is reused for every parse, so each parse below first resets it to
		// 0. A failed MessageFormat.parse leaves the index at 0, which is why a non-zero index
		// means the parse matched.
		ParsePosition pos = new ParsePosition(0);
		parts = preReader.parse(htmlText, pos);

		// When there is no pre block, the holders are left untouched, and the caller then sees
		// whatever values they already held.
		if (pos.getIndex() != 0) {
			
			String insidePre = (String) parts[0];

			// Treat end-of-line as record separator, by replacing with special character.
			insidePre = insidePre.replaceAll(lineSep, "\0" );
			
			// Assumes the log text itself contains no '\0'.
			String lines[] = insidePre.split("\0") ;
			
			List strings = new ArrayList();
			List lts = new ArrayList();;
			List ccs = new ArrayList();;

			// The line type carries from one line to the next, because a colored message can span
			// several lines until its closing tags appear.
			LineType lineType = LineType.LineTypeNormal ;
			
			//
			// Read line-by-line, changing colors and using font tags to signal changes in
			// lineType.
			//
			
for (int i = 0; i < lines.length; i++) {
				
	// CONSTRUCT
	//  1. The TEXT line, without HTML.
	//  2. The SAS Log LineType.
				String htmlLine = lines[i];
				
				String textLine = htmlLine ;
				// Inside a colored message, only the matching closing tags return the line to
				// normal. A line without those tags keeps the current type.
				if ( lineType == LineType.LineTypeError) {
					
					pos.setIndex(0);					
					parts = errorEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0) {
						
						lineType = LineType.LineTypeNormal ;
						
						textLine  = (String) parts[0] ;
					}

			    } else if ( lineType == LineType.LineTypeWarning ) {
			    	
					pos.setIndex(0);					
					parts = warningEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0) {
						
						lineType = LineType.LineTypeNormal ;

						textLine = (String) parts[0] ;
					}
			    } else if ( lineType == LineType.LineTypeNote ) {
			    	
					pos.setIndex(0);					
					parts = noteEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0) {
						
						// end of a message - reset color
						lineType = LineType.LineTypeNormal ;
						
						textLine = (String) parts[0] ;
					}
				
			    } else if ( lineType == LineType.LineTypeTitle ) {

    				// Special case for page header. 
			    	//    - There is no </font> , so this same line happens to start-another-message
			    	lineType = LineType.LineTypeNormal ;
			    }
			    
				// try to find an error, and replace with plain.
				if ( lineType == LineType.LineTypeNormal || 
					 lineType == LineType.LineTypeSource ) {
					
					// Start tags are checked only when no message is open, in the order error,
					// warning, note.
					pos.setIndex(0);					
					parts = errorStartReader.parse(textLine, pos);
					if (pos.getIndex() != 0) {
						
						lineType = LineType.LineTypeError ;
						
						textLine = (String) parts[0] ;

					} else {
						
						pos.setIndex(0);					
						parts = warningStartReader.parse(textLine, pos);
						if (pos.getIndex() != 0) {
							
							lineType = LineType.LineTypeWarning ;
							
							textLine = (String) parts[0] ;
						} else {
					    	
							pos.setIndex(0);					
							parts = noteStartReader.parse(textLine, pos);
							if (pos.getIndex() != 0) {
								
								lineType = LineType.LineTypeNote ;
								
								textLine = (String) parts[0] ;
							}
						}
					}
				}
				// Restore escaped characters before matching the patterns.
				    String realText = unescape( textLine );

				    // filter the types
				    CarriageControl cctl = CarriageControl.CarriageControlNormal ;
				    if ( lineType == LineType.LineTypeNormal ||
				    	 lineType == LineType.LineTypeSource ) {
				    
					    // check for header first.
					    if ( realText.matches(NUMBERED_SASLOG_PAGEHEADING_PATTERN) ) { 

					    	// A page heading starts a new page.
					    	cctl = CarriageControl.CarriageControlNewPage ;
					    	lineType = LineType.LineTypeTitle ;
				    		
				    	} else if ( realText.matches(NUMBERED_SASLOG_LINE_PATTERN) ) { 

							// If starts with a number, then can be treated as source line!
							lineType = LineType.LineTypeSource;
						}
				    }
				
				ccs.add( cctl ) ;
				lts.add( lineType ) ;
				// The stored text is unescaped in the same way as realText, so the stored line
				// matches the text that was classified.
				strings.add( unescape(textLine) ) ;
			}
			
			logLines.value = (String[]) strings.toArray(new String[strings.size()]);
			ltHolder.value = (LineType[]) lts.toArray(new LineType[lts.size()]);
			ccHolder.value = (CarriageControl[]) ccs.toArray(new CarriageControl[ccs.size()]);
		}
	}

	/*
	 * minimal HTML unescape.
	 */
	private static String unescape(String escapedString) {
		
		// &amp; is replaced last so that text like "&amp;lt;" becomes "&lt;" rather than "<".
		return escapedString
			.replaceAll("&lt;", "<")
			.replaceAll("&gt;", ">")
			.replaceAll("&amp;", "&") ;
	}
}
