package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps expression types to and from JDBC types, and answers questions about expressions.
 */
public class ExpressionUtil {

    /**
     * There are no instances; all members are static.
     */
    private ExpressionUtil() {
    }

    /**
     * The JDBC types (as Integers) that hold values of an expression type, the preferred one last;
     * null for a type that has none.
     */
    public static List getJdbcTypes(int expressionType) {
        int[] types;
        switch (expressionType) {
        case 1:
            types = new int[] { Types.BIT };
            break;
        case 2:
            // getExprType also maps TINYINT back to numeric, although it is not listed here.
            types = new int[] { Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.SMALLINT, Types.BIGINT,
                    Types.FLOAT, Types.REAL, Types.DOUBLE };
            break;
        case 3:
        // Format text (11) shares the character types. getExprType maps these back to 3, never to
        // 11.
        case 11:
            types = new int[] { Types.CHAR, Types.VARCHAR };
            break;
        case 4:
            types = new int[] { Types.DATE };
            break;
        case 5:
            types = new int[] { Types.TIME };
            break;
        case 6:
            types = new int[] { Types.TIMESTAMP };
            break;
        case 9:
            types = new int[] { Types.BOOLEAN };
            break;
        // Types 0, 7, 8 and any unknown type give null, not an empty list, so callers must check
        // for null.
        default:
            return null;
        }
        // A new list is built on each call, so callers may change it.
        List out = new ArrayList(types.length);
        for (int i = 0; i < types.length; i++) {
            out.add(Integer.valueOf(types[i]));
        }
        return out;
    }

    /** The expression type of values of a JDBC type; 0 when there is none. */
    public static int getExprType(int jdbcType) {
        switch (jdbcType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
            return 3;
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return 2;
        case Types.DATE:
            return 4;
        case Types.TIME:
            return 5;
        case Types.TIMESTAMP:
            return 6;
        case Types.BIT:
            return 1;
        case Types.BOOLEAN:
            return 9;
        default:
            return 0;
        }
    }

    /** Whether the prompt asks for a range of values rather than for values. */
    public static boolean isRangePrompt(Prompt prompt) {
        // A null prompt is not a range prompt.
        return prompt != null && prompt.getPromptDefinition() instanceof BaseDefinitionRangeInterface;
    }
}
