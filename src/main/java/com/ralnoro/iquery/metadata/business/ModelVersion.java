/*
 * Represents a dotted model version: the first three dot-separated parts are parsed into integers,
 * and versions are ordered by those numbers, with the full string breaking ties. Public constants
 * name known versions, and THIS_SOFTWARE_VERSION points at the newest. Only VERSION_92 carries an
 * equivalent UsageVersion, set through the private constructor. All ordering helpers and equals go
 * through compareTo. Error text comes from the metadata resource bundle.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.impl.IQUsageVersions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.UsageVersion;

public class ModelVersion
    implements Comparable {

  public static final ModelVersion VERSION_912     = new ModelVersion("9.1.2");
  public static final ModelVersion VERSION_913     = new ModelVersion("9.1.3");
  public static final ModelVersion VERSION_913_2   = new ModelVersion("9.1.3.2");
  public static final ModelVersion VERSION_913_3   = new ModelVersion("9.1.3.3");
  public static final ModelVersion VERSION_913_4   = new ModelVersion("9.1.3.4");
  public static final ModelVersion VERSION_pre92a  = new ModelVersion("9.1.3.4a");
  public static final ModelVersion VERSION_pre92b  = new ModelVersion("9.1.3.4b");
  /**
   * Parses to 9, 2, 0, so it sorts after every 9.1.x constant on the release number alone.
   */
  public static final ModelVersion VERSION_92      = new ModelVersion("9.2.0.2", IQUsageVersions.VERSION_92);

  public static final ModelVersion THIS_SOFTWARE_VERSION = VERSION_92;
  
  private int    _version;
  private int    _release;
  private int    _modification;
  private String _stringValue;
  /**
   * Stays null for any instance built with the public one-argument constructor.
   */
  private UsageVersion _equivalentUsageVersion;
  
  private static final char DOT = '.';
  
  public ModelVersion(String versionString) {
    
    if (versionString == null) {
      String errorMsg = getMessage("ModelVersion.NullArgVersionString.txt"); //$NON-NLS-1$
      throw new IllegalArgumentException(errorMsg);
    }
   
    // Only the first three dot-separated parts are parsed as numbers;
    // anything after the third dot is kept only in the string value.
    String sub1 = null;
    String sub2 = null;
    String sub3 = null;
    
    int dot1 = versionString.indexOf(DOT);
    if (dot1 != -1) {
      sub1 = versionString.substring(0, dot1);
      int dot2 = versionString.indexOf(DOT, dot1+1);
      if (dot2 != -1) {
        sub2 = versionString.substring(dot1+1, dot2);
        
        int dot3 = versionString.indexOf(DOT, dot2+1);
        if (dot3 != -1) {
          sub3 = versionString.substring(dot2+1, dot3);
        }
        else {
          sub3 = versionString.substring(dot2+1);
        }
      }
      else {
        sub2 = versionString.substring(dot1+1);
      }
    }    
    else {
      sub1 = versionString;
    }
    
    _stringValue = versionString;
    
    if (sub1 != null) {
      // Integer.parseInt throws NumberFormatException for an empty or non-numeric part, so "",
      // "9..1" or "9.1.3a" all fail here.
      _version = Integer.parseInt(sub1);
    }
    else {
      _version = 0;
    }
    if (sub2 != null) {
      _release = Integer.parseInt(sub2);
    }
    else {
      _release = 0;
    }
    if (sub3 != null) {
      _modification = Integer.parseInt(sub3);
    }
    else {
      _modification = 0;
    }
  }
  
  /**
   * Delegates to the parsing constructor first, so the numeric fields and string value are set
   * before the usage version is attached.
   */
  private ModelVersion(String versionString, UsageVersion equivalentUsageVersion) {
    this(versionString);
    _equivalentUsageVersion = equivalentUsageVersion;
  }

  public UsageVersion getEquivalentUsageVersion() {
    return _equivalentUsageVersion;
  }
  
  public String toString() {
    return _stringValue;
  }
  
  /**
   * Compares this version with the specified version for order.  Returns a
   * negative integer, zero, or a positive integer as this version is less than,
   * equal to, or greater than the specified version.
   *
   * @param that the version to compare with.
   * @return the result of comparing the version, release and modification
   *         numbers in that order; if all three are equal, the result of
   *         comparing the version strings lexicographically.
   * @throws NullPointerException if the argument is <code>null</code>.
   * @see     java.lang.Comparable
   */
  public int compareTo(Object that) {
    
    // first check major
    ModelVersion thatVer = (ModelVersion) that;
    // The cast runs first, so a non-ModelVersion argument throws ClassCastException, while null
    // passes the cast and is rejected here.
    if (thatVer == null) {
      throw new NullPointerException();
    }
    
    int rc = 0;
    
    if (this._version < thatVer._version) {
      rc = -1;
    }
    else if (this._version > thatVer._version) {
      rc = 1;
    }
    else if (this._release < thatVer._release) {
      rc = -1;
    }
    else if (this._release > thatVer._release) {
      rc = 1;
    }
    else if (this._modification < thatVer._modification) {
      rc = -1;
    }
    else if (this._modification > thatVer._modification) {
      rc = 1;
    }
    else {
      rc = _stringValue.compareTo(thatVer._stringValue);
    }

    return rc;
  }
  
  public boolean laterThan(ModelVersion version) {
    return (this.compareTo(version) > 0)  ;
  }
  
  public boolean earlierThan(ModelVersion version) {
    return (this.compareTo(version) < 0)  ;
  }
  
  public boolean laterThanOrSame(ModelVersion version) {
    // True when compareTo is zero or positive, that is, when the versions are equal or this one is
    // later.
    return !earlierThan(version) ;
  }
  
  public boolean earlierThanOrSame(ModelVersion version) {
    return !laterThan(version) ;
  }
  
  public boolean equals(Object obj) {
    boolean rc = false;
    if (obj instanceof ModelVersion) {
      ModelVersion that = (ModelVersion) obj;
      // With the string tie-break, a zero result needs identical strings, so "9.1" and "9.1.0" are
      // not equal even though both parse to 9, 1, 0.
      rc = (this.compareTo(that) == 0);
    }
    return rc;
  }
  
  public int hashCode() {
    // Consistent with equals, because equal versions always have identical string values.
    return _stringValue.hashCode();
  }
  
  protected static String getMessage(String key) {
    return IQMetadataResourceBundle.getStringResource(key);
  }
  
  protected static String getMessage(String key, Object[] args) {
    return IQMetadataResourceBundle.getMessageString(key, args);
  }
  
  protected static MessageFormatter getMessageFormatter(String key) {
    return IQMetadataResourceBundle.getMessageFormatter(key);
  }
  
  protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
    return IQMetadataResourceBundle.getMessageFormatter(key, args);
  }  
}
