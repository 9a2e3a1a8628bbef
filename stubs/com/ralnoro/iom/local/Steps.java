/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The steps of the compute server stand-in's language other than PROC SQL, each translated to SQL
 * on the workspace database. Only the forms that the query code writes: PROC SUMMARY (class, var,
 * output out= with statistics, _TYPE_ and _FREQ_, missing, nway), PROC SORT (by, descending, out=),
 * PROC RANK (var, ranks, descending, ties=low), PROC DATASETS (change, append, delete, modify label)
 * and the DATA step with one SET or a MERGE by the BY variables (with IN= variables): by groups with
 * first. and last., subsetting IF, assignments, IF ... THEN assignments, IF ... THEN DO var = value
 * groups up to END, a retained variable set at the first row of a by group, sum statements, the
 * output-then-stop of a running total, keep and drop (with name: lists), '...'b masks; LENGTH,
 * ATTRIB, FORMAT and LABEL statements are ignored.
 */
final class Steps {
    private final Connection db;

    Steps(Connection db) {
        this.db = db;
    }

    /** Runs a step (its statements from DATA or PROC up to RUN or QUIT); returns its note. */
    String run(List stmts) throws SQLException {
        String header = (String) stmts.get(0);
        List body = stmts.subList(1, stmts.size());
        String[] words = header.trim().split("\\s+", 3);
        if ("data".equalsIgnoreCase(words[0])) {
            return dataStep(header.trim().substring(4).trim(), body);
        }
        String proc = words[1].toUpperCase();
        String options = words.length > 2 ? words[2] : "";
        if ("SUMMARY".equals(proc)) {
            return summary(options, body);
        } else if ("SORT".equals(proc)) {
            return sort(options, body);
        } else if ("RANK".equals(proc)) {
            return rank(options, body);
        } else if ("DATASETS".equals(proc)) {
            return datasets(options, body);
        }
        throw new SQLException("Procedure " + proc + " not found.");
    }

    // ---- PROC SUMMARY ----

    private String summary(String header, List body) throws SQLException {
        Map opts = options(header);
        String data = (String) opts.get("DATA");
        List classes = new ArrayList();
        List vars = new ArrayList();
        String out = null;
        Map outOpts = new LinkedHashMap();
        List stats = new ArrayList(); // {statistic, variable or null, output name or null}
        for (Iterator it = body.iterator(); it.hasNext();) {
            String stmt = ((String) it.next()).trim();
            String word = stmt.split("\\s+")[0].toUpperCase();
            String rest = stmt.substring(word.length()).trim();
            if ("CLASS".equals(word)) {
                classes.addAll(names(rest));
            } else if ("VAR".equals(word)) {
                vars.addAll(names(rest));
            } else if ("OUTPUT".equals(word)) {
                Map o = options(rest);
                out = (String) o.get("OUT");
                if (o.get("OUT#") != null) {
                    outOpts = datasetOptions((String) o.get("OUT#"));
                }
                Matcher m = Pattern.compile("(\\w+)(?:\\(\\s*(\\w+)\\s*\\))?\\s*=\\s*(\\w*)")
                        .matcher(rest.replaceAll("(?i)\\bout\\s*=\\s*[\\w.%]+\\s*(\\([^)]*\\))?", ""));
                while (m.find()) {
                    stats.add(new String[] { m.group(1).toUpperCase(), m.group(2), m.group(3) });
                }
            }
        }
        if (vars.size() == 1 && "_NUMERIC_".equalsIgnoreCase((String) vars.get(0))) {
            vars = numericColumns(data);
            vars.removeAll(upper(classes));
        }
        // the output columns: class variables, _TYPE_, _FREQ_, then each statistic
        List outNames = new ArrayList();
        List outExprs = new ArrayList();
        for (Iterator it = stats.iterator(); it.hasNext();) {
            String[] s = (String[]) it.next();
            List of = s[1] != null ? java.util.Collections.singletonList(s[1]) : vars;
            for (Iterator v = of.iterator(); v.hasNext();) {
                String var = (String) v.next();
                outNames.add(s[2] != null && s[2].length() > 0 ? s[2] : var);
                outExprs.add(statistic(s[0], var));
            }
        }
        boolean nway = opts.containsKey("NWAY");
        String where = "";
        if (!opts.containsKey("MISSING")) {
            for (Iterator it = classes.iterator(); it.hasNext();) {
                where += (where.length() == 0 ? " WHERE " : " AND ") + it.next() + " IS NOT NULL";
            }
        }
        int n = classes.size();
        StringBuffer union = new StringBuffer();
        for (int type = nway ? (1 << n) - 1 : 0; type < (1 << n); type++) {
            StringBuffer select = new StringBuffer("SELECT ");
            StringBuffer group = new StringBuffer();
            for (int i = 0; i < n; i++) {
                boolean in = (type & (1 << (n - 1 - i))) != 0;
                select.append(in ? (String) classes.get(i) : "NULL").append(" AS ").append(classes.get(i)).append(", ");
                if (in) {
                    group.append(group.length() == 0 ? " GROUP BY " : ", ").append(classes.get(i));
                }
            }
            select.append(type).append(" AS _TYPE_, COUNT(*) AS _FREQ_");
            for (int i = 0; i < outNames.size(); i++) {
                select.append(", ").append(outExprs.get(i)).append(" AS ").append(outNames.get(i));
            }
            select.append(" FROM ").append(data).append(where).append(group);
            union.append(union.length() == 0 ? "" : " UNION ALL ").append(select);
        }
        StringBuffer order = new StringBuffer(" ORDER BY _TYPE_");
        for (int i = 0; i < n; i++) {
            order.append(", ").append(classes.get(i)).append(" NULLS FIRST");
        }
        List outColumns = new ArrayList(upper(classes));
        outColumns.add("_TYPE_");
        outColumns.add("_FREQ_");
        outColumns.addAll(upper(outNames));
        outColumns = keepDrop(outColumns, outOpts);
        int rows = create(out, "SELECT " + join(outColumns) + " FROM (" + union + ") q" + order, data);
        return "NOTE: The data set " + out.toUpperCase() + " has " + rows + " observations and " + outColumns.size()
                + " variables.";
    }

    private static String statistic(String stat, String v) throws SQLException {
        String d = "CAST(" + v + " AS DOUBLE)";
        return "SUM".equals(stat) || "MIN".equals(stat) || "MAX".equals(stat) || "N".equals(stat) || "NMISS".equals(stat)
                || "RANGE".equals(stat) ? numeric(stat, v, d) : "CAST(" + numeric(stat, v, d) + " AS DOUBLE)";
    }

    private static String numeric(String stat, String v, String d) throws SQLException {
        if ("SUM".equals(stat) || "MIN".equals(stat) || "MAX".equals(stat)) return stat + "(" + v + ")";
        if ("MEAN".equals(stat)) return "AVG(" + d + ")";
        if ("N".equals(stat)) return "COUNT(" + v + ")";
        if ("NMISS".equals(stat)) return "(COUNT(*) - COUNT(" + v + "))";
        if ("RANGE".equals(stat)) return "(MAX(" + v + ") - MIN(" + v + "))";
        if ("STD".equals(stat)) return "STDDEV_SAMP(" + d + ")";
        if ("VAR".equals(stat)) return "VAR_SAMP(" + d + ")";
        if ("USS".equals(stat)) return "SUM(" + d + " * " + d + ")";
        if ("CSS".equals(stat)) return "(VAR_SAMP(" + d + ") * (COUNT(" + v + ") - 1))";
        if ("CV".equals(stat)) return "(100 * STDDEV_SAMP(" + d + ") / AVG(" + d + "))";
        if ("STDERR".equals(stat)) return "(STDDEV_SAMP(" + d + ") / SQRT(COUNT(" + v + ")))";
        if ("T".equals(stat)) return "(AVG(" + d + ") / (STDDEV_SAMP(" + d + ") / SQRT(COUNT(" + v + "))))";
        // Any statistic not listed above, such as MEDIAN or the percentiles, raises an
        // SQLException in this stub, though the real PROC SUMMARY computes them.
        throw new SQLException("Statistic " + stat + " is not supported by this server.");
    }

    // ---- PROC SORT ----

    private String sort(String header, List body) throws SQLException {
        Map opts = options(header);
        String data = (String) opts.get("DATA");
        // Only DATA=, OUT= and the KEEP= and DROP= options of OUT= take effect here. Other PROC
        // SORT options, such as NODUPKEY, are read and ignored, so duplicate BY values stay in the
        // output, unlike in the real procedure.
        String out = opts.containsKey("OUT") ? (String) opts.get("OUT") : data;
        Map outOpts = opts.get("OUT#") != null ? datasetOptions((String) opts.get("OUT#")) : new LinkedHashMap();
        String by = "";
        for (Iterator it = body.iterator(); it.hasNext();) {
            String stmt = ((String) it.next()).trim();
            if (stmt.toUpperCase().startsWith("BY")) {
                by = stmt.substring(2);
            }
        }
        List columns = keepDrop(columns("SELECT * FROM " + data), outOpts);
        StringBuffer order = new StringBuffer();
        boolean descending = false;
        for (Iterator it = names(by).iterator(); it.hasNext();) {
            String name = (String) it.next();
            if ("DESCENDING".equalsIgnoreCase(name)) {
                descending = true;
                continue;
            }
            order.append(name).append(descending ? " DESC NULLS LAST, " : " NULLS FIRST, ");
            descending = false;
        }
        int rows = create(out, "SELECT " + join(columns) + " FROM (SELECT t.*, ROWNUM() AS \"_N_\" FROM " + data
                + " t) q ORDER BY " + order + "\"_N_\"", data);
        return "NOTE: The data set " + out.toUpperCase() + " has " + rows + " observations and " + columns.size()
                + " variables.";
    }

    // ---- PROC RANK ----

    private String rank(String header, List body) throws SQLException {
        Map opts = options(header);
        String data = (String) opts.get("DATA");
        String out = (String) opts.get("OUT");
        Map dataOpts = datasetOptions((String) opts.get("DATA#"));
        Map outOpts = datasetOptions((String) opts.get("OUT#"));
        String var = null;
        String ranks = null;
        for (Iterator it = body.iterator(); it.hasNext();) {
            String stmt = ((String) it.next()).trim();
            String word = stmt.split("\\s+")[0].toUpperCase();
            if ("VAR".equals(word)) {
                // The whole rest of the VAR statement is taken as one variable, and RANKS as one
                // name. The real PROC RANK ranks each variable listed, into the matching RANKS
                // name.
                var = stmt.substring(3).trim();
            } else if ("RANKS".equals(word)) {
                ranks = stmt.substring(5).trim();
            }
        }
        // A missing TIES= option also throws here, while the real PROC RANK defaults to TIES=MEAN
        // and offers the other tie methods as well.
        if (!"LOW".equalsIgnoreCase((String) opts.get("TIES"))) {
            throw new SQLException("PROC RANK is run by this server with TIES=LOW only.");
        }
        String rank = "CASE WHEN " + var + " IS NOT NULL THEN RANK() OVER (PARTITION BY " + var
                + " IS NULL ORDER BY " + var + (opts.containsKey("DESCENDING") ? " DESC" : "") + ") END";
        String ranked = "SELECT q.*, " + rank + " AS " + ranks + " FROM (SELECT t.*, ROWNUM() AS \"_N_\" FROM ("
                + source(data, dataOpts) + ") t) q";
        List columns = keepDrop(columns(ranked), outOpts);
        int rows = create(out, "SELECT " + join(columns) + " FROM (" + ranked + ") q" + where(outOpts)
                + " ORDER BY \"_N_\"", data);
        return "NOTE: The data set " + out.toUpperCase() + " has " + rows + " observations.";
    }

    // ---- PROC DATASETS ----

    private String datasets(String header, List body) throws SQLException {
        Map opts = options(header);
        String library = opts.containsKey("LIBRARY") ? opts.get("LIBRARY") + "." : "";
        StringBuffer notes = new StringBuffer();
        // Statements other than CHANGE, APPEND, DELETE and MODIFY are skipped without a note. On
        // MODIFY only a LABEL= option is applied.
        for (Iterator it = body.iterator(); it.hasNext();) {
            String stmt = ((String) it.next()).trim();
            String word = stmt.split("\\s+")[0].toUpperCase();
            String rest = stmt.substring(word.length()).trim();
            if ("CHANGE".equals(word)) {
                String[] pair = rest.split("\\s*=\\s*");
                execute("ALTER TABLE " + library + pair[0] + " RENAME TO " + member(pair[1]));
                notes.append("NOTE: Changing the name " + pair[0].toUpperCase() + " to " + pair[1].toUpperCase() + ".\n");
            } else if ("APPEND".equals(word)) {
                Map o = options(rest);
                String base = (String) o.get("BASE");
                String data = (String) o.get("DATA");
                if (!exists(base)) {
                    create(base, "SELECT * FROM " + data, data);
                } else {
                    // Columns of DATA that BASE lacks are dropped silently here. The real APPEND
                    // without FORCE stops and appends nothing when DATA has variables that BASE
                    // lacks.
                    List columns = columns("SELECT * FROM " + data);
                    columns.retainAll(columns("SELECT * FROM " + base));
                    execute("INSERT INTO " + base + " (" + join(columns) + ") SELECT " + join(columns) + " FROM " + data);
                }
                notes.append("NOTE: Appending " + data.toUpperCase() + " to " + base.toUpperCase() + ".\n");
            } else if ("DELETE".equals(word)) {
                for (Iterator n = names(rest).iterator(); n.hasNext();) {
                    drop(library + n.next());
                }
            } else if ("MODIFY".equals(word)) {
                Matcher m = Pattern.compile("(?i)(\\S+?)\\s*\\(\\s*LABEL\\s*=\\s*'((?:''|[^'])*)'").matcher(rest);
                if (m.find()) {
                    PreparedStatement s = db.prepareStatement("COMMENT ON TABLE " + library + m.group(1) + " IS ?");
                    try {
                        s.setString(1, m.group(2).replace("''", "'"));
                        s.executeUpdate();
                    } finally {
                        s.close();
                    }
                }
            }
        }
        return notes.toString().trim();
    }

    // ---- DATA step ----

    private String dataStep(String header, List body) throws SQLException {
        Map outOpts = new LinkedHashMap();
        String out = header;
        int paren = header.indexOf('(');
        if (paren > 0) {
            out = header.substring(0, paren).trim();
            outOpts = datasetOptions(header.substring(paren));
        }
        String set = null;
        Map setOpts = new LinkedHashMap();
        List by = new ArrayList();
        List drop = new ArrayList();
        List keep = new ArrayList();
        List retained = new ArrayList();
        List merged = new ArrayList(); // {table, options} of each data set of a MERGE
        for (Iterator it = body.iterator(); it.hasNext();) {
            String stmt = ((String) it.next()).trim();
            String word = stmt.split("[\\s(]+")[0].toUpperCase();
            String rest = stmt.substring(Math.min(stmt.length(), word.length())).trim();
            if ("SET".equals(word)) {
                Map o = options("DATA=" + rest);
                set = (String) o.get("DATA");
                setOpts = datasetOptions((String) o.get("DATA#"));
            } else if ("BY".equals(word)) {
                by = names(rest);
            } else if ("DROP".equals(word)) {
                drop.addAll(names(rest));
            } else if ("KEEP".equals(word)) {
                keep.addAll(names(rest));
            } else if ("RETAIN".equals(word)) {
                retained.addAll(upper(names(rest)));
            } else if ("MERGE".equals(word)) {
                Matcher ds = Pattern.compile("([\\w.%]+)\\s*(\\([^)]*\\))?").matcher(rest);
                while (ds.find()) {
                    merged.add(new Object[] { ds.group(1), datasetOptions(ds.group(2)) });
                }
            }
        }
        // In the language, a DATA step with neither SET nor MERGE still runs once and writes one
        // observation; this stub throws instead.
        if (set == null && merged.isEmpty()) {
            throw new SQLException("A DATA step without a SET or MERGE statement is not run by this server.");
        }
        List byNames = new ArrayList();
        for (Iterator it = by.iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (!"DESCENDING".equalsIgnoreCase(name)) {
                byNames.add(name.toUpperCase());
            }
        }
        List hidden = new ArrayList();
        hidden.add("\"_N_\"");
        // the rows of the SET table, or of the match-merge, in their order (_N_), with first. and last. of the by groups
        String rel;
        List columns = new ArrayList();
        if (merged.isEmpty()) {
            rel = "SELECT t.*, ROWNUM() AS \"_N_\" FROM (" + source(set, setOpts) + ") t";
            columns = columns("SELECT * FROM (" + source(set, setOpts) + ") t");
        } else {
            set = (String) ((Object[]) merged.get(0))[0];
            rel = merge(merged, byNames, columns, hidden);
        }
        // FIRST. and LAST. come from partitioning on the BY values and ordering by _N_. So input
        // that is not sorted by the BY variables gives one group per distinct value here, where
        // the real DATA step stops with an error for BY groups out of order.
        if (!byNames.isEmpty()) {
            StringBuffer firstLast = new StringBuffer();
            for (int i = 0; i < byNames.size(); i++) {
                String partition = join(byNames.subList(0, i + 1));
                firstLast.append(", CASE WHEN ROW_NUMBER() OVER (PARTITION BY ").append(partition)
                        .append(" ORDER BY \"_N_\") = 1 THEN 1 ELSE 0 END AS \"FIRST.").append(byNames.get(i)).append('"')
                        .append(", CASE WHEN ROW_NUMBER() OVER (PARTITION BY ").append(partition)
                        .append(" ORDER BY \"_N_\" DESC) = 1 THEN 1 ELSE 0 END AS \"LAST.").append(byNames.get(i)).append('"');
                hidden.add("\"FIRST." + byNames.get(i) + '"');
                hidden.add("\"LAST." + byNames.get(i) + '"');
            }
            rel = "SELECT q.*" + firstLast + " FROM (" + rel + ") q";
        }
        String doCondition = null; // the condition of an IF ... THEN DO group up to its END
        for (int i = 0; i < body.size(); i++) {
            String stmt = ((String) body.get(i)).trim();
            String word = stmt.split("[\\s(]+")[0].toUpperCase();
            Matcher doAssign = Pattern.compile("(?is)^if\\b(.*?)\\bthen\\s+do\\s+(\\w+\\s*=.*)$").matcher(stmt);
            if (doAssign.matches()) {
                // IF cond THEN DO var = value: a DO loop of one pass that sets var, then the group's statements
                doCondition = new Expr(doAssign.group(1)).condition();
                stmt = doAssign.group(2).trim();
                word = stmt.split("[\\s(=]+")[0].toUpperCase();
            } else if ("END".equals(word) && doCondition != null) {
                doCondition = null;
                continue;
            }
            Matcher assign = Pattern.compile("(?s)^(\\w+)\\s*=(?!=)(.*)$").matcher(stmt);
            Matcher sum = Pattern.compile("(?s)^(\\w+)\\s*\\+(.*)$").matcher(stmt);
            Matcher ifThen = Pattern.compile("(?is)^if\\b(.*?)\\bthen\\b(.*)$").matcher(stmt);
            if ("IF".equals(word) && ifThen.matches()) {
                String cond = new Expr(ifThen.group(1)).condition();
                String action = ifThen.group(2).trim();
                if ("DO".equalsIgnoreCase(action)) {
                    // if cond then do; output; stop; end; output; keeps the rows up to the first that meets cond
                    if (i + 4 >= body.size() || !"output stop end output".equalsIgnoreCase(
                            (body.get(i + 1) + " " + body.get(i + 2) + " " + body.get(i + 3) + " " + body.get(i + 4)).trim()
                                    .replaceAll("\\s+", " "))) {
                        throw new SQLException("This DO group is not run by this server: " + stmt);
                    }
                    rel = "SELECT * FROM (SELECT q.*, SUM(CASE WHEN " + cond + " THEN 1 ELSE 0 END) OVER (ORDER BY \"_N_\""
                            + " ROWS BETWEEN UNBOUNDED PRECEDING AND 1 PRECEDING) AS \"_STOP_\" FROM (" + rel
                            + ") q) q WHERE COALESCE(\"_STOP_\", 0) = 0";
                    hidden.add("\"_STOP_\"");
                    i += 4;
                    continue;
                }
                Matcher then = Pattern.compile("(?s)^(\\w+)\\s*=(.*)$").matcher(action);
                if (!then.matches()) {
                    throw new SQLException("This statement is not run by this server: " + stmt);
                }
                String var = then.group(1).toUpperCase();
                String value = new Expr(then.group(2)).value();
                String first = Pattern.compile("(?i)^\\s*\\(?\\s*first\\.(\\w+)\\s*\\)?\\s*$").matcher(ifThen.group(1)).matches()
                        ? ifThen.group(1).replaceAll("(?i)[\\s()]|first\\.", "").toUpperCase() : null;
                if (retained.contains(var) && first != null && byNames.contains(first)) {
                    // a retained variable set at the first row of each group of the by variable
                    value = "FIRST_VALUE(" + value + ") OVER (PARTITION BY "
                            + join(byNames.subList(0, byNames.indexOf(first) + 1)) + " ORDER BY \"_N_\")";
                } else {
                    value = "CASE WHEN " + cond + " THEN " + value + " ELSE " + (columns.contains(var) ? var : "NULL") + " END";
                }
                rel = assign(rel, columns, hidden, var, value);
            } else if ("IF".equals(word)) {
                rel = "SELECT * FROM (" + rel + ") q WHERE " + new Expr(stmt.substring(2)).condition();
            } else if (assign.matches() && !isKeyword(word)) {
                String var = assign.group(1).toUpperCase();
                String value = new Expr(assign.group(2)).value();
                value = "NULL".equals(value) ? "CAST(NULL AS DOUBLE)" : value; // a numeric missing value
                rel = assign(rel, columns, hidden, var, doCondition == null ? value : "CASE WHEN " + doCondition + " THEN "
                        + value + " ELSE " + (columns.contains(var) ? var : "NULL") + " END");
            } else if (sum.matches() && !isKeyword(word)) {
                String var = sum.group(1).toUpperCase();
                rel = assign(rel, columns, hidden, var, "SUM(COALESCE(" + new Expr(sum.group(2)).value()
                        + ", 0)) OVER (ORDER BY \"_N_\" ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW)");
            } else if (!isKeyword(word)) {
                throw new SQLException("This statement is not run by this server: " + stmt);
            }
        }
        if (!keep.isEmpty()) {
            outOpts.put("KEEP", join(keep) + " " + (outOpts.containsKey("KEEP") ? outOpts.get("KEEP") : ""));
        }
        if (!drop.isEmpty()) {
            outOpts.put("DROP", join(drop) + " " + (outOpts.containsKey("DROP") ? outOpts.get("DROP") : ""));
        }
        List outColumns = keepDrop(columns, outOpts);
        int rows = create(out, "SELECT " + join(outColumns) + " FROM (" + rel + ") q ORDER BY \"_N_\"", set);
        return "NOTE: The data set " + out.toUpperCase() + " has " + rows + " observations and " + outColumns.size()
                + " variables.";
    }

    /**
     * The match-merge of the data sets by the by variables: a row for each by value of any of them,
     * a variable of several taking the value of the last that has the by value; IN= variables tell
     * which had it. The variables in order of their first data set go to columns, the IN= ones to hidden.
     */
    private String merge(List merged, List byNames, List columns, List hidden) throws SQLException {
        // The real DATA step runs a MERGE without BY as a one-to-one merge by row position; this
        // stub refuses it.
        if (byNames.isEmpty()) {
            throw new SQLException("A MERGE without a BY statement is not run by this server.");
        }
        Map exprs = new LinkedHashMap();
        for (Iterator it = byNames.iterator(); it.hasNext();) {
            String key = (String) it.next();
            exprs.put(key, "k." + key);
        }
        StringBuffer keys = new StringBuffer();
        StringBuffer from = new StringBuffer();
        StringBuffer flags = new StringBuffer();
        for (int i = 0; i < merged.size(); i++) {
            Object[] ds = (Object[]) merged.get(i);
            String rows = source((String) ds[0], (Map) ds[1]);
            String m = "m" + i;
            keys.append(i == 0 ? "" : " UNION ").append("SELECT ").append(join(byNames)).append(" FROM (").append(rows).append(") s");
            // Each data set is LEFT JOINed to the distinct keys. When two data sets each have
            // several rows for the same BY value, this forms every pairing of those rows. The real
            // match-merge pairs them in order within the group and never forms that product.
            from.append(" LEFT JOIN (SELECT s.*, 1 AS \"_IN_\" FROM (").append(rows).append(") s) ").append(m);
            for (int k = 0; k < byNames.size(); k++) {
                from.append(k == 0 ? " ON " : " AND ").append(m).append('.').append(byNames.get(k)).append(" IS NOT DISTINCT FROM k.")
                        .append(byNames.get(k));
            }
            for (Iterator it = columns(rows).iterator(); it.hasNext();) {
                String c = (String) it.next();
                String own = m + "." + c;
                exprs.put(c, !exprs.containsKey(c) ? own : byNames.contains(c) ? exprs.get(c)
                        : "CASE WHEN " + m + ".\"_IN_\" = 1 THEN " + own + " ELSE " + exprs.get(c) + " END");
            }
            String in = (String) ((Map) ds[1]).get("IN");
            if (in != null) {
                flags.append(", CASE WHEN ").append(m).append(".\"_IN_\" = 1 THEN 1 ELSE 0 END AS ").append(in.toUpperCase());
                hidden.add(in.toUpperCase());
            }
        }
        StringBuffer select = new StringBuffer();
        for (Iterator it = exprs.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            select.append(select.length() == 0 ? "" : ", ").append(e.getValue()).append(" AS ").append(e.getKey());
            columns.add(e.getKey());
        }
        return "SELECT q.*, ROW_NUMBER() OVER (ORDER BY " + join(byNames).replace(",", " NULLS FIRST,") + " NULLS FIRST) AS \"_N_\""
                + " FROM (SELECT " + select + flags + " FROM (" + keys + ") k" + from + ") q";
    }

    private static boolean isKeyword(String word) {
        return Pattern.matches("SET|MERGE|BY|DROP|KEEP|RETAIN|LENGTH|ATTRIB|FORMAT|LABEL|OUTPUT", word);
    }

    /** The relation with the variable set to the value, a new variable added at the end. */
    private String assign(String rel, List columns, List hidden, String var, String value) {
        StringBuffer select = new StringBuffer();
        List all = new ArrayList(columns);
        all.addAll(hidden);
        for (Iterator it = all.iterator(); it.hasNext();) {
            String c = (String) it.next();
            select.append(select.length() == 0 ? "" : ", ").append(c.equals(var) ? "(" + value + ") AS " + var : c);
        }
        if (!columns.contains(var)) {
            columns.add(var);
            select.append(", (").append(value).append(") AS ").append(var);
        }
        return "SELECT " + select + " FROM (" + rel + ") q";
    }

    // ---- helpers ----

    /** The rows of a data set with its KEEP=, DROP=, WHERE= and OBS= options. */
    private String source(String table, Map opts) throws SQLException {
        // Of the data set options, only KEEP=, DROP=, WHERE= and OBS= take effect here. Others,
        // such as RENAME= or FIRSTOBS=, are read into the map and ignored.
        String sql = "SELECT " + join(keepDrop(columns("SELECT * FROM " + table), opts)) + " FROM " + table + where(opts);
        if (opts.containsKey("OBS")) {
            sql += " LIMIT " + opts.get("OBS");
        }
        return sql;
    }

    private static String where(Map opts) throws SQLException {
        return opts.containsKey("WHERE") ? " WHERE " + new Expr((String) opts.get("WHERE")).condition() : "";
    }

    /** Creates the table (replacing one of that name) from the query; labels of like-named columns come along. */
    private int create(String table, String select, String from) throws SQLException {
        Map labels = labels(db, from);
        String temp = table + "__NEW";
        drop(temp);
        execute("CREATE TABLE " + temp + " AS " + select);
        drop(table);
        execute("ALTER TABLE " + temp + " RENAME TO " + member(table));
        label(db, table, labels);
        Statement count = db.createStatement();
        try {
            ResultSet rs = count.executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        } finally {
            count.close();
        }
    }

    /** The labels (column comments) of a table's columns, by column name; none for a view or no table. */
    static Map labels(Connection db, String table) throws SQLException {
        Map labels = new LinkedHashMap();
        String[] f = table.toUpperCase().split("\\.");
        PreparedStatement s = db.prepareStatement("SELECT COLUMN_NAME, REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND REMARKS IS NOT NULL AND REMARKS <> ''");
        try {
            s.setString(1, f.length > 1 ? f[0] : db.getSchema());
            s.setString(2, f[f.length - 1]);
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                labels.put(rs.getString(1), rs.getString(2));
            }
        } finally {
            s.close();
        }
        return labels;
    }

    /** Gives the table's columns that have no label the label of that name in the map. */
    static void label(Connection db, String table, Map labels) throws SQLException {
        Map own = labels(db, table);
        List columns = columns(db, "SELECT * FROM " + table);
        for (Iterator it = labels.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!own.containsKey(e.getKey()) && columns.contains(e.getKey())) {
                PreparedStatement c = db.prepareStatement("COMMENT ON COLUMN " + table + ".\"" + e.getKey() + "\" IS ?");
                try {
                    c.setString(1, (String) e.getValue());
                    c.executeUpdate();
                } finally {
                    c.close();
                }
            }
        }
    }

    private void drop(String table) throws SQLException {
        String type = type(table);
        if (type != null) {
            execute("DROP " + ("VIEW".equals(type) ? "VIEW " : "TABLE ") + table);
        }
    }

    private boolean exists(String table) throws SQLException {
        return type(table) != null;
    }

    /** TABLE, VIEW or null, for a name of one level (in WORK) or two. */
    private String type(String table) throws SQLException {
        String[] parts = table.toUpperCase().split("\\.");
        PreparedStatement s = db.prepareStatement("SELECT TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?");
        try {
            s.setString(1, parts.length > 1 ? parts[0] : db.getSchema());
            s.setString(2, parts[parts.length - 1]);
            ResultSet rs = s.executeQuery();
            return rs.next() ? (rs.getString(1).indexOf("VIEW") >= 0 ? "VIEW" : "TABLE") : null;
        } finally {
            s.close();
        }
    }

    private static String member(String table) {
        return table.substring(table.lastIndexOf('.') + 1);
    }

    private int execute(String sql) throws SQLException {
        Statement s = db.createStatement();
        try {
            return s.executeUpdate(sql);
        } finally {
            s.close();
        }
    }

    private List columns(String select) throws SQLException {
        return columns(db, select);
    }

    /** The column names of a query, upper case. */
    static List columns(Connection db, String select) throws SQLException {
        PreparedStatement s = db.prepareStatement("SELECT * FROM (" + select + ") q WHERE 1 = 0");
        try {
            ResultSetMetaData meta = s.executeQuery().getMetaData();
            List columns = new ArrayList();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String name = meta.getColumnName(i);
                if (!"_N_".equals(name) && !name.startsWith("FIRST.") && !name.startsWith("LAST.") && !"_STOP_".equals(name)) {
                    columns.add(name);
                }
            }
            return columns;
        } finally {
            s.close();
        }
    }

    private List numericColumns(String table) throws SQLException {
        PreparedStatement s = db.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0");
        try {
            ResultSetMetaData meta = s.executeQuery().getMetaData();
            List columns = new ArrayList();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (Pattern.matches("(?i).*(INT|DEC|NUMERIC|DOUBLE|REAL|FLOAT).*", meta.getColumnTypeName(i))) {
                    columns.add(meta.getColumnName(i));
                }
            }
            return columns;
        } finally {
            s.close();
        }
    }

    /** The columns that the KEEP= and DROP= lists (with name: prefixes) leave. */
    private static List keepDrop(List columns, Map opts) {
        List out = new ArrayList();
        for (Iterator it = columns.iterator(); it.hasNext();) {
            String c = (String) it.next();
            if ((!opts.containsKey("KEEP") || listed(c, (String) opts.get("KEEP")))
                    && !(opts.containsKey("DROP") && listed(c, (String) opts.get("DROP")))) {
                out.add(c);
            }
        }
        return out;
    }

    private static boolean listed(String column, String list) {
        for (Iterator it = names(list).iterator(); it.hasNext();) {
            String name = ((String) it.next()).toUpperCase();
            if (name.endsWith(":") ? column.startsWith(name.substring(0, name.length() - 1)) : column.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static List names(String text) {
        List names = new ArrayList();
        String[] words = text.trim().split("[\\s,]+");
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 0) {
                names.add(words[i]);
            }
        }
        return names;
    }

    private static List upper(List names) {
        List out = new ArrayList();
        for (Iterator it = names.iterator(); it.hasNext();) {
            out.add(((String) it.next()).toUpperCase());
        }
        return out;
    }

    private static String join(List items) {
        StringBuffer out = new StringBuffer();
        for (Iterator it = items.iterator(); it.hasNext();) {
            out.append(out.length() == 0 ? "" : ", ").append(it.next());
        }
        return out.toString();
    }

    /**
     * The options of a statement: KEY=value pairs (upper-case keys) and single words (value ""); a
     * data set name followed by options in parentheses gives them under KEY#.
     */
    static Map options(String text) {
        Map opts = new LinkedHashMap();
        Matcher m = Pattern.compile("(?s)\\s*(\\w+)(?:\\s*=\\s*([^\\s(=]*))?\\s*").matcher(text);
        int pos = 0;
        while (pos < text.length() && m.find(pos) && m.start() == pos) {
            String key = m.group(1).toUpperCase();
            opts.put(key, m.group(2) == null ? "" : m.group(2));
            pos = m.end();
            if (m.group(2) != null && pos < text.length() && text.charAt(pos) == '(') {
                int end = closing(text, pos);
                opts.put(key + "#", text.substring(pos, end + 1));
                pos = end + 1;
            }
        }
        return opts;
    }

    /** The options of a data set, "(drop=a b: where=(...) obs=0)": upper-case keys. */
    static Map datasetOptions(String text) {
        Map opts = new LinkedHashMap();
        if (text == null) {
            return opts;
        }
        String inner = text.trim().substring(1, closing(text.trim(), 0));
        Matcher key = Pattern.compile("(\\w+)\\s*=\\s*").matcher(inner);
        int pos = 0;
        while (key.find(pos)) {
            int start = key.end();
            int end;
            if (start < inner.length() && inner.charAt(start) == '(') {
                end = closing(inner, start) + 1;
                opts.put(key.group(1).toUpperCase(), inner.substring(start + 1, end - 1));
            } else {
                Matcher next = Pattern.compile("\\s\\w+\\s*=").matcher(inner);
                end = next.find(start) ? next.start() : inner.length();
                opts.put(key.group(1).toUpperCase(), inner.substring(start, end).trim());
            }
            pos = end;
        }
        return opts;
    }

    static int closing(String text, int open) {
        int depth = 0;
        char quote = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return text.length() - 1;
    }

    /**
     * An expression of the language in SQL: comparisons with mnemonic operators, missing values
     * (.), '0.1'b masks tested on the bits of an integer, first.x and last.x, NOT, AND, OR, the
     * MISSING function; other functions are passed on. A condition where a value stands is true
     * when the value is neither missing nor zero; a condition where a value is needed is 1 or 0.
     */
    static final class Expr {
        private final List tokens = new ArrayList();
        private int pos;

        Expr(String text) {
            Matcher m = Pattern.compile("\\s*('(?:''|[^'])*'[bB]?|\"(?:\"\"|[^\"])*\"|(?:first|last)\\.\\w+|\\d*\\.\\d+(?:[eE][-+]?\\d+)?"
                    + "|\\d+(?:[eE][-+]?\\d+)?|\\w+|\\^=|~=|<>|<=|>=|\\|\\||\\*\\*|[=<>+\\-*/(),.^~&|])", Pattern.CASE_INSENSITIVE)
                    .matcher(text);
            int at = 0;
            while (m.find(at) && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
            }
        }

        String condition() throws SQLException {
            String[] e = or();
            return bool(e);
        }

        String value() throws SQLException {
            String[] e = or();
            return e[1] != null ? "CASE WHEN " + e[0] + " THEN 1 ELSE 0 END" : e[0];
        }

        private String peek() {
            return pos < tokens.size() ? ((String) tokens.get(pos)) : "";
        }

        private boolean accept(String token) {
            if (peek().equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private static String bool(String[] e) {
            return e[1] != null ? e[0] : "(COALESCE(" + e[0] + ", 0) <> 0)";
        }

        /** {sql, non-null when the sql is a condition} */
        private String[] or() throws SQLException {
            String[] left = and();
            while (accept("or") || accept("|")) {
                left = new String[] { "(" + bool(left) + " OR " + bool(and()) + ")", "b" };
            }
            return left;
        }

        private String[] and() throws SQLException {
            String[] left = not();
            while (accept("and") || accept("&")) {
                left = new String[] { "(" + bool(left) + " AND " + bool(not()) + ")", "b" };
            }
            return left;
        }

        private String[] not() throws SQLException {
            if (accept("not") || accept("^") || accept("~")) {
                return new String[] { "(NOT " + bool(not()) + ")", "b" };
            }
            return comparison();
        }

        private String[] comparison() throws SQLException {
            String[] left = additive();
            if (accept("is")) {
                boolean not = accept("not");
                pos++; // MISSING or NULL
                return new String[] { "(" + value(left) + (not ? " IS NOT NULL)" : " IS NULL)"), "b" };
            }
            String op = peek().toUpperCase();
            String sql = op.equals("EQ") || op.equals("=") ? "=" : op.equals("NE") || op.equals("^=") || op.equals("~=")
                    || op.equals("<>") ? "<>" : op.equals("LT") || op.equals("<") ? "<" : op.equals("LE") || op.equals("<=")
                    ? "<=" : op.equals("GT") || op.equals(">") ? ">" : op.equals("GE") || op.equals(">=") ? ">=" : null;
            if (sql == null) {
                return left;
            }
            pos++;
            String[] right = additive();
            if (right[0].startsWith("B'") || left[0].startsWith("B'")) {
                String mask = (right[0].startsWith("B'") ? right[0] : left[0]).substring(2);
                String var = right[0].startsWith("B'") ? left[0] : right[0];
                int care = 0;
                int ones = 0;
                for (int i = 0; i < mask.length(); i++) {
                    char c = mask.charAt(mask.length() - 1 - i);
                    care |= c == '.' ? 0 : 1 << i;
                    ones |= c == '1' ? 1 << i : 0;
                }
                String test = "(BITAND(CAST(" + var + " AS INT), " + care + ") = " + ones + ")";
                return new String[] { sql.equals("=") ? test : "(NOT " + test + ")", "b" };
            }
            if (right[0].equals("NULL") || left[0].equals("NULL")) {
                String other = right[0].equals("NULL") ? left[0] : right[0];
                return new String[] { "(" + other + (sql.equals("=") ? " IS NULL)" : " IS NOT NULL)"), "b" };
            }
            // A null operand makes an SQL comparison unknown, so the row counts as false. In the
            // language a missing value is lower than any number, so x < 0 is true there for a
            // missing x but false here.
            return new String[] { "(" + value(left) + " " + sql + " " + value(right) + ")", "b" };
        }

        private static String value(String[] e) {
            return e[1] != null ? "CASE WHEN " + e[0] + " THEN 1 ELSE 0 END" : e[0];
        }

        private String[] additive() throws SQLException {
            String[] left = multiplicative();
            while (peek().equals("+") || peek().equals("-") || peek().equals("||")) {
                String op = (String) tokens.get(pos++);
                left = new String[] { "(" + value(left) + " " + op + " " + value(multiplicative()) + ")", null };
            }
            return left;
        }

        private String[] multiplicative() throws SQLException {
            String[] left = unary();
            while (peek().equals("*") || peek().equals("/")) {
                String op = (String) tokens.get(pos++);
                left = new String[] { "(" + value(left) + " " + op + " " + value(unary()) + ")", null };
            }
            return left;
        }

        private String[] unary() throws SQLException {
            if (accept("-")) {
                return new String[] { "(-" + value(unary()) + ")", null };
            }
            return primary();
        }

        private String[] primary() throws SQLException {
            String t = peek();
            pos++;
            if (t.equals("(")) {
                String[] e = or();
                accept(")");
                return new String[] { "(" + e[0] + ")", e[1] };
            }
            if (t.equals(".")) {
                return new String[] { "NULL", null };
            }
            if (t.startsWith("'") && (t.endsWith("b") || t.endsWith("B"))) {
                return new String[] { "B'" + t.substring(1, t.length() - 2), null };
            }
            if (t.startsWith("\"")) {
                return new String[] { "'" + t.substring(1, t.length() - 1).replace("\"\"", "\"").replace("'", "''") + "'", null };
            }
            if (t.toLowerCase().startsWith("first.") || t.toLowerCase().startsWith("last.")) {
                return new String[] { "\"" + t.toUpperCase() + "\"", null };
            }
            if (t.matches("\\w+") && peek().equals("(")) {
                pos++;
                List args = new ArrayList();
                while (!peek().equals(")") && pos < tokens.size()) {
                    args.add(value(or()));
                    accept(",");
                }
                accept(")");
                if ("MISSING".equalsIgnoreCase(t)) {
                    return new String[] { "(" + args.get(0) + " IS NULL)", "b" };
                }
                return new String[] { t + "(" + join(args) + ")", null };
            }
            if (t.length() == 0) {
                throw new SQLException("Expression ends too soon.");
            }
            return new String[] { t, null };
        }
    }
}
