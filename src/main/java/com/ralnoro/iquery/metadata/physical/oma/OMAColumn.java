/*
 * Wraps a remote repository column and exposes its SAS and DBMS attributes, keys and owning table
 * through the Column interface. A column is either resolved or unresolved. When resolved, most
 * getters read through _omrColumn over RMI. When unresolved, the SAS name, SAS type and owning
 * table come from local fields. Those fields are filled by setExternalReferenceInfo,
 * readExternalReferenceV1, setUnresolvedProperties or setOwningTable/setUnresolvedParentResource.
 * getKeys(Class) is the central key filter: getKeys(), the is*Key methods and isIndex all call it
 * with a lazily loaded Class object and read its result.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class OMAColumn extends OMAResourceImpl implements Column
{
  private static final long serialVersionUID = 1L;
  /**
   * Owning table kept for the unresolved state; getOwningTable starts from this value and replaces
   * it with the remote table only when the column is resolved.
   */
  private OMATable _owningTableWhenUnresolved = null;

  /**
   * SAS type and name used while unresolved; the type is "N" or "C" when set through
   * setExternalReferenceInfo, but any attribute value when read from XML or copied from another
   * column.
   */
  private String _sasColumnTypeWhenUnresolved;
  private String _sasColumnNameWhenUnresolved;

  /**
   * Leaves _omrColumn null, so any getter that reads it on a resolved instance has nothing to read
   * from.
   */
  public OMAColumn()
  {
    super();
  }

  public OMAColumn(com.ralnoro.metadata.remote.Column omrColumn, SessionContextInterface session, MetadataServerInterface metadataServer)
	throws MetadataException
  {
    super(omrColumn, session, metadataServer);
    // Keeps the typed remote column alongside whatever the base class stores, because the getters
    // below need Column-specific calls such as getSASColumnType.
    _omrColumn = omrColumn;
  }

  protected String getDefinitionElementName()
  {
    // Name the base class uses for this resource's definition element.
    return "ReposColumn"; //$NON-NLS-1$
  }

  // ----------
  // Expression
  // ----------

  public int getExpressionType()
  {
    // Maps SAS type "C" to 3 and "N" to 2, and anything else, including null, to 0; for example
    // setExternalReferenceInfo("AGE", true) stores "N", so this returns 2.
    int outExprType = 0;
    try
    {
      String sasType = getSasType();
      if (sasType != null)
      {
        if (sasType.equals("C")) { //$NON-NLS-1$
          outExprType = 3;
        }
        else if (sasType.equals("N")) { //$NON-NLS-1$
          outExprType = 2;
        }
      }
    }
    catch (MetadataException e)
    {
      // A MetadataException is swallowed here, so callers see 0 rather than a failure; the message
      // is logged only when debug is on.
      if (debug)
      {
        debug(e.getMessage());
      }
    }
    return outExprType;
  }

  // --------------------------
  // Static type conversion
  // utilities
  // --------------------------

  public static String dataTypeToString(int javaSqlDataType)
  {
    // Starts at "OTHER" so any code not listed, such as java.sql.Types.BOOLEAN, yields "OTHER";
    // the names match those accepted by dataTypeFromString, so listed codes round-trip.
    String out = "OTHER"; //$NON-NLS-1$
    if (javaSqlDataType == java.sql.Types.ARRAY)
    {
      out = "ARRAY"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.BIGINT)
    {
      out = "BIGINT"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.BINARY)
    {
      out = "BINARY"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.BIT)
    {
      out = "BIT"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.BLOB)
    {
      out = "BLOB"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.CHAR)
    {
      out = "CHAR"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.CLOB)
    {
      out = "CLOB"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.DATE)
    {
      out = "DATE"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.DECIMAL)
    {
      out = "DECIMAL"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.DISTINCT)
    {
      out = "DISTINCT"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.DOUBLE)
    {
      out = "DOUBLE"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.FLOAT)
    {
      out = "FLOAT"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.INTEGER)
    {
      out = "INTEGER"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.JAVA_OBJECT)
    {
      out = "JAVA_OBJECT"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.LONGVARBINARY)
    {
      out = "LONGVARBINARY"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.LONGVARCHAR)
    {
      out = "LONGVARCHAR"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.NULL)
    {
      out = "NULL"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.NUMERIC)
    {
      out = "NUMERIC"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.OTHER)
    {
      out = "OTHER"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.REAL)
    {
      out = "REAL"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.REF)
    {
      out = "REF"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.SMALLINT)
    {
      out = "SMALLINT"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.STRUCT)
    {
      out = "STRUCT"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.TIME)
    {
      out = "TIME"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.TIMESTAMP)
    {
      out = "TIMESTAMP"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.TINYINT)
    {
      out = "TINYINT"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.VARBINARY)
    {
      out = "VARBINARY"; //$NON-NLS-1$
    }
    else if (javaSqlDataType == java.sql.Types.VARCHAR)
    {
      out = "VARCHAR"; //$NON-NLS-1$
    }
    return out;
  }

  public static int dataTypeFromString(String stringFormOfJavaSqlDataType)
  {
    // Inverse of dataTypeToString, matching exact upper-case names only, so "varchar" gives
    // Types.OTHER; a null argument throws NullPointerException at the first equals call.
    int out = java.sql.Types.OTHER;
    if (stringFormOfJavaSqlDataType.equals("ARRAY")) { //$NON-NLS-1$
      out = java.sql.Types.ARRAY;
    }
    else if (stringFormOfJavaSqlDataType.equals("BIGINT")) { //$NON-NLS-1$
      out = java.sql.Types.BIGINT;
    }
    else if (stringFormOfJavaSqlDataType.equals("BINARY")) { //$NON-NLS-1$
      out = java.sql.Types.BINARY;
    }
    else if (stringFormOfJavaSqlDataType.equals("BIT")) { //$NON-NLS-1$
      out = java.sql.Types.BIT;
    }
    else if (stringFormOfJavaSqlDataType.equals("BLOB")) { //$NON-NLS-1$
      out = java.sql.Types.BLOB;
    }
    else if (stringFormOfJavaSqlDataType.equals("CHAR")) { //$NON-NLS-1$
      out = java.sql.Types.CHAR;
    }
    else if (stringFormOfJavaSqlDataType.equals("CLOB")) { //$NON-NLS-1$
      out = java.sql.Types.CLOB;
    }
    else if (stringFormOfJavaSqlDataType.equals("DATE")) { //$NON-NLS-1$
      out = java.sql.Types.DATE;
    }
    else if (stringFormOfJavaSqlDataType.equals("DECIMAL")) { //$NON-NLS-1$
      out = java.sql.Types.DECIMAL;
    }
    else if (stringFormOfJavaSqlDataType.equals("DISTINCT")) { //$NON-NLS-1$
      out = java.sql.Types.DISTINCT;
    }
    else if (stringFormOfJavaSqlDataType.equals("DOUBLE")) { //$NON-NLS-1$
      out = java.sql.Types.DOUBLE;
    }
    else if (stringFormOfJavaSqlDataType.equals("FLOAT")) { //$NON-NLS-1$
      out = java.sql.Types.FLOAT;
    }
    else if (stringFormOfJavaSqlDataType.equals("INTEGER")) { //$NON-NLS-1$
      out = java.sql.Types.INTEGER;
    }
    else if (stringFormOfJavaSqlDataType.equals("JAVA_OBJECT")) { //$NON-NLS-1$
      out = java.sql.Types.JAVA_OBJECT;
    }
    else if (stringFormOfJavaSqlDataType.equals("LONGVARBINARY")) { //$NON-NLS-1$
      out = java.sql.Types.LONGVARBINARY;
    }
    else if (stringFormOfJavaSqlDataType.equals("LONGVARCHAR")) { //$NON-NLS-1$
      out = java.sql.Types.LONGVARCHAR;
    }
    else if (stringFormOfJavaSqlDataType.equals("NULL")) { //$NON-NLS-1$
      out = java.sql.Types.NULL;
    }
    else if (stringFormOfJavaSqlDataType.equals("NUMERIC")) { //$NON-NLS-1$
      out = java.sql.Types.NUMERIC;
    }
    else if (stringFormOfJavaSqlDataType.equals("OTHER")) { //$NON-NLS-1$
      out = java.sql.Types.OTHER;
    }
    else if (stringFormOfJavaSqlDataType.equals("REAL")) { //$NON-NLS-1$
      out = java.sql.Types.REAL;
    }
    else if (stringFormOfJavaSqlDataType.equals("REF")) { //$NON-NLS-1$
      out = java.sql.Types.REF;
    }
    else if (stringFormOfJavaSqlDataType.equals("SMALLINT")) { //$NON-NLS-1$
      out = java.sql.Types.SMALLINT;
    }
    else if (stringFormOfJavaSqlDataType.equals("STRUCT")) { //$NON-NLS-1$
      out = java.sql.Types.STRUCT;
    }
    else if (stringFormOfJavaSqlDataType.equals("TIME")) { //$NON-NLS-1$
      out = java.sql.Types.TIME;
    }
    else if (stringFormOfJavaSqlDataType.equals("TIMESTAMP")) { //$NON-NLS-1$
      out = java.sql.Types.TIMESTAMP;
    }
    else if (stringFormOfJavaSqlDataType.equals("TINYINT")) { //$NON-NLS-1$
      out = java.sql.Types.TINYINT;
    }
    else if (stringFormOfJavaSqlDataType.equals("VARBINARY")) { //$NON-NLS-1$
      out = java.sql.Types.VARBINARY;
    }
    else if (stringFormOfJavaSqlDataType.equals("VARCHAR")) { //$NON-NLS-1$
      out = java.sql.Types.VARCHAR;
    }
    return out;
  }

  public Table getOwningTable() throws MetadataException
  {
    // Entry and exit tracing need both the debug flag and verbose logging.
    if (debug && IQSystemProperties.isVerboseLoggingEnabled()) {
      debug(">> getOwningTable"); //$NON-NLS-1$
    }
    // Default result for the unresolved case, which may be null if setOwningTable was never
    // called.
    OMATable outTable = _owningTableWhenUnresolved;
    try
    {
      if ( !isUnresolved())
      {
        // Resolved case: fetch the remote table and map it to its local wrapper with
        // getReposObject; the cast assumes that wrapper is an OMATable.
        CMetadata omrTable = _omrColumn.getTable();
        outTable = (OMATable)getReposObject(omrTable);
      }
    }
    catch (MdException e)
    {
      // If error returns rather than throws, outTable keeps the unresolved fallback value.
      error(e);
    }
    catch (RemoteException e)
    {
      error(e);
    }
    if (debug && IQSystemProperties.isVerboseLoggingEnabled())
    {
      debug("<< getOwningTable returning: " //$NON-NLS-1$
			+ Utils.toString(outTable));
    }
    return outTable;
  }

  public OMAResourceImpl getResourceContainer() throws MetadataException
  {
    // The container of a column is its owning table; getSearchString relies on this to build the
    // parent part of its query.
    return (OMAResourceImpl)getOwningTable();
  }

  public String getRelationshipNameFromKnownConstrainer()
  {
    // Relationship name this column is held under by its constraining resource.
    return "Columns"; //$NON-NLS-1$
  }

  public String getLabel()
  {
    String outLabel = null;
    // Unresolved columns are labelled by the stored SAS name; resolved ones prefer the description
    // and fall back to the base label when it is null or empty.
    if (isUnresolved())
    {
      outLabel = _sasColumnNameWhenUnresolved;
    }
    else
    {
      outLabel = getDescription();
      if (outLabel == null || outLabel.length() == 0)
      {
        outLabel = super.getLabel();
      }
    }
    return outLabel;
  }

  public String getDbmsName() throws MetadataException
  {
    // Unlike getSasName and getSasType, this getter has no unresolved fallback and checks the
    // state before touching the remote column; getDbmsLength, getSasLength, getSasFormat and
    // getKeys(Class) do the same.
    unresolvedCheck();

    String name = null;
    try
    {
      name = _omrColumn.getColumnName();
    }
    catch (RemoteException e)
    {
      error(e);
    }
    return name;
  }

  public int getDbmsType() throws MetadataException
  {
    // Returns 0 without reading the remote column, whether resolved or not.
    return 0;
  }

  public int getDbmsLength() throws MetadataException
  {
    unresolvedCheck();

    int length = 0;
    try
    {
      length = _omrColumn.getColumnLength();
    }
    catch (RemoteException e)
    {
      error(e);
    }
    return length;
  }

  public String getSasName() throws MetadataException
  {
    // Same fallback pattern as getOwningTable: the stored name unless resolved, then the remote
    // SAS column name.
    String name = _sasColumnNameWhenUnresolved;
    try
    {
      if ( !isUnresolved())
      {
        name = _omrColumn.getSASColumnName();
      }
    }
    catch (RemoteException e)
    {
      error(e);
    }
    return name;
  }

  public String getSasType() throws MetadataException
  {
    // getExpressionType and isPhysicallyEquivalent depend on this value, so for unresolved columns
    // they use the stored type.
    String type = _sasColumnTypeWhenUnresolved;
    try
    {
      if ( !isUnresolved())
      {
        type = _omrColumn.getSASColumnType();
      }
    }
    catch (RemoteException e)
    {
      error(e);
    }
    return type;
  }

  public int getSasLength() throws MetadataException
  {
    unresolvedCheck();

    int length = 0;
    try
    {
      length = _omrColumn.getSASColumnLength();
    }
    catch (RemoteException e)
    {
      error(e);
    }
    return length;
  }

  public String getSasFormat() throws MetadataException
  {
    unresolvedCheck();

    String format = null;
    try
    {
      format = _omrColumn.getSASFormat();
    }
    catch (RemoteException e)
    {
      error(e);
    }
    return format;
  }

  /**
   * @see com.ralnoro.iquery.metadata.physical.Column#getKeys()
   */
  public List getKeys() throws MetadataException
  {
    if (debug)
    {
      debug(">> getKeys"); //$NON-NLS-1$
    }
    List results = ListUtils.newList();
    // The list from newList is replaced by the filtered call; keyClass is a lazily loaded cache
    // shared by all instances.
    results = getKeys(keyClass == null ? (keyClass = classForName("com.ralnoro.iquery.metadata.physical.Key")) : keyClass);

    if (debug)
    {
      debug("<< getKeys returning: " + results); //$NON-NLS-1$
    }

    return results;
  }

  /**
   * @see com.ralnoro.iquery.metadata.physical.Column#getKeys(Class c)
   */
  public List getKeys(Class c) throws MetadataException
  {
    if (debug)
    {
      debug(">> getKeys"); //$NON-NLS-1$
    }
    // The state check runs before argument validation, so an unresolved column is checked even
    // when c is invalid.
    unresolvedCheck();

    // Rejects null and any class that is not Key or a subtype, with a localized
    // IllegalArgumentException naming Key as the expected type.
    if (c == null || !(keyClass == null ? (keyClass = classForName("com.ralnoro.iquery.metadata.physical.Key")) : keyClass).isAssignableFrom(c))
    {
      String args[] =
      { "com.ralnoro.iquery.metadata.physical.Key" };
      String msgKey = "OMAColumn.illegalType.fmt.txt"; //$NON-NLS-1$
      String errorMsg = IQMetadataResourceBundle.getMessageString(msgKey, args);
      throw new IllegalArgumentException(errorMsg);
    }

    List results = ListUtils.newList();
    try
    {
      // Branches test whether c is the named class or a subtype, in this order, so the first match
      // wins; for example PrimaryKey.class takes this branch, while Key.class itself only reaches
      // the combining branch if no earlier test accepts it.
      if ( (primaryKeyClass == null ? (primaryKeyClass = classForName("com.ralnoro.iquery.metadata.physical.PrimaryKey")) : primaryKeyClass).isAssignableFrom(c))
      {
        // Remote keys are converted to local wrappers and filtered by wrapper type, so only
        // OMAPrimaryKey objects are returned here.
        List keys = getReposObjects(_omrColumn.getKeys());

        for (Iterator it = keys.iterator(); it.hasNext();)
        {
          Object object = it.next();
          if (object instanceof OMAPrimaryKey)
          {
            results.add(object);
          }
        }
      }
      else if ( (uniqueKeyClass == null ? (uniqueKeyClass = classForName("com.ralnoro.iquery.metadata.physical.UniqueKey")) : uniqueKeyClass).isAssignableFrom(c))
      {
        // Same remote key list, filtered to OMAUniqueKey wrappers.
        List keys = getReposObjects(_omrColumn.getKeys());

        for (Iterator it = keys.iterator(); it.hasNext();)
        {
          Object object = it.next();
          if (object instanceof OMAUniqueKey)
          {
            results.add(object);
          }
        }
      }
      else if ( (foreignKeyClass == null ? (foreignKeyClass = classForName("com.ralnoro.iquery.metadata.physical.ForeignKey")) : foreignKeyClass).isAssignableFrom(c))
      {
        // Same remote key list, filtered to OMAForeignKey wrappers.
        List keys = getReposObjects(_omrColumn.getKeys());

        for (Iterator it = keys.iterator(); it.hasNext();)
        {
          Object object = it.next();
          if (object instanceof OMAForeignKey)
          {
            results.add(object);
          }
        }
      }
      else if ( (tableRelationshipKeyClass == null ? (tableRelationshipKeyClass = classForName("com.ralnoro.iquery.metadata.physical.TableRelationshipKey")) : tableRelationshipKeyClass).isAssignableFrom(c))
      {
        // Return all non-index keys of the column.
        results.addAll(getReposObjects(_omrColumn.getKeys()));
      }
      else if ( (indexKeyClass == null ? (indexKeyClass = classForName("com.ralnoro.iquery.metadata.physical.IndexKey")) : indexKeyClass).isAssignableFrom(c))
      {
        // Index keys come from the column's indexes rather than its keys: one entry per index,
        // taken from Index.getKey, so the cast assumes every wrapper is an Index.
        List indexes = getReposObjects(_omrColumn.getIndexes());

        for (Iterator it = indexes.iterator(); it.hasNext();)
        {
          Index index = (Index)it.next();
          IndexKey indexKey = index.getKey();
          results.add(indexKey);
        }
      }
      else if ( (keyClass == null ? (keyClass = classForName("com.ralnoro.iquery.metadata.physical.Key")) : keyClass).isAssignableFrom(c))
      {
        // Combine the table relationship keys and the index keys.
        results.addAll(getKeys(tableRelationshipKeyClass == null ? (tableRelationshipKeyClass = classForName("com.ralnoro.iquery.metadata.physical.TableRelationshipKey")) : tableRelationshipKeyClass));
        // The two recursive calls each repeat the state check and validation and append their
        // results in order: relationship keys first, then index keys.
        results.addAll(getKeys(indexKeyClass == null ? (indexKeyClass = classForName("com.ralnoro.iquery.metadata.physical.IndexKey")) : indexKeyClass));
      }
      else
      {
        // This should never happen!!
        String args[] =
        { "com.ralnoro.iquery.metadata.physical.Key" };
        String msgKey = "OMAColumn.illegalType.fmt.txt"; //$NON-NLS-1$
        String errorMsg = IQMetadataResourceBundle.getMessageString(msgKey, args);
        throw new IllegalArgumentException(errorMsg);
      }
    }
    catch (MdException e)
    {
      // If error returns, the keys gathered before the failure are still returned.
      error(e);
    }
    catch (RemoteException e)
    {
      error(e);
    }

    if (debug)
    {
      debug("<< getKeys returning: " + results); //$NON-NLS-1$
    }
    return results;
  }

  //------------------------------------------
  // Import & export
  //------------------------------------------

  public void writeExternalReference(
    Element thisElement,
    WritingContext resources)
    throws MetadataException
  {
    // The base class writes the common reference; the generic name attribute is then removed, and
    // the SAS name and type are written so the column can be identified by those instead.
    super.writeExternalReference(thisElement, resources);

    removeAttr(thisElement, "name");
    setAttr(thisElement, "sasName", getSasName());
    setAttr(thisElement, "sasType", getSasType());
  }

  protected void readExternalReferenceV1(Element element, ReadingContext readingContext)
    throws MetadataException
  {
    super.readExternalReferenceV1(element, readingContext);

    // Restores the SAS type and name into the unresolved fields, which getSasType, getSasName and
    // getLabel return while the column stays unresolved.
    _sasColumnTypeWhenUnresolved = getAttr(element, "sasColumnType");
    _sasColumnNameWhenUnresolved = getAttr(element, "sasColumnName");
  }

  public void setOwningTable(OMATable inputOwningTable)
  {
    // Only affects what getOwningTable returns while unresolved.
    _owningTableWhenUnresolved = inputOwningTable;
  }

  public void setExternalReferenceInfo(String sasName, boolean typeIsNumeric)
  {
    _sasColumnNameWhenUnresolved = sasName;
    // Maps the numeric flag to the SAS type codes getExpressionType understands, then marks the
    // column unresolved so the getters return these stored values instead of reading the remote
    // column.
    _sasColumnTypeWhenUnresolved = typeIsNumeric ? "N" : "C"; //$NON-NLS-1$ //$NON-NLS-2$

    setUnresolved();
  }

  public boolean isUniqueKey() throws MetadataException
  {
    // True when at least one unique key is found, so it also runs the state check inside
    // getKeys(Class).
    boolean returnValue = false;
    List keys = getKeys(uniqueKeyClass == null ? (uniqueKeyClass = classForName("com.ralnoro.iquery.metadata.physical.UniqueKey")) : uniqueKeyClass);
    if (keys.size() > 0)
    {
      returnValue = true;
    }
    return returnValue;
  }

  public boolean isPrimaryKey() throws MetadataException
  {
    boolean returnValue = false;
    // True when at least one OMAPrimaryKey is attached to the column.
    List keys = getKeys(primaryKeyClass == null ? (primaryKeyClass = classForName("com.ralnoro.iquery.metadata.physical.PrimaryKey")) : primaryKeyClass);
    if (keys.size() > 0)
    {
      returnValue = true;
    }
    return returnValue;
  }

  public boolean isForeignKey() throws MetadataException
  {
    boolean returnValue = false;
    // True when at least one OMAForeignKey is attached to the column.
    List keys = getKeys(foreignKeyClass == null ? (foreignKeyClass = classForName("com.ralnoro.iquery.metadata.physical.ForeignKey")) : foreignKeyClass);
    if (keys.size() > 0)
    {
      returnValue = true;
    }
    return returnValue;
  }

  public boolean isIndex() throws MetadataException
  {
    boolean returnValue = false;
    // True when the column belongs to at least one index, since getKeys returns one index key per
    // index.
    List keys = getKeys(indexKeyClass == null ? (indexKeyClass = classForName("com.ralnoro.iquery.metadata.physical.IndexKey")) : indexKeyClass);
    if (keys.size() > 0)
    {
      returnValue = true;
    }
    return returnValue;
  }

  @Override
  public String getType()
  {
    // Localized display name for the resource type.
    return getMessage("Type.Column.txt"); //$NON-NLS-1$
  }

  @Override
  public ExternalResourceType getResourceType()
  {
    return ExternalResourceType.Column;
  }

  @Override
  public boolean isPhysicallyEquivalent(PhysicalResource res)
    throws MetadataException
  {
    boolean returnValue = false;
    // Identity wins first; otherwise only another OMAColumn can match, and only when both its SAS
    // type and SAS name pass sameIgnoreCase; the names are not read when the types differ.
    if (this == res)
    {
      returnValue = true;
    }
    else if (res instanceof OMAColumn)
    {
      OMAColumn oColumn = (OMAColumn)res;
      // Compare the SAS types first, then the SAS names
      if (sameIgnoreCase(getSasType(), oColumn.getSasType()))
      {
        String tName = getSasName();
        String oName = oColumn.getSasName();
        returnValue = sameIgnoreCase(tName, oName);
      }
    }
    return returnValue;
  }

  @Override
  public List getChildResources(ExternalResourceType type)
    throws MetadataException
  {
    // Columns report no children and return null rather than an empty list, so callers must check
    // for null.
    return null;
  }

  @Override
  public PhysicalResource getParentResource() throws MetadataException
  {
    // Parent is the owning table, resolved or stored, as chosen by getOwningTable.
    PhysicalResource returnValue = getOwningTable();
    return returnValue;
  }

  /**
   * Columns take no children, so this call is ignored.
   */
  @Override
  public void addUnresolvedChildResource(PhysicalResource childResource)
    throws MetadataException
  {
  }

  @Override
  public void setUnresolvedParentResource(PhysicalResource parentResource)
    throws MetadataException
  {
    // Only a non-null OMATable is stored; any other parent type is ignored without error.
    if (parentResource != null)
    {
      if (parentResource instanceof OMATable)
      {
        OMATable parent = (OMATable)parentResource;
        setOwningTable(parent);
      }
    }
  }

  @Override
  public void setUnresolvedProperties(PhysicalResource sourceResource)
    throws MetadataException
  {
    // After the base copy, the source column's SAS type and name are read through its getters, so
    // an unresolved source passes on its own stored values.
    super.setUnresolvedProperties(sourceResource);
    if (sourceResource != null)
    {
      if (sourceResource instanceof OMAColumn)
      {
        OMAColumn sourceColumn = (OMAColumn)sourceResource;
        _sasColumnTypeWhenUnresolved = sourceColumn.getSasType();
        _sasColumnNameWhenUnresolved = sourceColumn.getSasName();
      }
    }
  }

  public String getSearchString() throws MetadataException
  {
    // Builds a path-style query from the SAS name and the owning table's used-by clause; for SAS
    // name AGE it starts with "*[@Name='AGE'][" and ends with the table's clause and "]".
    StringBuffer search = new StringBuffer("*[@Name='"); //$NON-NLS-1$
    search.append(getSasName()).append("'][");
    OMAResourceImpl parent = getResourceContainer();
    ExternalResourceType ctype = getResourceType();
    search.append(parent.getUsedBySearchString(ctype)).append("]");
    return search.toString();
  }

  /**
   * Typed remote column; it is set only by the three-argument constructor.
   */
  private com.ralnoro.metadata.remote.Column _omrColumn;
  /**
   * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, keeping the
   * original exception as its cause.
   */
  static Class classForName(String className)
	{
		Class clazz;
		try {
			clazz = Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
		return clazz;
	}

	/**
	 * Lazily filled caches for key interface classes, shared by all instances; each use site fills
	 * one with the pattern x == null ? (x = classForName(...)) : x.
	 */
	static Class keyClass;
	static Class primaryKeyClass;
	static Class uniqueKeyClass;
	static Class foreignKeyClass;
	static Class tableRelationshipKeyClass;
	static Class indexKeyClass;

}
