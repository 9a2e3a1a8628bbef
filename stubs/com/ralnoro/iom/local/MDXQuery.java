/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SASIOMDefs.GenericError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * An MDX SELECT statement read against the cubes of a session: its axes as lists of tuples (each
 * a list of members), the member properties each axis asks for, its slicer and whether empty
 * tuples are dropped. Sets may be member lists, named sets, X.MEMBERS, X.ALLMEMBERS, X.CHILDREN,
 * X.LAG(n), X.LEAD(n), X.DEFAULTMEMBER, CROSSJOIN, UNION, EXCEPT, INTERSECT, HIERARCHIZE, ORDER,
 * TOPCOUNT, BOTTOMCOUNT, HEAD, TAIL, DRILLDOWNMEMBER, DESCENDANTS (of a member, at or AFTER a
 * level), FILTER (by a tuple's cell compared with a
 * number, else kept whole), OPENINGPERIOD, CLOSINGPERIOD, ADDPARENTS (the total tuples: TOTALS
 * the top ancestors, SUBTOTALS the others, else all; POST after the tuples under them, else
 * before), VISUALTOTALS (the ancestors in the set total the members of the set under them) and
 * PARENTTOTALS (the ancestors keep their cube values). A WITH clause may define named sets,
 * SET [X] AS '{...}', and calculated measures, MEMBER [Measures].[X] AS 'formula': numbers,
 * members and tuples joined by + - * / and parentheses. The values come from the facts that the
 * session's filters (FILTERED_TOTAL) keep.
 */
class MDXQuery {

    final MDXServer.Session session;
    final List properties = new ArrayList();  // per axis: List of the property paths asked for
    java.util.Collection filters = new ArrayList(); // the session's filters of the cube: Lists of members
    final Map namedSets = new HashMap();       // name (upper case) -> List of tuples
    String cubeName;
    final List axes = new ArrayList();        // List of List (tuples) of List (members)
    final List axisNumbers = new ArrayList(); // Integer
    final List nonEmpty = new ArrayList();    // Boolean
    List slicer = new ArrayList();             // members
    CubeData cube;
    boolean drillThrough;
    final Map calculated = new HashMap();      // unique name (upper case) -> CubeData.Member
    final Map formulas = new HashMap();        // calculated CubeData.Member -> List of tokens, members resolved

    private List tokens;
    private int pos;

    MDXQuery(MDXServer.Session session) {
        this.session = session;
    }

    void parse(String text) throws GenericError {
        tokens = tokenize(text);
        pos = 0;
        if (peekIs("DRILLTHROUGH")) {
            next();
            drillThrough = true;
        }
        int withStart = -1;
        if (peekIs("WITH")) {
            next();
            withStart = pos;
            while (pos < tokens.size() && !peekIs("SELECT")) {
                next();
            }
        }
        expect("SELECT");
        // the axes are parsed after the cube is known: remember where they start
        int axesStart = pos;
        int depth = 0;
        while (pos < tokens.size() && !(depth == 0 && peekIs("FROM"))) {
            String t = next();
            depth += isOpen(t) ? 1 : isClose(t) ? -1 : 0;
        }
        expect("FROM");
        cubeName = strip(next());
        cube = session.cube(cubeName);
        filters = session.filters(cube.name);
        int end = pos;
        if (withStart >= 0) {
            pos = withStart;
            calculatedMembers();
            pos = end;
        }
        if (peekIs("WHERE")) {
            next();
            List set = set();
            // Only the first tuple of a set given in WHERE becomes the slicer, while MDX
            // aggregates the cells over all the tuples of such a set.
            slicer = set.isEmpty() ? new ArrayList() : (List) set.get(0);
        }
        pos = axesStart;
        while (pos < end && !peekIs("FROM")) {
            boolean dropEmpty = false;
            if (peekIs("NON")) {
                next();
                expect("EMPTY");
                dropEmpty = true;
            }
            List tuples = set();
            List asked = new ArrayList();
            if (peekIs("DIMENSION")) {
                next();
                expect("PROPERTIES");
                asked.add(readPath());
                while (peekIs(",")) {
                    next();
                    asked.add(readPath());
                }
            }
            properties.add(asked);
            expect("ON");
            String axis = next().toUpperCase();
            int number;
            if (axis.equals("COLUMNS")) {
                number = 0;
            } else if (axis.equals("ROWS")) {
                number = 1;
            } else if (axis.equals("PAGES")) {
                number = 2;
            } else if (axis.equals("AXIS")) {
                expect("(");
                number = Integer.parseInt(next());
                expect(")");
            } else {
                number = Integer.parseInt(axis);
            }
            axes.add(tuples);
            axisNumbers.add(Integer.valueOf(number));
            nonEmpty.add(Boolean.valueOf(dropEmpty));
            if (peekIs(",")) {
                next();
            }
        }
    }

    /**
     * Reads the SET [X] AS '{...}' and MEMBER [Measures].[X] AS 'formula' [, property = value ...]
     * definitions of a WITH clause.
     */
    private void calculatedMembers() throws GenericError {
        while (peekIs("MEMBER") || peekIs("SET")) {
            boolean set = next().equalsIgnoreCase("SET");
            String name = readPath();
            expect("AS");
            String formula = next();
            if (set && formula.startsWith("'")) {
                int end = pos;
                List saved = tokens;
                tokens = tokenize(formula.substring(1, formula.length() - 1));
                pos = 0;
                namedSets.put(name.toUpperCase(), set());
                tokens = saved;
                pos = end;
                continue;
            }
            CubeData.Dimension measures = (CubeData.Dimension) cube.dimensions.get("MEASURES");
            if (measures == null || !name.toUpperCase().startsWith(CubeData.MEASURES.toUpperCase() + ".")
                    || !formula.startsWith("'")) {
                throw new GenericError("Only calculated measures defined in quotes are known to this OLAP server: " + name);
            }
            String label = CubeData.lastSegment(name);
            CubeData.Member member = new CubeData.Member((CubeData.Level) measures.hierarchy.levels.get(1), name, label, label, 3, null);
            int end = pos;
            List saved = tokens;
            tokens = tokenize(formula.substring(1, formula.length() - 1));
            List resolved = new ArrayList();
            for (pos = 0; pos < tokens.size();) {
                resolved.add(peek().startsWith("[") ? (Object) member(readPath()) : next());
            }
            tokens = saved;
            pos = end;
            formulas.put(member, resolved);
            calculated.put(name.toUpperCase(), member);
            while (peekIs(",")) {
                next();
                next();
                expect("=");
                next();
            }
        }
    }

    /** @return a set: a list of tuples, each a list of members */
    private List set() throws GenericError {
        String t = peek();
        List result;
        if (t.equals("{")) {
            next();
            result = new ArrayList();
            while (!peekIs("}")) {
                List part = set();
                if (peekIs(":")) { // a range of members of one level: first : last
                    next();
                    CubeData.Member first = single(part);
                    List members = first.level.members;
                    int from = members.indexOf(first);
                    int to = members.indexOf(single(set()));
                    part = new ArrayList();
                    for (int i = from; i >= 0 && i <= to; i++) {
                        part.add(Collections.singletonList(members.get(i)));
                    }
                }
                result.addAll(part);
                if (peekIs(",")) {
                    next();
                }
            }
            next();
        } else if (t.equals("(")) {
            next();
            List tuple = new ArrayList();
            while (!peekIs(")")) {
                List part = set();
                if (!part.isEmpty()) {
                    tuple.addAll((List) part.get(0));
                }
                if (peekIs(",")) {
                    next();
                }
            }
            next();
            result = new ArrayList();
            result.add(tuple);
        } else if (t.startsWith("[") || peekFunction() == null) {
            result = path();
        } else {
            result = function(next().toUpperCase());
        }
        return result;
    }

    private String peekFunction() {
        return pos + 1 < tokens.size() && tokens.get(pos + 1).equals("(") ? peek() : null;
    }

    private List function(String name) throws GenericError {
        expect("(");
        List args = new ArrayList();
        List result;
        if (name.equals("CROSSJOIN")) {
            List a = set();
            expect(",");
            // Sets after the second are skipped here, while MDX CROSSJOIN joins any number of
            // sets.
            List b = set();
            result = new ArrayList();
            for (Iterator i = a.iterator(); i.hasNext();) {
                List ta = (List) i.next();
                for (Iterator j = b.iterator(); j.hasNext();) {
                    List tuple = new ArrayList(ta);
                    tuple.addAll((List) j.next());
                    result.add(tuple);
                }
            }
        } else if (name.equals("UNION") || name.equals("EXCEPT") || name.equals("INTERSECT")) {
            List a = set();
            expect(",");
            List b = set();
            skipRest();
            LinkedHashSet s = new LinkedHashSet(a);
            if (name.equals("UNION")) {
                s.addAll(b);
            } else if (name.equals("EXCEPT")) {
                s.removeAll(b);
            } else {
                s.retainAll(b);
            }
            return new ArrayList(s);
        } else if (name.equals("FILTER")) {
            result = set();
            int start = pos;
            try {
                // FILTER(set, (tuple) op number): the tuples whose cell at the tuple compares so
                expect(",");
                List measure = (List) set().get(0);
                String op = next();
                if (peekIs("=") || peekIs(">")) {
                    op += next();
                }
                String number = next();
                if (peekIs(".")) {
                    number += next() + next();
                }
                double limit = Double.parseDouble(number);
                expect(")");
                if (!java.util.Arrays.asList(new String[] { "<", ">", "=", "<=", ">=", "<>" }).contains(op)) {
                    throw new GenericError(op);
                }
                return filter(result, measure, op, limit);
            } catch (GenericError | RuntimeException e) {
                // a condition of another form keeps the set whole
                pos = start;
                skipRest();
                // MDX would test such a condition on each tuple; this stub only drops the
                // duplicate tuples.
                return new ArrayList(new LinkedHashSet(result));
            }
        } else if (name.equals("ADDPARENTS") || name.equals("VISUALTOTALS")) {
            result = new ArrayList(new LinkedHashSet(set()));
            String option = null;
            if (peekIs(",")) {
                next();
                option = next();
            }
            skipRest();
            return name.equals("ADDPARENTS") ? addParents(result, option == null ? "" : option.toUpperCase())
                : visualTotals(result, option != null && option.startsWith("\"") ? option.substring(1, option.length() - 1) : null);
        } else if (name.equals("HIERARCHIZE") || name.equals("PARENTTOTALS")
                || name.equals("DISTINCT") || name.equals("NONEMPTYCROSSJOIN")) {
            result = set();
            skipRest();
            // NONEMPTYCROSSJOIN gives only its first set, without duplicates: its other sets are
            // skipped and no empty tuple is dropped, unlike MDX, which crossjoins the sets and
            // drops the empty tuples.
            return name.equals("HIERARCHIZE") ? hierarchize(result) : new ArrayList(new LinkedHashSet(result));
        } else if (name.equals("ORDER") || name.equals("TOPCOUNT") || name.equals("BOTTOMCOUNT")
                || name.equals("HEAD") || name.equals("TAIL")) {
            result = set();
            int count = -1;
            List measure = null;
            boolean descending = name.equals("TOPCOUNT");
            if (!name.equals("ORDER") && peekIs(",")) {
                next();
                count = (int) Double.parseDouble(next());
            }
            if (peekIs(",")) {
                next();
                List m = set();
                measure = m.isEmpty() ? null : (List) m.get(0);
            }
            if (peekIs(",")) {
                next();
                descending = next().toUpperCase().endsWith("DESC");
            }
            skipRest();
            // Every sort here ignores the hierarchy, as BASC and BDESC do in MDX; MDX ASC and
            // DESC, the default, keep children under their parents.
            if (measure != null) {
                result = sort(result, measure, descending);
            }
            // HEAD and TAIL without a count keep the whole set here, while in MDX they give one
            // tuple.
            if (count >= 0) {
                result = name.equals("TAIL") ? result.subList(Math.max(0, result.size() - count), result.size())
                    : result.subList(0, Math.min(count, result.size()));
            }
            return new ArrayList(result);
        } else if (name.equals("DRILLDOWNMEMBER")) {
            List a = set();
            expect(",");
            List drilled = new ArrayList();
            for (Iterator it = set().iterator(); it.hasNext();) {
                drilled.addAll((List) it.next());
            }
            // Any third argument, not only RECURSIVE, turns on recursion here.
            boolean recursive = peekIs(",");
            skipRest();
            return drillDown(a, drilled, recursive);
        } else if (name.equals("DESCENDANTS")) {
            CubeData.Member member = single(set());
            CubeData.Level level = null;
            boolean after = false;
            if (peekIs(",")) {
                next();
                level = level(readPath());
            }
            if (peekIs(",")) {
                next();
                // Only AFTER is told apart; SELF_AND_AFTER, BEFORE and the other MDX flags give
                // just the members at the level here.
                after = next().equalsIgnoreCase("AFTER");
            }
            skipRest();
            LinkedHashSet found = new LinkedHashSet();
            found.add(member);
            member.addDescendants(found);
            result = new ArrayList();
            for (Iterator it = found.iterator(); it.hasNext();) {
                CubeData.Member m = (CubeData.Member) it.next();
                if (level == null || (after ? m.level.depth > level.depth : m.level == level)) {
                    result.add(Collections.singletonList(m));
                }
            }
            return result;
        } else if (name.equals("OPENINGPERIOD") || name.equals("CLOSINGPERIOD")) {
            CubeData.Level level = level(readPath());
            skipRest();
            result = new ArrayList();
            if (!level.members.isEmpty()) {
                // The first or last member of the whole level, whatever member is given after it,
                // while MDX takes it among the descendants of that member.
                Object member = name.equals("OPENINGPERIOD") ? level.members.get(0) : level.members.get(level.members.size() - 1);
                result.add(Collections.singletonList(member));
            }
            return result;
        } else {
            throw new GenericError("The MDX function " + name + " is not known to this OLAP server.");
        }
        skipRest();
        return result;
    }

    /** @return the set of a path: a member, or X.MEMBERS, X.ALLMEMBERS, X.CHILDREN */
    private List path() throws GenericError {
        String path = readPath();
        String upper = path.toUpperCase();
        List result = new ArrayList();
        if (namedSets.containsKey(upper)) {
            result.addAll((List) namedSets.get(upper));
        } else if ((upper.endsWith(".LAG") || upper.endsWith(".LEAD")) && peekIs("(")) {
            // the member n places before (after) it on its level, none past the level's ends
            CubeData.Member member = member(path.substring(0, path.lastIndexOf('.')));
            expect("(");
            int n = (int) Double.parseDouble(next());
            expect(")");
            List members = member.level.members;
            int index = members.indexOf(member) + (upper.endsWith(".LAG") ? -n : n);
            if (index >= 0 && index < members.size()) {
                result.add(Collections.singletonList(members.get(index)));
            }
        } else if (upper.endsWith(".MEMBERS") || upper.endsWith(".ALLMEMBERS")) {
            String owner = path.substring(0, path.lastIndexOf('.'));
            CubeData.Level level = findLevel(owner);
            List levels = new ArrayList();
            if (level != null) {
                levels.add(level);
            } else {
                CubeData.Hierarchy hierarchy = findHierarchy(owner);
                if (hierarchy == null) {
                    throw new GenericError("No level or hierarchy " + owner + " in the cube " + cubeName);
                }
                levels.addAll(hierarchy.levels);
            }
            for (Iterator it = levels.iterator(); it.hasNext();) {
                for (Iterator m = ((CubeData.Level) it.next()).members.iterator(); m.hasNext();) {
                    result.add(Collections.singletonList(m.next()));
                }
            }
        } else if (upper.endsWith(".CHILDREN")) {
            CubeData.Member member = member(path.substring(0, path.lastIndexOf('.')));
            for (Iterator it = member.children.iterator(); it.hasNext();) {
                result.add(Collections.singletonList(it.next()));
            }
        } else {
            result.add(Collections.singletonList(member(path)));
        }
        return result;
    }

    private CubeData.Member member(String uniqueName) throws GenericError {
        // outside a FILTER, a hierarchy's current member is its default member: the top one
        uniqueName = uniqueName.replaceAll("(?i)\\.(DEFAULTMEMBER|CURRENTMEMBER)$", "");
        CubeData.Member member = (CubeData.Member) calculated.get(uniqueName.toUpperCase());
        member = member != null ? member : cube.member(uniqueName);
        if (member == null) {
            CubeData.Hierarchy hierarchy = findHierarchy(uniqueName);
            if (hierarchy != null && hierarchy.topMember() != null) {
                return hierarchy.topMember();
            }
            throw new GenericError("No member " + uniqueName + " in the cube " + cubeName);
        }
        return member;
    }

    private CubeData.Level level(String uniqueName) throws GenericError {
        CubeData.Level level = findLevel(uniqueName);
        if (level == null) {
            throw new GenericError("No level " + uniqueName + " in the cube " + cubeName);
        }
        return level;
    }

    private CubeData.Level findLevel(String uniqueName) {
        for (Iterator d = cube.dimensions.values().iterator(); d.hasNext();) {
            for (Iterator it = ((CubeData.Dimension) d.next()).hierarchy.levels.iterator(); it.hasNext();) {
                CubeData.Level level = (CubeData.Level) it.next();
                if (level.uniqueName.equalsIgnoreCase(uniqueName)) {
                    return level;
                }
            }
        }
        return null;
    }

    private CubeData.Hierarchy findHierarchy(String uniqueName) {
        for (Iterator d = cube.dimensions.values().iterator(); d.hasNext();) {
            CubeData.Dimension dimension = (CubeData.Dimension) d.next();
            if (dimension.hierarchy.uniqueName.equalsIgnoreCase(uniqueName) || dimension.uniqueName.equalsIgnoreCase(uniqueName)) {
                return dimension.hierarchy;
            }
        }
        return null;
    }

    private static CubeData.Member single(List set) throws GenericError {
        if (set.isEmpty() || ((List) set.get(0)).isEmpty()) {
            throw new GenericError("A member is expected.");
        }
        return (CubeData.Member) ((List) set.get(0)).get(0);
    }

    /**
     * The tuples, each followed by the tuples of the children of its member that is among the
     * drilled ones (and, when recursive, by theirs in turn).
     */
    private static List drillDown(List tuples, List drilled, boolean recursive) {
        List result = new ArrayList();
        for (Iterator it = tuples.iterator(); it.hasNext();) {
            List tuple = (List) it.next();
            result.add(tuple);
            for (int i = 0; i < tuple.size(); i++) {
                CubeData.Member member = (CubeData.Member) tuple.get(i);
                if (drilled.contains(member)) {
                    List children = new ArrayList();
                    for (Iterator c = member.children.iterator(); c.hasNext();) {
                        List child = new ArrayList(tuple);
                        child.set(i, c.next());
                        children.add(child);
                    }
                    result.addAll(recursive ? drillDown(children, drilled, true) : children);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @return the tuples with the total tuples added: each tuple with one of its members replaced
     * by an ancestor (TOTALS: the top one, SUBTOTALS: the others, else all), before the first tuple
     * under it, or after the last one when the option ends in POST
     */
    private static List addParents(List tuples, String option) {
        boolean post = option.endsWith("POST");
        List parents = new ArrayList();
        for (Iterator it = tuples.iterator(); it.hasNext();) {
            List tuple = (List) it.next();
            for (int i = 0; i < tuple.size(); i++) {
                for (CubeData.Member a = ((CubeData.Member) tuple.get(i)).parent; a != null; a = a.parent) {
                    boolean top = a.parent == null;
                    if (option.startsWith("SUBTOTALS") ? top : option.startsWith("TOTALS") && !top) {
                        continue;
                    }
                    List parent = new ArrayList(tuple);
                    parent.set(i, a);
                    if (!tuples.contains(parent) && !parents.contains(parent)) {
                        parents.add(parent);
                    }
                }
            }
        }
        // after the tuples under them the deepest go first, before them the shallowest
        Collections.sort(parents, new Comparator() {
            public int compare(Object a, Object b) {
                return depth((List) a) - depth((List) b);
            }
        });
        if (post) {
            Collections.reverse(parents);
        }
        List result = new ArrayList(tuples);
        for (Iterator it = parents.iterator(); it.hasNext();) {
            List parent = (List) it.next();
            int at = -1;
            for (int i = 0; i < result.size() && (post || at < 0); i++) {
                if (under((List) result.get(i), parent)) {
                    at = i;
                }
            }
            result.add(post ? at + 1 : at, parent);
        }
        return result;
    }

    private static int depth(List tuple) {
        int depth = 0;
        for (Iterator it = tuple.iterator(); it.hasNext();) {
            depth += ((CubeData.Member) it.next()).level.depth;
        }
        return depth;
    }

    /** @return true when each member of the tuple is the total's member or under it */
    private static boolean under(List tuple, List total) {
        for (int i = 0; i < tuple.size(); i++) {
            CubeData.Member member = (CubeData.Member) total.get(i);
            if (tuple.get(i) != member && !member.isAncestorOf((CubeData.Member) tuple.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the tuples with each member that has members of the set under it (at its place)
     * turned into their visual total, captioned by the pattern
     */
    private static List visualTotals(List tuples, String pattern) {
        Map totals = new HashMap();
        List result = new ArrayList();
        for (Iterator it = tuples.iterator(); it.hasNext();) {
            List tuple = new ArrayList((List) it.next());
            for (int i = 0; i < tuple.size(); i++) {
                CubeData.Member member = (CubeData.Member) tuple.get(i);
                String key = i + member.uniqueName;
                if (!totals.containsKey(key)) {
                    List made = new ArrayList();
                    for (Iterator t = tuples.iterator(); t.hasNext();) {
                        CubeData.Member other = (CubeData.Member) ((List) t.next()).get(i);
                        if (member.isAncestorOf(other) && !made.contains(other)) {
                            made.add(other);
                        }
                    }
                    totals.put(key, made.isEmpty() ? member : member.visualTotal(pattern, made));
                }
                tuple.set(i, totals.get(key));
            }
            result.add(tuple);
        }
        return result;
    }

    /** Orders the tuples so that parents come before their children. */
    private static List hierarchize(List tuples) {
        List sorted = new ArrayList(tuples);
        Collections.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                List ta = (List) a;
                List tb = (List) b;
                for (int i = 0; i < Math.min(ta.size(), tb.size()); i++) {
                    int c = key((CubeData.Member) ta.get(i)).compareTo(key((CubeData.Member) tb.get(i)));
                    if (c != 0) {
                        return c;
                    }
                }
                return ta.size() - tb.size();
            }
        });
        return sorted;
    }

    private static String key(CubeData.Member member) {
        StringBuffer key = new StringBuffer();
        for (CubeData.Member m = member; m != null; m = m.parent) {
            int index = m.parent == null ? m.level.members.indexOf(m) : m.parent.children.indexOf(m);
            key.insert(0, String.valueOf(100000 + index));
        }
        return key.toString();
    }

    /** Sorts the tuples by their value of the measure tuple. */
    private List sort(List tuples, final List measureTuple, final boolean descending) {
        List sorted = new ArrayList(tuples);
        Collections.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                double va = number(cellValue((List) a, measureTuple));
                double vb = number(cellValue((List) b, measureTuple));
                return descending ? Double.compare(vb, va) : Double.compare(va, vb);
            }
        });
        return sorted;
    }

    /** Keeps the tuples whose value of the measure tuple compares with the limit as op says. */
    private List filter(List tuples, List measureTuple, String op, double limit) {
        List kept = new ArrayList();
        for (Iterator it = tuples.iterator(); it.hasNext();) {
            List tuple = (List) it.next();
            Double value = cellValue(tuple, measureTuple);
            int c = value == null ? 0 : Double.compare(value.doubleValue(), limit);
            if (value != null && (op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0
                    : op.equals(">=") ? c >= 0 : op.equals("<>") ? c != 0 : c == 0)) {
                kept.add(tuple);
            }
        }
        return kept;
    }

    private static double number(Double value) {
        return value == null ? Double.NEGATIVE_INFINITY : value.doubleValue();
    }

    /** @return the value of the cell at the members given, with the slicer and the default measure */
    Double cellValue(List first, List second) {
        List members = new ArrayList(slicer);
        members.addAll(first);
        if (second != null) {
            members.addAll(second);
        }
        return value(members);
    }

    /** @return the measure of the cell at the members given, with the slicer: the last one among them, else the default one */
    CubeData.Member measure(List first, List second) {
        List members = new ArrayList(slicer);
        members.addAll(first);
        if (second != null) {
            members.addAll(second);
        }
        return measure(members);
    }

    private CubeData.Member measure(List members) {
        CubeData.Member measure = null;
        for (Iterator it = members.iterator(); it.hasNext();) {
            CubeData.Member m = (CubeData.Member) it.next();
            if (m.type == 3) {
                measure = m;
            }
        }
        return measure != null || cube.measures.isEmpty() ? measure : (CubeData.Member) cube.measures.values().iterator().next();
    }

    /** @return the value of the measure among the members (else the default one), by its formula when calculated */
    private Double value(List members) {
        CubeData.Member measure = measure(members);
        if (measure == null) {
            return null;
        }
        List formula = (List) formulas.get(measure);
        return formula == null ? cube.value(measure, members, filters) : sum(formula, new int[1], members);
    }

    /** @return the value of the terms of a formula joined by + and -, read from at[0] on, or null */
    private Double sum(List formula, int[] at, List context) {
        Double value = product(formula, at, context);
        while (at[0] < formula.size() && ("+".equals(formula.get(at[0])) || "-".equals(formula.get(at[0])))) {
            boolean plus = "+".equals(formula.get(at[0]++));
            Double right = product(formula, at, context);
            value = value == null || right == null ? null
                : Double.valueOf(plus ? value.doubleValue() + right.doubleValue() : value.doubleValue() - right.doubleValue());
        }
        return value;
    }

    /** @return the value of the factors joined by * and /, or null (also for a division by zero) */
    private Double product(List formula, int[] at, List context) {
        Double value = factor(formula, at, context);
        while (at[0] < formula.size() && ("*".equals(formula.get(at[0])) || "/".equals(formula.get(at[0])))) {
            boolean times = "*".equals(formula.get(at[0]++));
            Double right = factor(formula, at, context);
            value = value == null || right == null || (!times && right.doubleValue() == 0) ? null
                : Double.valueOf(times ? value.doubleValue() * right.doubleValue() : value.doubleValue() / right.doubleValue());
        }
        return value;
    }

    /** @return the value of a number, a member, a tuple (members in parentheses) or a formula in parentheses */
    private Double factor(List formula, int[] at, List context) {
        Object t = formula.get(at[0]++);
        if ("-".equals(t)) {
            Double value = factor(formula, at, context);
            return value == null ? null : Double.valueOf(-value.doubleValue());
        }
        if (t instanceof CubeData.Member) {
            return valueAt(Collections.singletonList(t), context);
        }
        if (!"(".equals(t)) {
            return Double.valueOf((String) t);
        }
        int start = at[0];
        List tuple = new ArrayList();
        while (formula.get(at[0]) instanceof CubeData.Member) {
            tuple.add(formula.get(at[0]++));
            if (!",".equals(formula.get(at[0]))) {
                break;
            }
            at[0]++;
        }
        if (!tuple.isEmpty() && ")".equals(formula.get(at[0]))) {
            at[0]++;
            return valueAt(tuple, context);
        }
        at[0] = start;
        Double value = sum(formula, at, context);
        at[0]++;
        return value;
    }

    /** @return the value at the context members, with the tuple's members in place of those of their hierarchies */
    private Double valueAt(List tuple, List context) {
        List members = new ArrayList();
        for (Iterator it = context.iterator(); it.hasNext();) {
            CubeData.Member member = (CubeData.Member) it.next();
            boolean replaced = false;
            for (Iterator t = tuple.iterator(); t.hasNext() && !replaced;) {
                replaced = ((CubeData.Member) t.next()).level.hierarchy == member.level.hierarchy;
            }
            if (!replaced) {
                members.add(member);
            }
        }
        members.addAll(tuple);
        return value(members);
    }

    private String readPath() {
        StringBuffer path = new StringBuffer(next());
        while (peekIs(".")) {
            next();
            path.append('.').append(next());
        }
        return path.toString();
    }

    /** Skips what is left of a function's arguments, up to its closing parenthesis. */
    private void skipRest() throws GenericError {
        int depth = 0;
        while (pos < tokens.size()) {
            String t = next();
            if (isOpen(t)) {
                depth++;
            } else if (isClose(t)) {
                if (depth == 0) {
                    return;
                }
                depth--;
            }
        }
        throw new GenericError("A closing parenthesis is missing.");
    }

    private static boolean isOpen(String t) {
        return t.equals("(") || t.equals("{");
    }

    private static boolean isClose(String t) {
        return t.equals(")") || t.equals("}");
    }

    private String peek() {
        return pos < tokens.size() ? (String) tokens.get(pos) : "";
    }

    private boolean peekIs(String token) {
        return peek().equalsIgnoreCase(token);
    }

    private String next() {
        return pos < tokens.size() ? (String) tokens.get(pos++) : "";
    }

    private void expect(String token) throws GenericError {
        String t = next();
        if (!t.equalsIgnoreCase(token)) {
            throw new GenericError("MDX syntax: \"" + token + "\" expected, \"" + t + "\" found.");
        }
    }

    private static String strip(String name) {
        return name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1) : name;
    }

    /** Splits MDX text into names in brackets, quoted strings, words, numbers and symbols. */
    static List tokenize(String text) throws GenericError {
        List tokens = new ArrayList();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if ((c == '/' || c == '-') && i + 1 < n && text.charAt(i + 1) == c) {
                int end = text.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (c == '[') {
                int end = text.indexOf(']', i);
                while (end >= 0 && end + 1 < n && text.charAt(end + 1) == ']') {
                    end = text.indexOf(']', end + 2);
                }
                if (end < 0) {
                    throw new GenericError("MDX syntax: a \"]\" is missing.");
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw new GenericError("MDX syntax: a quote is missing.");
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '&') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '&')) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
        return tokens;
    }
}
