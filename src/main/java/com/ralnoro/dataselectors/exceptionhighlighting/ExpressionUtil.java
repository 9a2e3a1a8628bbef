package com.ralnoro.dataselectors.exceptionhighlighting;

import com.ralnoro.rpf.data.Level;
import com.ralnoro.rpf.exception.ParseException;
import com.ralnoro.rpf.expr.ExpressionBuilderFactory;
import com.ralnoro.rpf.expr.ExpressionBuilderInterface;
import com.ralnoro.rpf.expr.ExpressionElementInterface;
import com.ralnoro.rpf.expr.ExpressionInterface;
import com.ralnoro.rpf.expr.ExpressionUtilInterface;
import com.ralnoro.rpf.expr.PrimitiveInterface;
import com.ralnoro.rpf.expr.SerializationException;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to build an expression object, retrieve the measure used, the
 * condition operator used, the value of the right side of the condition and the
 * levels used in the condition.
 */
public class ExpressionUtil {

  /**
   * Main method, for testing purpose.
   */
  public static void main(String[] args) {
    ArrayList levelList = new ArrayList();
    levelList.add("[D].[H].[L]");
    levelList.add("[D].[H].[L2]");
    levelList.add("[D2].[H2].[L2]");
    levelList.add("[D3].[H].[L1]");
    levelList.add("[D3].[H].[L2]");
    levelList.add("[D3].[H].[L3]");
    levelList.add("[D4].[H].[L1]");
    ArrayList simplifiedLevels = new ArrayList();
    simplifiedLevels.add("[D].[H].[L]");
    simplifiedLevels.add("[D2].[H2].[L]");

    ExpressionInterface rightExpression;
    rightExpression = ExpressionUtil.simpleExpression("$w", "<=", "555");
    ExpressionUtil.printExpression(rightExpression);
    rightExpression = ExpressionUtil.simpleExpression("$w", "<=", "40", simplifiedLevels);
    ExpressionUtil.printExpression(rightExpression);
    rightExpression = ExpressionUtil.simpleExpression("$w", "<=", "40", levelList);
    ExpressionUtil.printExpression(rightExpression);
    rightExpression = ExpressionUtil.betweenExpression("$w", "10", "555");
    ExpressionUtil.printExpression(rightExpression);
    rightExpression = ExpressionUtil.betweenExpression("$w", "10", "555", levelList);
    ExpressionUtil.printExpression(rightExpression);

    System.exit(1);
  }

  private static void printExpression(ExpressionInterface expr) {
    try {
      String exprString = null;
      exprString = expr.getExpressionString();
      System.out.println("");
      System.out.println("---------------------------------------");
      System.out.println("Expression=" + exprString);
      System.out.println("SimplifiedExpression=" + simplifyExpression(exprString));
      System.out.println("Measure=" + ExpressionUtil.getMeasure(exprString));
      if (ExpressionUtil.isBetweenCondition(exprString)) {
        System.out.println("Condition=Between");
        System.out.println("MinValue=" + ExpressionUtil.getMinValue(exprString));
        System.out.println("MaxValue=" + ExpressionUtil.getMaxValue(exprString));
      } else {
        System.out.println("Condition=" + ExpressionUtil.getCondition(exprString));
        System.out.println("Value=" + ExpressionUtil.getValue(exprString));
      }
      System.out.println("Levels=" + ExpressionUtil.getLevels(exprString));
      System.out.println("---------------------------------------");
      System.out.println("");
    }
    catch (SerializationException e) {
      LoggerRepository.getLogger(ExpressionUtil.class.getName(), null).error(e.getMessage(), e);
            }
    catch (ParseException e) {
      LoggerRepository.getLogger(ExpressionUtil.class.getName(), null).error(e.getMessage(), e);
            }
  }

  /**
   * Builds an expression between two numbers without involving any hierarchy.
   * 
   * @param varName
   *        The name of the measure, preceded by "$"
   * @param minValue
   *        The value of the low value.
   * @param maxValue
   *        The value of the high value.
   * @return The expression
   */
  public static ExpressionInterface betweenExpression(String varName, String minValue, String maxValue) {
    return betweenExpression(varName, minValue, maxValue, null);
  }

  /**
   * Builds an expression between two numbers involving one or several
   * hierarchies.
   * 
   * @param varName
   *        The name of the measure, preceded by '$'
   * @param minValue
   *        The value of the left variable.
   * @param maxValue
   *        The value of the right variable.
   * @param levels
   *        The list of the unique levels names involved in the condition, This
   *        list will be used to check the "all" for each level involved (i.e.
   *        [] or [].[] or [].[].[])
   * @return The expression
   */
  public static ExpressionInterface betweenExpression(String varName, String minValue, String maxValue, List levels) {
    // Builds one bracketed min/max test per level combination and ORs them left to right, so three
    // combinations give ((c1 || c2) || c3). With zero or one combination a single unbracketed AND
    // is returned instead.
    ExpressionInterface rightExp = null;
    ExpressionBuilderInterface builder = ExpressionBuilderFactory.getExpressionBuilder();
    ArrayList levelValuesList = new ArrayList();
    if (levels != null && levels.size() > 0) {
      levelValuesList = (ArrayList)generateCombinations(getLevelMap(levels));
    }
    ArrayList levelValues = null;
    if (levelValuesList.size() > 1) {
      Iterator levelIter = levelValuesList.iterator();
      ExpressionInterface[] rightValues = new ExpressionInterface[2];
      int inc = 0;
      while (levelIter.hasNext()) {
        // The counter is 1-based: the first two terms are held until the second arrives so the OR
        // can be built from a pair, and each later term is ORed onto the running result.
        inc++;
        levelValues = (ArrayList)levelIter.next();
        PrimitiveInterface leftVar1 = builder.newVariable(getVarName(varName), levelValues);
        PrimitiveInterface leftVar2 = builder.newVariable(getVarName(varName), levelValues);
        PrimitiveInterface rightMinVar = null;
        // A bound starting with "$" is a measure name taken at the same levels; any other bound
        // must parse as a Double, or NumberFormatException is thrown.
        if (getVarName(minValue) != null) {
          rightMinVar = builder.newVariable(getVarName(minValue), levelValues);
        } else {
          rightMinVar = builder.newNumber(new Double(minValue));
        }
        PrimitiveInterface rightMaxVar = null;
        if (getVarName(maxValue) != null) {
          rightMaxVar = builder.newVariable(getVarName(maxValue), levelValues);
        } else {
          rightMaxVar = builder.newNumber(new Double(maxValue));
        }
        // The parentheses keep each AND pair grouped inside the OR chain; simplifyExpression and
        // getLevels rely on this "||" of "(" shape to find the first pair and walk every
        // combination.
        ExpressionInterface temp = builder.paren(builder.and(ExpressionUtil.simpleExpression(leftVar1, ">=",
          rightMinVar), ExpressionUtil.simpleExpression(leftVar2, "<=", rightMaxVar)));
        if (inc == 1 || inc == 2) {
          rightValues[inc - 1] = temp;
        }
        if (inc == 2) {
          rightExp = builder.or(rightValues[0], rightValues[1]);
        }
        if (inc > 2) {
          rightExp = builder.or(rightExp, temp);
        }
      }

    } else {
      // A single combination still gives the variables their levels. With no levels, levelValues
      // stays null and the variables carry no level qualification.
      if (levelValuesList.size() == 1) {
        levelValues = (ArrayList)levelValuesList.get(0);
      }
      PrimitiveInterface leftVar1 = builder.newVariable(getVarName(varName), levelValues);
      PrimitiveInterface leftVar2 = builder.newVariable(getVarName(varName), levelValues);
      PrimitiveInterface rightMinVar = null;
      if (getVarName(minValue) != null) {
        rightMinVar = builder.newVariable(getVarName(minValue), levelValues);
      } else {
        rightMinVar = builder.newNumber(new Double(minValue));
      }
      PrimitiveInterface rightMaxVar = null;
      if (getVarName(maxValue) != null) {
        rightMaxVar = builder.newVariable(getVarName(maxValue), levelValues);
      } else {
        rightMaxVar = builder.newNumber(new Double(maxValue));
      }
      rightExp = builder.and(ExpressionUtil.simpleExpression(leftVar1, ">=", rightMinVar), ExpressionUtil
        .simpleExpression(leftVar2, "<=", rightMaxVar));
    }
    return rightExp;
  }

  /**
   * Builds a simple expression of the form left condition right" (i.e. x>5;
   * x==15)
   * 
   * @param leftVarName
   *        The left variable. Must start with "$".
   * @param condition
   *        The condition operator.
   * @param rightVarName
   *        The right variable or value.
   * @return The expression
   */
  public static ExpressionInterface simpleExpression(String leftVarName, String condition, String rightVarName) {
    return simpleExpression(leftVarName, condition, rightVarName, null);
  }

  /**
   * Builds a simple expression of the form left condition right" (i.e. x>5;
   * x==15)
   * 
   * @param leftVarName
   *        The left variable. Must start with "$" only if levels exist.
   * @param condition
   *        The condition operator.
   * @param rightVarName
   *        The right variable or value. Must start with "$" only if levels exist.
   * @param levels
   *        The list of the unique levels names involved in the condition, This
   *        list will be used to check the "all" for each level involved (i.e.
   *        [] or [].[] or [].[].[])
   * @return The expression
   */
  public static ExpressionInterface simpleExpression(String leftVarName, String condition, String rightVarName, List levels) {
    // Same ORing scheme as betweenExpression, but without the parentheses around each term.
    ExpressionInterface rightExp = null;
    ExpressionBuilderInterface builder = ExpressionBuilderFactory.getExpressionBuilder();
    ArrayList levelValuesList = new ArrayList();
    if (levels != null && levels.size() > 0) {
      levelValuesList = (ArrayList)generateCombinations(getLevelMap(levels));
    }
    ArrayList levelValues = null;
    if (levelValuesList.size() > 1) {
      Iterator levelIter = levelValuesList.iterator();
      ExpressionInterface[] rightValues = new ExpressionInterface[2];
      int inc = 0;
      while (levelIter.hasNext()) {
        inc++;
        levelValues = (ArrayList)levelIter.next();
        PrimitiveInterface leftVar = builder.newVariable(getVarName(leftVarName), levelValues);
        PrimitiveInterface rightVar = null;
        // "==missing" has no right operand, so rightVarName is not read or parsed at all for it.
        if (!condition.equals("==missing")) {
          if (getVarName(rightVarName) != null) {
            rightVar = builder.newVariable(getVarName(rightVarName), levelValues);
          } else {
            rightVar = builder.newNumber(new Double(rightVarName));
          }
        }
        ExpressionInterface temp = simpleExpression(leftVar, condition, rightVar);
        if (inc == 1 || inc == 2) {
          rightValues[inc - 1] = temp;
        }
        if (inc == 2) {
          rightExp = builder.or(rightValues[0], rightValues[1]);
        }
        if (inc > 2) {
          rightExp = builder.or(rightExp, temp);
        }
      }
    } else {
      if (levelValuesList.size() == 1) {
        levelValues = (ArrayList)levelValuesList.get(0);
      }
      PrimitiveInterface leftVar = builder.newVariable(getVarName(leftVarName), levelValues);
      PrimitiveInterface rightVar = null;
      if (!condition.equals("==missing")) {
        if (getVarName(rightVarName) != null) {
          rightVar = builder.newVariable(getVarName(rightVarName), levelValues);
        } else {
          rightVar = builder.newNumber(new Double(rightVarName));
        }
      }
      rightExp = simpleExpression(leftVar, condition, rightVar);
    }
    return rightExp;
  }

  /**
   * An operator outside the listed set returns null rather than failing.
   */
  public static ExpressionInterface simpleExpression(PrimitiveInterface leftVar, String condition, PrimitiveInterface rightVar) {
    ExpressionInterface exp = null;
    ExpressionBuilderInterface builder = ExpressionBuilderFactory.getExpressionBuilder();
    if (condition.equals("=="))
      exp = builder.eq(leftVar, rightVar);
    else if (condition.equals(">"))
      exp = builder.gt(leftVar, rightVar);
    else if (condition.equals(">="))
      exp = builder.ge(leftVar, rightVar);
    else if (condition.equals("<"))
      exp = builder.lt(leftVar, rightVar);
    else if (condition.equals("<="))
      exp = builder.le(leftVar, rightVar);
    else if (condition.equals("!="))
      exp = builder.ne(leftVar, rightVar);
    else if (condition.equals("==missing"))
      exp = builder.eq(leftVar, builder.newMissing());

    return exp;
  }

  /**
   * Returns the name without the leading "$", or null when there is no "$". An empty string gives
   * null, and a null argument throws NullPointerException.
   */
  private static String getVarName(String var) {
    if (var.length() > 0 && var.charAt(0) == '$')
      return var.substring(1);
    else
      return null;
  }

  /**
   * Calculates every combination of levels (for a hierarchy in a dimension we
   * have "All of it" plus the levels and for a dimension we have "All of it"
   * plus the different hierarchies). This list is then used to check the "all"
   * for each level involved. (i.e. [] or [].[] or [].[].[])
   * 
   * @param levelsMap
   *        The Map containing all the levels involved in the condition. They are
   *        grouped by dimension and hierachy.
   * @return The list of all the combinations of levels involved.
   */
  private static List generateCombinations(Map levelsMap) {
    // The map's insertion order fixes the order of levels within each combination. An empty map
    // makes index 0 throw, which is why the callers skip this when the level list is empty.
    Object[] allLevelsArray = levelsMap.values().toArray();
    List results = new ArrayList();

    // Each combination takes one level from every dimension+hierarchy group. Groups of sizes 2, 1
    // and 3 give 2*1*3 = 6 combinations.
    List list1 = (List)allLevelsArray[0];
    for (int x = 0; x < list1.size(); x++) {
      Level lev = (Level)list1.get(x);
      List dummyList = new ArrayList();
      dummyList.add(lev);
      generateCombinations(1, allLevelsArray, dummyList, results);
    }
    return results;
  }

  /**
   * Calculates every combination of levels (for a hierarchy, it is done between
   * "All of it" and/or every level, for a dimension, between "All of it" and/or
   * every hierarchy involved).
   * 
   * @param index
   *        The current index of the array of levels.
   * @param allLevelsArray
   *        The array of all levels involved, grouped by dimension+hierarchy.
   * @param curSet
   *        The current combination.
   * @param results
   *        The list of all the current combinations.
   */
  private static void generateCombinations(int index, Object[] allLevelsArray, List curSet, List results) {
    // With a single group, each one-element list from the caller is already a complete
    // combination.
    if (allLevelsArray.length == 1) {
      results.add(curSet);
    } else if (index == (allLevelsArray.length - 1)) {
      // If found the last array of levels, use it to create the last strings of
      // combinations.
      List list1 = (List)allLevelsArray[index];
      for (int x = 0; x < list1.size(); x++) {
        // The prefix is copied for every branch, so sibling combinations never share a list.
        List newCurSet = new ArrayList(curSet);
        newCurSet.add(list1.get(x));
        results.add(newCurSet);
      }
    } else {
      // Call the same method recursively with every other lists of levels.
      List list = (List)allLevelsArray[index];
      for (int x = 0; x < list.size(); x++) {
        Level lev = (Level)list.get(x);
        List newCurSet = new ArrayList(curSet);
        newCurSet.add(lev);
        generateCombinations(index + 1, allLevelsArray, newCurSet, results);
      }
    }
  }

  /**
   * Order the levels in a Map. Grouped by dimension+hierarchy and ordered by
   * depth.
   * 
   * @param levels
   *        The unordered list of unique names of levels. This contains all the
   *        levels for all the dimension+hierarchy.
   * @return A Map containing the levels, grouped by dimension+hierarchy and the
   *         list is ordered by depth.
   */
  public static Map getLevelMap(List levels) {
    // A LinkedHashMap keeps the groups in first-seen order, so generated combinations stay in a
    // predictable order. Levels within a group stay in input order; nothing here sorts them by
    // depth.
    Map levelsMap = new LinkedHashMap();
    Iterator levelIter = levels.iterator();
    while (levelIter.hasNext()) {
      // We get the dimension, hierarchy and level names.
      String level = (String)levelIter.next();
      String dimension = ExceptionHighlightingUtil.getDimensionName(level);
      String hierarchy = ExceptionHighlightingUtil.getHierarchyName(level);
      String levelDepth = ExceptionHighlightingUtil.getLevelName(level);
      Level lev = new Level(dimension, hierarchy, levelDepth);
      // The key is "dimension_hierarchy". Levels of the same hierarchy share a group, while the
      // same hierarchy name under another dimension gets its own group.
      Object key = new StringBuffer().append(dimension).append("_").append(hierarchy).toString();
      List list1 = (List)levelsMap.get(key);
      if (list1 == null) {
        list1 = new ArrayList();
        levelsMap.put(key, list1);
      }
      list1.add(lev);
    }
    return levelsMap;
  }

  /**
   * Analyze an expression and check if it is a "Between" condition.
   * 
   * @param exprString
   *        The String representation of the expression.
   * @return True if it is a "between" condition.
   * @throws ParseException
   */
  public static boolean isBetweenCondition(String exprString) throws ParseException {
    ExpressionInterface expr = ExpressionBuilderFactory.createExpression(simplifyExpression(exprString));
    ExpressionElementInterface left = expr.getLeftExpression();
    // A between expression has an AND at its root, so its left side is a subexpression (the ">="
    // test). A simple comparison has a plain variable on the left.
    return (left.hasChildren()) ? true : false;
  }

  /**
   * Return the condition operator used in the expression.
   * 
   * @param exprString
   *        The String representation of the expression.
   * @return The condition operator used in the expression.
   * @throws ParseException
   */
  public static String getCondition(String exprString) throws ParseException {
    ExpressionInterface expr = ExpressionBuilderFactory.createExpression(simplifyExpression(exprString));
    // For a between expression this returns the AND operator, not a comparison, so callers check
    // isBetweenCondition first.
    return expr.getOperator();
  }

  /**
   * Return the measure used in the expression.
   * 
   * @param exprString
   *        The String representation of the expression.
   * @return The measure used in the expression.
   * @throws ParseException
   */
  public static String getMeasure(String exprString) throws ParseException {
    ExpressionInterface expr = ExpressionBuilderFactory.createExpression(simplifyExpression(exprString));
    ExpressionElementInterface left = expr.getLeftExpression();
    if (left.hasChildren()) {
      left = ((ExpressionInterface)left).getLeftExpression();
    }
    return getElementValue(left);
  }

  /**
   * Return value on the right side of the expression.
   * 
   * @param exprString
   *        The String representation of the expression.
   * @return The value on the right side of the expression.
   * @throws ParseException
   */
  public static String getValue(String exprString) throws ParseException {
    ExpressionInterface expr = ExpressionBuilderFactory.createExpression(simplifyExpression(exprString));
    ExpressionElementInterface left = expr.getLeftExpression();
    ExpressionElementInterface right = null;
    if (left.hasChildren()) {
      right = ((ExpressionInterface)left).getRightExpression();
    } else {
      right = expr.getRightExpression();
    }
    return getElementValue(right);
  }

  /**
   * Returns value for the minimum value in a "between" expression.
   * 
   * @param exprString
   *        The String representation of the expression.
   * @return The minimum value for a "between" expression.
   * @throws ParseException
   */
  public static String getMinValue(String exprString) throws ParseException {
    ExpressionInterface expr = ExpressionBuilderFactory.createExpression(simplifyExpression(exprString));
    ExpressionElementInterface left = expr.getLeftExpression();
    // This assumes a between shape: the left child is the ">=" test and its right side is the
    // lower bound. A simple comparison fails the cast.
    left = ((ExpressionInterface)left).getRightExpression();
    return getElementValue(left);
  }

  /**
   * Returns value for the maximum value in a "between" expression.
   * 
   * @param exprString
   *        The String representation of the expression.
   * @return The maximum value for a "between" expression.
   * @throws ParseException
   */
  public static String getMaxValue(String exprString) throws ParseException {
    ExpressionInterface expr = ExpressionBuilderFactory.createExpression(simplifyExpression(exprString));
    ExpressionElementInterface right = expr.getRightExpression();
    // The right child is the "<=" test, and its right side is the upper bound.
    right = ((ExpressionInterface)right).getRightExpression();
    return getElementValue(right);
  }

  /**
   * Returns a list of all levels used in the expression (without duplication),
   * in the format "[Dimension].[Hierarachy].[Level]".
   * 
   * @param exprString
   *        The String representation of the expression.
   * @return The list of levels used in the expression.
   * @throws ParseException
   */
  public static List getLevels(String exprString) throws ParseException {
    ArrayList results = new ArrayList();
    ExpressionInterface expr = ExpressionBuilderFactory.createExpression(exprString);
    // An unchanged string means there was no OR chain, so one term holds all the levels. Otherwise
    // every ORed term is walked so that the levels from each combination are included.
    if (exprString.equals(simplifyExpression(exprString))) {
      ExpressionElementInterface left = expr.getLeftExpression();
      if (left.hasChildren()) {
        left = ((ExpressionInterface)left).getLeftExpression();
      }
      Iterator levels = ExpressionBuilderFactory.getExpressionUtil().getLevels(left).iterator();
      while (levels.hasNext()) {
        Level lev = (Level)levels.next();
        results.add("[" + lev.getDimension() + "].[" + lev.getHierarchy() + "].[" + lev.getLevel() + "]");
      }
    } else {
      // Keying by the formatted name removes duplicates across terms. HashMap does not keep their
      // order.
      HashMap levels = new HashMap();
      getLevels(expr, levels);
      results.addAll(levels.values());
    }
    return results;
  }

  private static void getLevels(ExpressionInterface expr, Map levels) {
    // "(" is the paren wrapper produced by betweenExpression; its content sits on the left side.
    if (expr.getOperator().equals("(")) {
      getLevels((ExpressionInterface)expr.getLeftExpression(), levels);
    } else if (expr.getOperator().equals("||")) {
      getLevels((ExpressionInterface)expr.getLeftExpression(), levels);
      getLevels((ExpressionInterface)expr.getRightExpression(), levels);
    } else {
      ExpressionElementInterface left = expr.getLeftExpression();
      if (left.hasChildren()) {
        left = ((ExpressionInterface)left).getLeftExpression();
      }
      Iterator leftLevelIter = ExpressionBuilderFactory.getExpressionUtil().getLevels(left).iterator();
      while (leftLevelIter.hasNext()) {
        Level lev = (Level)leftLevelIter.next();
        String level = "[" + lev.getDimension() + "].[" + lev.getHierarchy() + "].[" + lev.getLevel() + "]";
        levels.put(level, level);
      }
    }
  }

  /**
   * Get the String representation of an expression element.
   * 
   * @param elt
   *        The expression element.
   * @return The String representation of the expression element.
   */
  public static String getElementValue(ExpressionElementInterface elt) {
    String value = null;
    ExpressionUtilInterface exprUtil = ExpressionBuilderFactory.getExpressionUtil();
    // if its variable extract the column name and wrap it with $.
    if (elt.getType() == 18) {
      value = "$" + exprUtil.getVariable(elt).getName();
    } else {
      // else get the string representation of the element.
      try {
        value = elt.getExpressionString();
      } catch (SerializationException e) {
        LoggerRepository.getLogger(ExpressionUtil.class.getName(), null).error(e.getMessage(), e);
      }
    }
    return value;
  }

  /**
   * Some of the RPF methods don't work if there different levels in an
   * expression. This converts and unbalanced expression into a balanced one.
   * 
   * @param exprString
   *        String representation of the expression.
   * @return The simplified expression (if necessary).
   */
  private static String simplifyExpression(String exprString) {
    // On a parse or serialization failure the original string is returned unchanged.
    String results = exprString;
    ExpressionInterface expr = null;
    try {
      expr = ExpressionBuilderFactory.createExpression(exprString);
      // if its or expr. get the left child
      if ((expr != null) && (expr.getOperator().equals("||"))) {
        // Descends the left spine of the OR chain to its first term, so the RPF calls only see one
        // level combination. The check compares the operator's content against the string "&&".
        while ((expr.getLeftExpression().hasChildren()) && !"&&".equals(expr.getOperator())) {
          expr = (ExpressionInterface)expr.getLeftExpression();
        }
        results = expr.getExpressionString();
      }
    }

    catch (ParseException e) {
      LoggerRepository.getLogger(ExpressionUtil.class.getName(), null).error(e.getMessage(), e);
    }

    catch (SerializationException e) {
      LoggerRepository.getLogger(ExpressionUtil.class.getName(), null).error(e.getMessage(), e);
    }
    return results;
  }

}
