/*
 * Checks what the expression editor offers for a server kind: the function tree's categories with
 * the insert text of their functions, and the operation list, whose insert texts must come back
 * unchanged through the predicate parser. The catalogue helper flattens a tree model into one
 * string per category, so a whole tree compares as a list. Each test builds its own tree or list
 * from a kind tag and shares no state.
 */
package com.ralnoro.expressions.visuals;

import static org.junit.Assert.assertEquals;

import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.TreeModel;

import org.junit.Test;

public class DefaultFunctionTreeTest {

    /** Each category as "label: the insert text of its functions". */
    private static List catalogue(TreeModel tree) {
        List out = new ArrayList();
        Object root = tree.getRoot();
        for (int i = 0; i < tree.getChildCount(root); i++) {
            FunctionNode category = (FunctionNode) tree.getChild(root, i);
            StringBuffer sb = new StringBuffer(category.getDisplayName()).append(":");
            for (int j = 0; j < category.getChildCount(); j++) {
                sb.append(' ').append(((FunctionNode) category.getChildAt(j)).getFunctionFormat().getInsertText());
            }
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    public void catalogueListsTheFunctionsOfTheServerKind() {
        assertEquals(Arrays.asList(new String[] { "Aggregate: AVG(numeric) COUNT(value) MAX(value) MIN(value) SUM(numeric)" }),
                catalogue(new DefaultFunctionTree("MDX")));
        List sql = catalogue(new DefaultFunctionTree("SQL"));
        // The SQL tree has four categories; index 1 is the character functions, checked below in
        // tree order.
        assertEquals(4, sql.size());
        assertEquals("Character: UPCASE(text) LOWCASE(text) LEFT(text) TRIM(text) STRIP(text) SUBSTR(text, position, length)",
                sql.get(1));
    }

    @Test
    public void everyOperationIsOneTheParserReads() {
        String[] tags = { "SQL", "MDX" };
        // Expected count of null entries in each operation list, by position in tags: four for
        // SQL, two for MDX.
        int[] separators = { 4, 2 };
        for (int t = 0; t < tags.length; t++) {
            DefaultOperationList operations = new DefaultOperationList(tags[t]);
            int nulls = 0;
            for (int i = 0; i < operations.getSize(); i++) {
                Operation operation = (Operation) operations.getElementAt(i);
                if (operation == null) {
                    nulls++;
                } else {
                    String text = operation.getInsertText();
                    // Parsing the insert text as a predicate and printing it must give back the
                    // same text, so any operation the parser rewrites fails here.
                    assertEquals(text, ParserUtil.parsePredicate(text, false, true, false, false).toString());
                }
            }
            // Null entries are counted, not parsed, so the list's size is operations plus these
            // nulls.
            assertEquals(separators[t], nulls);
        }
    }
}
