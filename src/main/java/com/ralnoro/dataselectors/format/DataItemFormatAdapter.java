/*
 * Lets a data item's SAS format be read, set and chosen from format lists, adding a user-defined
 * category built from the item's extended attributes. getType turns the item's expression type
 * code into a java.sql.Types value, and getFormat and setFormat read and write the item's format
 * while also keeping a copy in the format field. getFormatTypes extends the base class's category
 * map and, as a side effect, rebuilds the list of user-defined formats. getFormatByType then
 * serves that list for the user-defined category, so it only does so after getFormatTypes has run
 * for a data item.
 */
package com.ralnoro.dataselectors.format;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.models.formats.FormatDescription;
import com.ralnoro.swing.visuals.dataselectors.format.FormatTypeAdapterInterface;

import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class allows the user to set the SAS format for a DataItem object. It
 * must be initialized with the DataItem object.
 */
public class DataItemFormatAdapter extends BusinessModelFormatAdapter implements FormatTypeAdapterInterface
{
    /** The DataItem object being edited */
  protected DataItem dataItem;
 
    /** The format set in the case when a DataItem is unavailable */
  protected String format;

  /**
   * User-defined formats found by the last getFormatTypes call; null until then, and replaced by a
   * new list on every call that has a data item.
   */
  private List userDefinedFormatList;
  
  /**
     * Creates a new DataItemFormatAdapter object.
     *
     * @param di the DataItem object to set the SAS format for
     */
  public DataItemFormatAdapter(DataItem di)
  {
    // di must not be null, since its business model is read for the base class before the field is
    // set.
    super(di.getBusinessModel());
    dataItem = di;
  }
  
  /**
     * Gets the SQL data type matching the data item's expression type
     */
  public int getType()
  {
    if (dataItem != null)
    {
      // Several codes share one SQL type: 4, 7 and 8 all give DATE, and 1 and 11 both give
      // VARCHAR.
      int type = dataItem.getExpressionTypeIgnoringFormattingForced();
	    
      if (type == 2)
      {
        return (Types.NUMERIC);
      }
      else if (type == 1)
      {
        return (Types.VARCHAR);
      }
      else if (type == 9)
      {
        return (Types.BOOLEAN);
      }
      else if (type == 3)
      {
        return (Types.CHAR);
      }
      else if (type == 4)
      {
      	return (Types.DATE);
      }
      else if (type == 10)
      {
      	return (Types.JAVA_OBJECT);
      }
      else if (type == 8)
      {
      	return (Types.DATE);
      }
      else if (type == 7)
      {
      	return (Types.DATE);
      }
      else if (type == 0)
      {
        return (Types.OTHER);
      }
      else if (type == 5)
      {
      	return (Types.TIME);
      }
      else if (type == 6)
      {
      	return (Types.TIMESTAMP);
      }
      else if (type == 11)
      {
      	return (Types.VARCHAR);
      }
      
    }
    // Unlisted codes, and a missing data item, fall back to DOUBLE.
    return (Types.DOUBLE);
  }

  /**
     * Returns the format
     *
     * @return the SAS format for this DataItem
     */
  public String getFormat()
  {
    // Without a data item, the value last passed to setFormat is returned.
    if (dataItem != null)
      return dataItem.getFormat();
    else
      return format;
  }
  
  /**
     * Sets the new value for the format of this DataItem.
     */
  public void setFormat(String newFormat)
  {
    if (dataItem != null)
    {
      try
      {
        // A null format on a DataItemReference resets it through resetFormat instead of storing
        // null; other items are set to null directly.
        if (newFormat != null)
        {
          dataItem.setFormat(newFormat);
        }
        else if (dataItem instanceof DataItemReference)
        {
          ((DataItemReference)dataItem).resetFormat();
        }
        else
        {
          dataItem.setFormat(null);
        }
      }
      catch (MetadataException e)
      {}
    }
    
    // The cached copy is updated even when the data item rejected the format with a
    // MetadataException, which is ignored.
    format = newFormat;
  }
  
  /**
     * Gets the label of this item
     */
  public String getDataItemLabel()
  {
    if (dataItem != null)
      return dataItem.getLabel();
    else
      return null;
  }

  public Map getFormatTypes(int dataType, Locale locale)
  {
        // The base class's category map is returned, with the user-defined category added when any
        // user-defined format is found.
        Map map = super.getFormatTypes(dataType, locale);
        if (dataItem != null)
        {
                EntityInterface ent = dataItem.getExtendedAttributes();
                try {
                userDefinedFormatList = new ArrayList();
                if (ent != null)
                {
                        AttributeDescriptorInterface[] extAttrs = ent.getAttributeDescriptors();
                        for (int i = 0; i < extAttrs.length; i++)
                        {
                                // The entityKey attribute is skipped; every other attribute is
                                // checked by name prefix.
                                if (!extAttrs[i].getName().equals("entityKey"))
                                {
                                        String attrName = extAttrs[i].getName();
                                        if (attrName.startsWith("_allowedUserFormat"))
                                        {
                                                // the name of the format is taken from the attribute name
                                                FormatDescription fd = new FormatDescription();
                                                // The format name is the text after the first
                                                // underscore found from index 2 on, minus the final
                                                // character; for "_allowedUserFormat_ABC." the
                                                // underscore is at 18, so the name is "ABC". With no
                                                // such underscore the index is -1 and the whole name
                                                // minus its last character is used.
                                                int index = attrName.indexOf("_", 2);
                                                fd.setBaseFormatName(attrName.substring(index + 1,attrName.length() - 1));
                                                fd.setExample("");
                                                fd.setDescription(extAttrs[i].getDescription(locale));
                                                userDefinedFormatList.add(fd);
                                        }
                                        else if (attrName.startsWith("_userFormat"))
                                        {
                                                // For this attribute, the format name is stored as the attribute's default value
                                                FormatDescription fd = new FormatDescription();
                                                // A non-null default value takes precedence;
                                                // otherwise the name is cut from the attribute name
                                                // as above.
                                                if (extAttrs[i].getDefault() != null) {
                                                        fd.setBaseFormatName(extAttrs[i].getDefault().toString());
                                                } else {
                                                        // fall back to the name from the attribute name
                                                int index = attrName.indexOf("_", 2);
                                                fd.setBaseFormatName(attrName.substring(index + 1,attrName.length() - 1));
                                                }
                                                fd.setExample("");
                                                fd.setDescription(extAttrs[i].getDescription(locale));
                                                userDefinedFormatList.add(fd);
                                        }
                                }
                        }
                }
                // The item's current format is also offered when it is user-defined and not yet
                // listed, so the present choice stays selectable. A format that cannot be parsed
                // raises SASFormatException, which leaves formatAttrs null and adds nothing.
                String formatName = dataItem.getFormat();
                String baseFormatName = "";
                SASFormatAttributes formatAttrs = null;
                if (formatName != null && formatName.length() > 0) {
                        try {
                                formatAttrs = SASFormatDescriptionUtil.getFormatAttributes(formatName);
                        } catch (SASFormatException ex){}
                }
                if ((formatAttrs != null) && (formatAttrs.getType().equals(SASFormatCategory.USER_DEFINED_CATEGORY)))
                {
                        baseFormatName = formatAttrs.getBaseFormatName();
                }
                // baseFormatName stays empty unless the format is user-defined, so blank names
                // never enter the list.
                if ((baseFormatName.trim().length() > 0) && (!inList(baseFormatName, userDefinedFormatList))) {
                        FormatDescription fd = new FormatDescription();
                        fd.setBaseFormatName(baseFormatName);
                        fd.setExample("");
                        fd.setDescription("");
                        userDefinedFormatList.add(fd);
                }
                // The category appears in the map only when at least one user-defined format was
                // collected; a RemoteException skips this step and returns the base map, while the
                // list keeps whatever formats were already added.
                if (!userDefinedFormatList.isEmpty()) { 
                map.put(SASFormatCategory.USER_DEFINED_CATEGORY, RB.getStringResource("BusinessQueryFormatAdapter.UserDefined.txt", locale));
                }
        } catch (RemoteException e) {}
        }
        return map;
  }
  
  private boolean inList(String candidate, List userDefinedFormats)
  {
        boolean retValue = false;
        for (int i = 0; i<userDefinedFormats.size(); i++) {
                FormatDescription udfEntry = (FormatDescription) userDefinedFormats.get(i);
                String baseFormat = udfEntry.getBaseFormatName();
                // Matches by exact, case-sensitive equality on base format names.
                if (baseFormat.equals(candidate)) {
                        retValue = true;
                        break;
                }
        }
        return (retValue);
  }
  
  public List getFormatByType(Object formatCategory, Locale locale)
  {
        List formats = null;
        // The category is compared by identity with the constant. The stored list itself is
        // returned, not a copy, so changes made by the caller affect later calls; before
        // getFormatTypes has filled the list, the base class answers.
        if (formatCategory == SASFormatCategory.USER_DEFINED_CATEGORY && userDefinedFormatList != null) {
                formats = userDefinedFormatList;
        } else {
                formats = super.getFormatByType(formatCategory, locale);
        }
        return(formats);
  }

}
