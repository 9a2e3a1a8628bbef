/*
 * Adds the user-defined formats found on a SAS server to the base format model's categories.
 * getFormatTypes and getFormatByType both call loadFormats first. On its first call loadFormats
 * fetches the formats and caches them in two lists, split by whether the name starts with "$". The
 * fetch goes through userDefinedFormats: it submits a PROC SQL and DATA step that write the format
 * names to a server temp file, copies that file locally with submitSASStatement, and parses the
 * names into FormatDescription entries. Most failures along this path are printed and leave the
 * list empty or partial.
 */
package com.ralnoro.dataselectors.format;

import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.IHostSystem;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.StreamOpenMode;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;
import com.ralnoro.models.formats.FormatDescription;
import com.ralnoro.models.formats.SASFormatModel;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.omg.CORBA.StringHolder;

public class SASUserDefinedFormatModel extends SASFormatModel {

    /**
     * Category key under which getFormatTypes offers numeric user-defined formats and
     * getFormatByType returns them.
     */
    public static final String NUMERIC_USER_DEFINED_FORMAT = "NumUserDefinedFormat";

    public static final String CHARACTER_USER_DEFINED_FORMAT = "CharUserDefinedFormat";

    /**
     * Holds names without a leading "$". It is null until loadFormats runs and never null
     * afterwards, though it may be the shared empty list.
     */
    private List numericUserDefinedFormats;

    private List characterUserDefinedFormats;

    /**
     * If either the server or the context is null, loadFormats skips the fetch and both lists stay
     * empty.
     */
    private LogicalServerInterface server;

    private UserContextInterface context;

    public SASUserDefinedFormatModel(LogicalServerInterface server, UserContextInterface context) {

        this.server = server;
        this.context = context;
    }

    @Override
    public Map getFormatTypes(final int dataType, final Locale locale) {

        // Starts from the base categories and adds the user-defined ones on top.
        final Map formats = super.getFormatTypes(dataType, locale);

        // Loading first makes the emptiness checks below see the fetched lists.
        loadFormats(locale);

        boolean numeric = false;
        boolean character = false;
        // Date and time types count as numeric. Types.OTHER appears in both checks, so it can
        // receive both user-defined categories.
        if ((dataType == Types.DECIMAL) || (dataType == Types.NUMERIC) || (dataType == Types.BIGINT)
                || (dataType == Types.FLOAT) || (dataType == Types.INTEGER) || (dataType == Types.DOUBLE)
                || (dataType == Types.TINYINT) || (dataType == Types.SMALLINT) || (dataType == Types.DATE)
                || (dataType == Types.TIMESTAMP) || (dataType == Types.TIME) || (dataType == Types.OTHER)) {
            numeric = true;
        }

        if ((dataType == Types.CHAR) || (dataType == Types.OTHER) || (dataType == Types.VARCHAR)) {
            character = true;
        }

        // A category is offered only when at least one format of that kind exists. Both categories
        // share the same localized label.
        if ((numeric) && ((numericUserDefinedFormats != null)) && (!numericUserDefinedFormats.isEmpty())) {
            formats.put(NUMERIC_USER_DEFINED_FORMAT,
                    RB.getStringResource("BusinessQueryFormatAdapter.UserDefined.txt", locale));
        }

        if ((character) && (characterUserDefinedFormats != null) && (!characterUserDefinedFormats.isEmpty())) {
            formats.put(CHARACTER_USER_DEFINED_FORMAT,
                    RB.getStringResource("BusinessQueryFormatAdapter.UserDefined.txt", locale));
        }

        return formats;
    }

    @Override
    public List getFormatByType(final Object formatCategory, final Locale locale) {

        loadFormats(locale);

        // Compares by reference, so only these constant instances select the user-defined lists.
        // Any other category goes to the base class.
        if (formatCategory == NUMERIC_USER_DEFINED_FORMAT) {
            return this.numericUserDefinedFormats;
        } else if (formatCategory == CHARACTER_USER_DEFINED_FORMAT) {
            return this.characterUserDefinedFormats;
        }
        return super.getFormatByType(formatCategory, locale);
    }

    private void loadFormats(Locale locale) {

        // This guard makes the fetch happen once per instance. Later calls with a different locale
        // reuse the first result.
        if ((numericUserDefinedFormats == null) && (characterUserDefinedFormats == null)) {

            if ((server != null) && (context != null)) {

                List formats = userDefinedFormats(server, context, locale);

                if (formats != null) {
                    numericUserDefinedFormats = new ArrayList();
                    characterUserDefinedFormats = new ArrayList();

                    FormatDescription fd;
                    for(Iterator iter = formats.iterator(); iter.hasNext(); ) {
                        fd = (FormatDescription)iter.next();
                        // For example, "$ABC" goes to the character list and "ABC" to the numeric
                        // list.
                        if (fd.getBaseFormatName().startsWith("$")) {
                            characterUserDefinedFormats.add(fd);
                        }
                        else {
                            numericUserDefinedFormats.add(fd);
                        }
                    }
                }
            }

            // In both cases really should be null or not null.
            if (numericUserDefinedFormats == null) {
                // Reached when the server or context is missing, so getFormatByType still returns
                // an empty list rather than null.
                numericUserDefinedFormats = Collections.EMPTY_LIST;
            }
            if (characterUserDefinedFormats == null) {
                characterUserDefinedFormats = Collections.EMPTY_LIST;
            }
        }
    }


    /**
     * Runs three stages in order: submit the statement, drain the log, then copy the server file
     * to a local temp file. Each stage catches and prints its own exception and carries on, so the
     * copy is still attempted after a failed submit. Returns null only if the temp file could not
     * be created.
     */
    private static File submitSASStatement( String statement, IWorkspace sasWorkspace, IFileref serverFile )
{
 // Submit the SAS Statement

 ILanguageService sasLanguage = sasWorkspace.LanguageService();
 try {
     sasLanguage.Submit(statement);
 } catch (Exception e) {
   System.out.println( e.getMessage() );
   e.printStackTrace();
 }

 // Retrieve any log from the submitted SAS Statement

 CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
 LineTypeSeqHolder        logLineTypeHldr        = new LineTypeSeqHolder();
 StringSeqHolder          logHldr                = new StringSeqHolder();
 try {
     // Drains every pending log line from the language service after the submit.
     sasLanguage.FlushLogLines(Integer.MAX_VALUE, logCarriageControlHldr, logLineTypeHldr, logHldr );
 } catch (Exception e) {
   System.out.println( e.getMessage() );
   e.printStackTrace();
 }

 // Request the temporary file from the server physical computer

 byte[] buffer = null;
 File localFile = null;
 try {
   // The local copy goes into the default temp directory with prefix "RMS" and suffix ".xml".
   localFile = File.createTempFile( "RMS", ".xml" );
   localFile.createNewFile();
   IBinaryStream serverFileStream = serverFile.OpenBinaryStream( StreamOpenMode.StreamOpenModeForReading );
   FileOutputStream localStream = new FileOutputStream( localFile );
   int numberBytesRead = 1;
   int len = 8192;
   OctetSeqHolder holder = new OctetSeqHolder();
   // Copies the file in chunks of up to 8192 bytes until a read yields zero bytes.
   while (numberBytesRead > 0) {
     buffer = null;
     serverFileStream.Read( len, holder );
     buffer = holder.value;
     numberBytesRead = buffer.length;
     if ( buffer == null) {
        numberBytesRead = 0;
     }
     if (numberBytesRead > 0) {
       localStream.write( buffer );
     }
  }
  localStream.close();
  serverFileStream.Close();
 } catch (Exception e) {
   System.out.println( e.getMessage() );
   e.printStackTrace();
 }

 return localFile;
}  // End of Method submitSASStatement

    /**
     * User defined formats.
     * This method will request user defined formats from the specified server using the user context supplied credentials.
     */
    private static List userDefinedFormats(LogicalServerInterface logicalServer, UserContextInterface userContext, Locale locale) {

        // Every exit returns this list, so callers get whatever was parsed before any failure.
        ArrayList formats = new ArrayList();

        DataProvider dp = null;
        try {
        try {

            IWorkspace sasWorkspace = null;
            dp = new DataProvider(userContext);
            sasWorkspace = dp.getIWorkspace(logicalServer.getName());

        // Obtain the IFileService reference to assign a filename on the SAS server.

        IFileService fileService = sasWorkspace.FileService();
        IFileref serverResults = null;
        StringHolder assignedResultsName = new StringHolder();
        try {
            // An empty name with device "TEMP" lets the server choose the fileref name. That name
            // comes back in assignedResultsName and is used in the DATA step's file statement.
            serverResults = fileService.AssignFileref("", "TEMP", "", "", assignedResultsName);
        } catch (Exception e) {
          System.out.println( e.getMessage() );
          e.printStackTrace();
        }
        String resultsFileref = assignedResultsName.value;

        // BEGIN ++ Determine the SAS server running OS ++

        // Get a Reference for the HostSystem

        IHostSystem host = sasWorkspace.Utilities().HostSystem();

        // Call the GetInfo method on the HostSystem to obtain OS info

        StringSeqHolder                 softwareInfo = new StringSeqHolder();
        VariableArray2dOfStringHolder   hardwareInfo = new VariableArray2dOfStringHolder();
        host.GetInfo( softwareInfo, hardwareInfo );

        // Load the OS family into a local variable

        String osFamily = softwareInfo.value[3];

        // END ++ Determine the SAS server running OS ++

        // Define statement based on the OS.
        String statement = null;
        // The two statements differ only in the NOBOM option. Both select formats with fmttype 'F'
        // and source 'C' from dictionary.formats and put each fmtname on its own line of the
        // fileref.
        if (osFamily.indexOf("OS")>=0 )
	{
	statement = new StringBuffer().append("proc sql;").append( 
		      "create view allfmts as select * from dictionary.formats " ).append(
		      "where fmttype='F' and source='C'; ").append(
		      "quit; run; ").append(
		      "data _null_; file ").append(resultsFileref).append(" encoding=utf8; set allfmts; ").append(
	              "put fmtname; run;").toString();
	}
	else
	{
	statement = new StringBuffer().append("proc sql;").append( 
		      "create view allfmts as select * from dictionary.formats " ).append(
		      "where fmttype='F' and source='C'; ").append(
		      "quit; run; ").append(
		      "data _null_; file ").append(resultsFileref).append(" encoding=utf8 NOBOM; set allfmts; ").append(
	              "put fmtname; run;").toString();
	}

        // run the SQL.
        File results = submitSASStatement(statement, sasWorkspace, serverResults);

        // Decodes the local copy as UTF-8, matching the encoding=utf8 option on the file
        // statement.
        LineNumberReader reader = new LineNumberReader(
                    				new InputStreamReader(new FileInputStream(results), "UTF-8") );
        String string = reader.readLine();
        while (string != null) {
        	//-- Collapse repeated blanks and remove leading and trailing blanks
        	string = string.replaceAll(" +", " ");
        	string = string.trim();

        	//-- Parsing
        	int blankPos = string.indexOf(" ");
        	int startPos = 0;
        	// After the trim there is no leading blank, so each blank ends a name. For "ABC DEF":
        	// blankPos 3 adds "ABC", startPos becomes 4, the next search returns -1, and the loop
        	// exits.
        	while (blankPos > 0) {
        		addFormat(formats, string.substring(startPos,blankPos), locale);
        		startPos = blankPos+1;
        		blankPos = string.indexOf(" ", startPos);
        	}
        	// Adds the text after the last blank, or the whole line when it has no blank.
        	addFormat(formats, string.substring(startPos), locale);

        	string = reader.readLine();
        }

        reader.close();

        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            // The data provider is closed on both success and failure.
            if ( dp != null ) dp.close();
        }
        } catch (Throwable t) {
            // Any other failure yields the formats found so far
            return formats;
        }

        return formats;
    }

	/**
	 * Wraps one name in a FormatDescription with an empty example and description and width
	 * unsupported. A null name adds nothing.
	 */
	private static void addFormat(List formats, String format, Locale locale) {

		FormatDescription fd = null;

		if (format != null) {
			fd = new FormatDescription();
			fd.setBaseFormatName(format);
			fd.setExample("");
			fd.setDescription("");
			fd.setWidthSupported(false);

			formats.add(fd);
		}
	}

}
