package com.ralnoro.iquery.strategies.sas.oma.olapv2.expr;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;

import java.util.List;

public class TimeMeasureExpression {

  /**
   * This method will generate the MDX for the Previous Year, Previous Quarter or
   * Cumulative Data Item.
   *
   * @param resultItems
   *          Result Items
   * @param model
   *          Data Selection Model
   * @param tcmExpress
   *          (Time Measure) The are the details of the Time Measure we are building.
   * @param tcmDataItem
   *          (Time Measure) The following is the actual measure select
   *
   * @param checkMeasureInResultItem
   *          Check to see if measure belongs so result items
   * @param cummulate
   *          Out parameter for cumulative MDX.
   * @return The MDX Expressed built for the Time Measures
   * @throws GenerationException
   *           Generation Excpetion
   */
  public static String generateMDX(List resultItems, DataSelection model,
      TimeExpressionMeasure tcmExpress, DataItem tcmDataItem, StringBuilder cummulate,
      boolean checkMeasureInResultItem, OLAPValues olapValues) throws GenerationException {

    String hierUName = null;
    // The builder is an out parameter; clearing it first means a caller reusing one builder never
    // gets WITH-clause text left over from an earlier call.
    cummulate.delete(0, cummulate.length());
    String orphanMeasure = null;
    String hierName = null;
    StringBuilder MDXExpression = new StringBuilder();
    // All time functions need a time hierarchy; without one the method throws instead of returning
    // MDX.
    boolean isTimeDimension = olapValues.isTimeDimensionPresent();
    if (isTimeDimension) {
      hierName = olapValues.getTimeHierName();
      hierUName = olapValues.getTimeHierUniqueName();

      String function = tcmExpress.getFunction();

      // First Measure from Time Measure expression

      DataItem nDataItem = tcmExpress.getMeasure();

      // Flag set to know if the measure if a measure or just the domain value
      boolean isTimeValueAMeasure = true;

      // Determine if the measure is in a result item
      boolean measureInResultItem = MDXGenerationUtil.isResultItemInList(resultItems, nDataItem);
      // isMeasure is only asked for items found in the result list; every other item keeps the
      // default of true.
      if (measureInResultItem) {
        isTimeValueAMeasure = olapValues.isMeasure(nDataItem);
      }

      // If we have a calculated data item we will need to get the expression representation
      // in place of a measure.

      ExpressionInterface expression = nDataItem.getExpression();
      // nameOfExp is the label of the time measure item itself and names the calculated member
      // built for a period cumulative; labelOfDataItem, set below, names the base measure.
      String nameOfExp = tcmDataItem.getLabel();
      String labelOfDataItem = null;
      boolean isCalculatedMeasure = nDataItem.isCalculatedItem();
      try {

        // Check measure is in result item
        if (measureInResultItem && !isCalculatedMeasure) {
          Role role = model.getResultItemRole(nDataItem);

          // An item that is in the result list but not in an output role, or has no role at all,
          // is handled like an orphan measure and resolved from its expression.
          if (!Role.isOutputResultRole(model, role)) {
            measureInResultItem = false;
          } else if (role == null) {
            measureInResultItem = false;
          }
        }
        // end check
        if (!measureInResultItem) {
          // Measure not present in result items
          // so lets get the expression of that measure
          if (expression instanceof Measure) {
            Measure measure = (Measure) expression;
            orphanMeasure = measure.getUniqueName();
          } else if ((expression instanceof ResourceAwareStringExpression)
              || (expression instanceof StringExpression)) {
            StringExpressionUtil stringExprUtil = StringExpressionUtil.getInstance();
            orphanMeasure = stringExprUtil.getReadableText(expression);
            // A string expression is treated as calculated from here on, so the branch below wraps
            // it in an MDX variable instead of using the text directly as a member reference.
            isCalculatedMeasure = true;
          } else {
            // Log exception
            Logger.error(
                IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoMeasure.txt"),
                TimeMeasureExpression.class);
            throw new GenerationException();
          }

          if (orphanMeasure != null) {
            // Angle brackets are stripped from the readable text so they do not end up in the
            // generated MDX; a null result from getUniqueName or getReadableText is left as null
            // and no label is built from it.
            orphanMeasure = orphanMeasure.replaceAll(">", "");
            orphanMeasure = orphanMeasure.replaceAll("<", "");
          }

          // The measure that was found can be calculated and is not a direct
          // measure
          if ((orphanMeasure != null) && !measureInResultItem && isCalculatedMeasure) {
            // Build label for the measure
            // Measures Caption.[Dataitems Label]

            StringBuilder tempLabMeas = new StringBuilder();
            String dataItemLabelForMeasure = nDataItem.getLabel();

            // Label has the form caption.[item label]; for example a caption of [Measures] and a
            // data item labelled Sales give [Measures].[Sales].
            tempLabMeas.append(olapValues.getMeasureCaption()).append(".[")
                .append(dataItemLabelForMeasure).append("]");
            labelOfDataItem = tempLabMeas.toString();

            // Reuse the stored MDX variable for the measure if there is one,
            // otherwise build and store a new one
            boolean hasOLAPValue = olapValues.hasOLAPValue(nDataItem);
            // The first time this data item is seen, the variable definition is appended to
            // cummulate and stored in olapValues, so a later time measure on the same item reuses
            // the label and the definition is emitted only once.
            if (!hasOLAPValue) {
              MDXVariable mdxVariable = new MDXVariable(olapValues.getMetadataInterface(),
                  nDataItem, false);
              mdxVariable.setLabel(olapValues.getMeasureCaption());
              mdxVariable.setCounter(1);
              mdxVariable.setMDXExpression(orphanMeasure);

              cummulate.append(mdxVariable.getMDXPhrase());
              olapValues.setOLAPValue(nDataItem, OLAPItemType.MDXVARIABLE, mdxVariable);
              olapValues.setOLAPValue(nDataItem, OLAPItemType.ISMEASURE, Boolean.TRUE);

              // End memorizing value.

            } else {
              MDXVariable mdxVar = (MDXVariable) olapValues.getOLAPValue(nDataItem,
                  OLAPItemType.MDXVARIABLE);
              // The counter is set to its own current value, so this call leaves the stored
              // variable unchanged.
              mdxVar.setCounter(mdxVar.getCounter());
              labelOfDataItem = mdxVar.getLabel();
            }
          } else if ((orphanMeasure != null) && !measureInResultItem) {
            labelOfDataItem = orphanMeasure;
          }

        } else {
          // See if time ref item is a time measure
          if (!isTimeValueAMeasure) {

            // Reached when the referenced item is a result item that olapValues does not classify
            // as a measure; a time calculation needs a measure to work on.
            Object[] msgArgs2 =
              {
                expression.toString(),
                IQDataServicesResourceBundle
                .getStringResource("TimeMeasureExpressionNoMeasure.txt") };
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            GenerationException ge = new GenerationException(msF);
            throw ge;

          }
          // Measure present in result items
          labelOfDataItem = buildCoreExpression(nDataItem, olapValues);
        }
      } catch (MetadataException e) {
        // Metadata failures from the role lookup or the expression readers are rewrapped so
        // callers only have to handle GenerationException.
        Object[] msgArgs2 =
          {
            expression.toString(),
            IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionMetaE.txt") };
        ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
        throw new GenerationException(msF, e);
      }

      /*
       * This Portion processes the various availables functions for a TimeCalculatedMeasure, for
       * the Structure of IQuery please see com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
       * for the list of Functions supported.
       *
       * This goes by the Function Value.
       */
      if (function.equals("DIFFERENCE_PREVIOUS_YEAR") || function.equals("DIFFERENCE_PREVIOUS_PERIOD")) {
        // Previous Year or Previous Period Difference

        // iif(Month_Year.PREVMEMBER is NULL, NULL, ([Measures].[Minutes Leave],
        // Month_Year.CURRENTMEMBER) - ([Measures].[Minutes Leave], Month_Year.PREVMEMBER))
        StringBuilder differenceMDX = new StringBuilder();
        // For the year variant the null test is on the parallel period at the top time level; the
        // period variant tests PREVMEMBER of the hierarchy.
        if (function.equals("DIFFERENCE_PREVIOUS_YEAR")) {
          differenceMDX.append("iif(PARALLELPERIOD(")
              .append(olapValues.getTimeTopLevelName()).append(", 1, ").append(hierName)
              .append(".CURRENTMEMBER) is ");
        } else {
          differenceMDX.append("iif(").append(hierName).append(".PREVMEMBER is ");
        }
        differenceMDX.append("NULL, NULL, ").append("(").append(labelOfDataItem);
        differenceMDX.append(", ").append(hierName).append(".CURRENTMEMBER)");
        differenceMDX.append(" - (").append(labelOfDataItem).append(", ");

        if (function.equals("DIFFERENCE_PREVIOUS_YEAR")) {

          // Previous Year

          differenceMDX.append("ParallelPeriod(").append(hierUName).append(",1,").append(hierName)
              .append(".CURRENTMEMBER");

        } else {
          // Previous Quarter

          differenceMDX.append(hierName).append(".PREVMEMBER)");
        }

        // The year branch leaves both the ParallelPeriod call and the tuple open, so two
        // parentheses are closed here; the period branch already closed its tuple. The final ")"
        // closes the iif.
        if (function.equals("DIFFERENCE_PREVIOUS_YEAR")) {
          differenceMDX.append("))");
        }
        differenceMDX.append(")");

        // End difference Previous Year
        MDXExpression.append(differenceMDX);

      } else if (function.equals("PERCENTCHANGE_PREVIOUS_PERIOD")
          || function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
        // PREVIOUS YEAR and Previous Quarter Percent Change

        StringBuilder percentMDX = new StringBuilder();
        StringBuilder dMDX = new StringBuilder();
        if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
          percentMDX.append("iif(PARALLELPERIOD(")
              .append(olapValues.getTimeTopLevelName()).append(", 1, ").append(hierName)
              .append(".CURRENTMEMBER) is ");
        } else {
          percentMDX.append("iif(").append(hierName).append(".PREVMEMBER is ");
        }
        percentMDX.append("NULL, NULL, ");
        // MDX of Difference Part of Previous Year and Previous Quarter Percent
        // Change

        dMDX.append("(").append(labelOfDataItem);
        // In the year variant the current value tuple holds only the measure, with no
        // CURRENTMEMBER coordinate; the period variant pairs it with the current member.
        if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {

          dMDX.append(")");
        } else {
          dMDX.append(", ").append(hierName).append(".CURRENTMEMBER)");
        }

        // Difference

        dMDX.append(" - (").append(labelOfDataItem).append(", ");
        if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
          dMDX.append("ParallelPeriod(").append(hierUName).append(",1,").append(hierName)
              .append(".CURRENTMEMBER");
        } else {
          dMDX.append(hierName).append(".PREVMEMBER)");
        }

        if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
          dMDX.append("))");
        }
        dMDX.append(")");

        // End difference..

        percentMDX.append("( ( ").append(dMDX.toString()).append(") / (")
        .append(labelOfDataItem).append(", ");
        if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
          percentMDX.append("ParallelPeriod(").append(hierUName).append(",1,").append(hierName)
              .append(".CURRENTMEMBER");
        } else {
          // Previous Quarter

          percentMDX.append(hierName);
          percentMDX.append(".PREVMEMBER)");
        }

        if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
          percentMDX.append("))");
        }
        percentMDX.append(")");

        // End Previous Year and Previous Quarter Percent Change
        MDXExpression.append(percentMDX);

      } else if ((function.equals("CUMULATIVE"))) {

        // CUMULATIVE
        if (tcmExpress.getPeriod() == null) {
          // Without a period, members below the top level sum PeriodsToDate within their
          // hierarchy; at level 1 the sum runs from [All] instead, and an empty measure gives
          // NULL.
          StringBuilder cumulativeMDX = new StringBuilder();

          boolean addParen1 = false;
          boolean addParen2 = false;
          cumulativeMDX.append("iif(")
          .append(hierName)
          .append(".CURRENTMEMBER.level.ordinal > 1 ")
          .append(", AGGREGATE( CROSSJOIN( {PeriodsToDate(")
          .append(hierUName)
          .append(", ")
          .append(hierName)
          .append(
              ".CURRENTMEMBER)}, {").append(labelOfDataItem).append("} ) )")
              .append(", ")
              .append("iif(isempty(")
              .append(labelOfDataItem)
              .append(
                  "), NULL, ")
                  .append(
                      "AGGREGATE( CROSSJOIN( {PeriodsToDate( ")
                      .append(hierName).append(".[All],")
                      .append(hierName)
                      .append(".CURRENTMEMBER)}, {")
                      .append(labelOfDataItem)
                      .append("} ) )")
                      .append(" ))");
          // Both flags are always false, so these appends never run and the parentheses are
          // already balanced above.
          if (addParen1) {
            cumulativeMDX.append(" )");
          }
          if (addParen2) {
            cumulativeMDX.append(" )");
          }
          MDXExpression.append(cumulativeMDX);
        } else {
          // PERIOD Expression
          cummulate.append(MDXGenerationUtil.NEWLINE).append("MEMBER ")
          .append(olapValues.getMeasureCaption()).append(".[&#&")
          .append(nameOfExp).append("]")
          .append(" AS")
          .append(
              new StringBuffer().append(MDXGenerationUtil.NEWLINE)
              .append("     ").toString())
              .append("'iif(")
              .append(tcmExpress.getPeriod())
              .append(".Level.Ordinal < ")
              .append(hierName)
              .append(".CURRENTMEMBER.level.Ordinal, ")
              .append("AGGREGATE(Head(Descendants(")
              .append(
                  tcmExpress.getPeriod())
                  .append(", ")
                  .append(hierName)
                  .append(".CURRENTMEMBER.Level,SELF),1).Item(0):")
                  .append(hierName)
                  .append(".CURRENTMEMBER,")
                  .append(labelOfDataItem)
                  .append("), ")
                  .append("AGGREGATE(")
                  .append(tcmExpress.getPeriod())
                  .append(": Tail(Ancestors(")
                  .append(hierName)
                  .append(
                      ".CURRENTMEMBER, ")
                      .append(tcmExpress.getPeriod())
                      .append(".Level,SELF),1).Item(0),")
                      .append(labelOfDataItem)
                      .append("))'");

          // End Cummulate

          StringBuilder cumulativeMDX = new StringBuilder();
          // The visible expression only refers to the calculated member by name, and shows NULL
          // wherever the base measure is empty. Both places must keep the same [&#&name] text or
          // the reference will not resolve.
          cumulativeMDX.append("iif(").append("ISEMPTY(").append(labelOfDataItem)
          .append("), NULL,")

          .append(olapValues.getMeasureCaption()).append(".[&#&")
          .append(nameOfExp).append("])");

          MDXExpression.append(cumulativeMDX);
        }
      } else {
        // Very Bad Not Valid Function, log Error.
        Logger
        .error(
            IQDataServicesResourceBundle
            .getStringResource("TimeMeasureExpressionNoGoodFunction.txt"),
            TimeMeasureExpression.class);
        // Any function name other than the five handled above is rejected after logging.
        throw new GenerationException();
      }

    } else {
      // There is no Time Based Hierachy.
      throw new GenerationException(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoTimeHierarchy.txt"));
    }

    return MDXExpression.toString();
  }

  /**
   * Build the expression for a data item free hand.
   *
   * @param expression
   *          the expression or data item to build the MDX for
   * @param olapValues
   *          the OLAP values of the current generation
   * @return the MDX for the expression
   * @throws GenerationException
   *           if the expression is not a measure
   */
  private static String buildCoreExpression(ExpressionInterface expression,
      OLAPValues olapValues) throws GenerationException {
    String returnValue = "";
    try {
      // A raw measure gives its unique name. Constants, strings and prompts are resolved by value
      // through the data selection. A measure-structured data item is expanded by its expression.
      if (expression instanceof Measure) {
        String measureName = null;

        measureName = ((Measure) expression).getUniqueName();
        returnValue = measureName;
      } else if (expression instanceof ConstantExpression || expression instanceof StringExpression
          || expression instanceof Prompt) {
        returnValue = MDXGenerationUtil.getExpressionValue(expression,
            olapValues.getDataSelection());
      } else if (expression instanceof DataItem) {
        // Data Item Is it a measure data item, expression or constant
        if (((DataItem) expression).getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
          ExpressionInterface expr = ((DataItem) expression).getExpression();
          if ((expr instanceof ResourceAwareStringExpression)
              || (expr instanceof TimeExpressionMeasure)) {
            // Calculated and nested time measure expressions go to the shared generator, which
            // handles recursion and stored variables.
            returnValue = MDXGenerationUtil.buildCoreExpression((DataItem) expression, olapValues);
          } else {
            if (expr instanceof Measure) {
              String measureName = ((Measure) expr).getUniqueName();
              // A trailing space is added after the unique name in this branch only.
              returnValue = measureName + " ";
            } else {
              Object[] msgArgs2 = {
                  IQDataServicesResourceBundle
                      .getStringResource("MDXGenerationMeasureLevelNameException.txt") };
              Logger.error(expr.toString(), MDXGenerationUtil.class);
              ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
              throw new GenerationException(msF.toString());
            }
          }
        } else {
          // Data items whose structure is not a measure cannot appear in a measure tuple, so they
          // are rejected.
          Object[] msgArgs2 = { IQDataServicesResourceBundle
              .getStringResource("MDXGenerationMeasureLevelNameException.txt") };
          Logger.error(
              ((DataItem) expression).getStructure().toString(),
              MDXGenerationUtil.class);
          ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
          throw new GenerationException(msF.toString());
        }

      } else {
        // Log Error
        Object[] msgArgs2 = { IQDataServicesResourceBundle
            .getStringResource("MDXGenerationMeasureLevelNameException.txt") };
        Logger.error(expression.toString(), MDXGenerationUtil.class);
        ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
        throw new GenerationException(msF.toString());

      }
    } catch (MetadataException e) {
      Object[] msgArgs2 = { IQDataServicesResourceBundle
          .getStringResource("MDXGenerationMeasureLevelNameException.txt") };
      Logger.error(expression.toString(), MDXGenerationUtil.class);
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
      // The rethrow helper is expected to throw; if it returns, the method returns the empty
      // string it started with.
      MDXGenerationUtil.rethrowAsGenerationException(msF, e);
    }
    return returnValue;
  }
}
