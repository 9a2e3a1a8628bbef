/*
 * Builds MDX that adds parent and total members around one axis's set expression, using settings
 * read once from a data selection. The constructor fixes the total labels, totaling type, mode,
 * location and outer function for the role. generateFinalTotal passes the expression through
 * generateAddParents and then generateVisualTotals. generateVisualTotalOnly skips the AddParents
 * step and never adds Coalesce. Call setIsNoTotalWithRelativeContribution before generating,
 * because it decides whether TOTAL_NONE still gets wrapped.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.Logger;

import java.util.Locale;

public class BusinessQueryTotal {

  private String _totalingType;

  /**
   * Quote character put around the total label pattern inside the generated function call.
   */
  private static String LINEQUOTE = "\"";;

  private static String VISUAL = " VisualTotals(";

  private static String PARENT = " ParentTotals(";

  private BusinessQuery _businessQuery = null;

  private boolean _isNoTotalWithRelativeContribution = false;

  private BusinessQueryTotalLocationType _totalLocation;

  private String _defaultTotalLabelRow = null;

  private String _defaultTotalLabelColumn = null;

  private BusinessQueryTotalModeType _totalMode;

  private String _topperLabel;

  private Role _totalRole = null;

  /**
   * Each label falls back to the localized subtotal message when the selection gives none. The
   * location defaults to bottom rows and right columns. CUBE_VALUES mode picks ParentTotals as the
   * outer function; every other mode picks VisualTotals.
   */
  public BusinessQueryTotal(DataSelection ds, Role totalRole) {
    _defaultTotalLabelRow = ds.getTotalLabel(Role.ROW, "SUBTOTAL");
    _defaultTotalLabelColumn = ds.getTotalLabel(Role.COLUMN, "SUBTOTAL");
    if (_defaultTotalLabelRow == null) {
      _defaultTotalLabelRow = getMessage("BusinessQueryImplSubTotalLabel.txt", ds.getDataLocale());
    }
    if (_defaultTotalLabelColumn == null) {
      _defaultTotalLabelColumn = getMessage("BusinessQueryImplSubTotalLabel.txt", ds.getDataLocale());
    }
    _totalingType = ds.getTotalType(totalRole);
    _totalMode = ds.getTotalMode();
    _totalRole = totalRole;
    _businessQuery = ds;
    _totalLocation = ds.getTotalLocation();
    if (_totalLocation == null) {
      _totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
    }
    _topperLabel = VISUAL;
    if (_totalMode.equals(BusinessQueryTotalModeType.CUBE_VALUES)) {
      _topperLabel = PARENT;
    }
    if (Logger.isInfoEnabled(this)) {
      Logger.info("Totaling being applied:", this.getClass());
      Logger.info(_totalingType.toString(), this.getClass());
      Logger.info(_totalLocation.toString(), this.getClass());
      Logger.info(_totalMode.toString(), this.getClass());
      Logger.info(_totalRole.toString(), this.getClass());
    }
  }

  /**
   * Returns the input unchanged when parent values are ignored, when the type is TOTAL_NONE
   * without relative contribution, or when the expression is empty. For example, SUBTOTAL at the
   * default location gives " AddParents(X,SUBTOTALS_POST)". GRANDTOTAL at another location gives "
   * AddParents(X,TOTALS)".
   */
  public String generateAddParents(String MDXExpression) {
    StringBuilder mdxParents = new StringBuilder();
    if (_businessQuery.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED)
        || (_totalingType.equals("TOTAL_NONE") && !_isNoTotalWithRelativeContribution)
        || (MDXExpression.length() == 0)) {
      return MDXExpression;
    }
    String strip = "";
    String comma = ",";
    String underscore = "_";
    mdxParents.append(MDXGenerationUtil.NEWLINE).append(" AddParents(").append(MDXExpression);
    if (_totalingType.equalsIgnoreCase("GRANDTOTAL") || (_totalingType.equalsIgnoreCase("AXISTOTAL"))) {
      strip = "TOTALS";
    } else if (_totalingType.equalsIgnoreCase("SUBTOTAL")) {
      strip = "SUBTOTALS";
    }
    else {
      underscore = "";
    }
    // Drops the comma only when no argument will follow, giving " AddParents(X)".
    if ((strip.length() == 0) && !(_totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT))) {
      comma = "";
    }
    if (_totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)) {
      mdxParents.append(comma).append(strip).append(underscore).append("POST)");
    }
    else {
      mdxParents.append(comma).append(strip).append(")");
    }
    return mdxParents.toString();
  }

  /**
   * Wrapping is skipped only for an empty expression, or for TOTAL_NONE without relative
   * contribution in CUBE_VALUES mode. Other modes still get VisualTotals even when no total is
   * requested.
   */
  public String generateFinalTotal(String MDXExpression) {
    if ((MDXExpression.length() == 0) || ((_totalingType.equalsIgnoreCase("TOTAL_NONE") && !_isNoTotalWithRelativeContribution) && (_totalMode.equals(BusinessQueryTotalModeType.CUBE_VALUES))))
      return MDXExpression;
    else
      return generateVisualTotals(generateAddParents(MDXExpression), false);
  }

  public String generateVisualTotalOnly(String MDXExpression) {
    if (MDXExpression.length() == 0)
      return MDXExpression;
    else
      return generateVisualTotals(MDXExpression, true);
  }

  /**
   * The label comes from the column default for COLUMN and from the row default otherwise. With
   * label "Total" this gives ` VisualTotals(X, "Total: *")`. ParentTotals gets no label pattern.
   */
  private String generateVisualTotals(String MDXExpression, boolean ignoreCoalesce) {
    StringBuilder mdxVisualTotals = new StringBuilder();
    String totalLabel = _defaultTotalLabelRow;
    if (_totalRole.equals(Role.COLUMN)) {
      totalLabel = _defaultTotalLabelColumn;
    }
    mdxVisualTotals.append(_topperLabel).append(MDXExpression);
    if (!_totalMode.equals(BusinessQueryTotalModeType.CUBE_VALUES)) {
      mdxVisualTotals.append(", ").append(LINEQUOTE).append(totalLabel).append(": *").append(LINEQUOTE);
    }
    // Coalesce is added only when selected-parents-only is off, the caller allows it, and the axis
    // values are coalesced.
    if (!_businessQuery.getQueryProperty(BusinessQueryProperty.OLAP_SELECTED_PARENTS_ONLY) &&
        !ignoreCoalesce &&
        _businessQuery.isAxisValuesCoalesced()) {
      mdxVisualTotals.append(", Coalesce)");
    }
    else{
      mdxVisualTotals.append(")");
    }
    return mdxVisualTotals.toString();
  }

  /**
   * Consulted by both generateAddParents and generateFinalTotal on each call.
   */
  public void setIsNoTotalWithRelativeContribution(boolean indicator) {
    _isNoTotalWithRelativeContribution = indicator;
  }

  protected static String getMessage(String key, Locale locale) {
    return IQMetadataResourceBundle.getStringResource(key, locale);
  }

}
