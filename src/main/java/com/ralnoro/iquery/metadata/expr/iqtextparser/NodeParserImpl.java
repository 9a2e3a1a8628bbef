package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Parser for expressions and conditions returning nodes  
class NodeParserImpl implements NodeParser
{

  private NodeFactory _nodeFactory;

  private String _origText = null;

  // constructs the parser
  NodeParserImpl(NodeFactory nodeFactory)
  {
    _nodeFactory = nodeFactory;
  }

  // list of aggregate definitions in use (which defines the valid aggregate
  // functions)
  private static List _aggregateDefinitions = Collections
      .unmodifiableList(Arrays
          .asList(new AggregateDefinition[] {
              new AggregateDefinition("COUNT", 1, true, false),
              new AggregateDefinition("NMISS", 1, true, false),
              new AggregateDefinition("AVG", 1, true, true),
              new AggregateDefinition("SUM", 1, true, false),
              new AggregateDefinition("MAX", 1, true, false),
              new AggregateDefinition("MIN", 1, true, false),
              new AggregateDefinition("MEAN", 1, true, false),
              new AggregateDefinition("FREQ", 1, true, true),
              new AggregateDefinition("N", 1, true, false),
              new AggregateDefinition("CSS", 1, true, false),
              new AggregateDefinition("CV", 1, true, false),
              new AggregateDefinition("PRT", 1, true, true),
              new AggregateDefinition("RANGE", 1, true, false),
              new AggregateDefinition("STD", 1, true, false),
              new AggregateDefinition("STDERR", 1, true, false),
              new AggregateDefinition("SUMWGT", 1, true, true),
              new AggregateDefinition("T", 1, true, true),
              new AggregateDefinition("USS", 1, true, false),
              new AggregateDefinition("VAR", 1, true, false),

              new AggregateDefinition("FractionOfTotalExpression", 2, true,
                  false),
              new AggregateDefinition("FractionOfTotalExpression", 3, false,
                  true), }));

  // returns the list of aggregate definitions in use (which defines the valid 
  // aggregate functions)
  public List getAggregateDefinitions()
  {
    return _aggregateDefinitions;
  }

  // sets the current list of aggregate definitions in use (which defines the 
  // valid aggregate functions)
  public void setAggregateDefinitions(List aggregateDefinitions)
  {
    // The definitions are held in a static field. Setting them on one parser changes them for
    // every instance in the same class loader.
    _aggregateDefinitions = aggregateDefinitions;
    return;
  }

  // constructs a parse error for the specific token at the current location of 
  // the tokenizer
  public ParseError parseerror(Tokenizer ts, String bundleName,
      String resourceKey)
  {
    // The error is raised at the tokenizer's current token, so callers must not advance before
    // calling this.
    Token token = ts.getToken();
    return parseerror(bundleName, resourceKey, new Object[] { ts
        .tokenizerStatus(token) });
  }

  // constructs an appropriate parse error from the message and parameters 
  // provided
  public ParseError parseerror(String bundleName, String messageKey,
      Object[] messageObjects)
  {
    return new ParseError(bundleName, messageKey, messageObjects);
  }

  // parses the specified condition String and returns the parsed node (or
  // appropriate ParseError or TokenError)
  public ParsedNode parsePredicate(String text, boolean enableComments,
      boolean enableTuples, boolean enableSets, boolean enableObjRefs)
      throws ParseError, TokenError
  {
    // Only the String overloads record the original text. The Reader overloads leave it as it was.
    _origText = text;
    Tokenizer tokenReader = newTokenizer(text, enableComments, enableTuples,
        enableSets, enableObjRefs);
    return parse_Condition(tokenReader);
  }

  // parses the specified calculation string and returns the parsed node (or
  // appropriate ParseError or TokenError)
  public ParsedNode parseCalculation(String text, boolean enableComments,
      boolean enableTuples, boolean enableSets, boolean enableObjRefs)
      throws ParseError, TokenError
  {
    _origText = text;
    Tokenizer tokenReader = newTokenizer(text, enableComments, enableTuples,
        enableSets, enableObjRefs);
    return parse_Expression(tokenReader);
  }

  // constructs a tokenizer (that reads the text string provided) that has the
  // specified optional support enabled for comments, tuples, sets, and
  // hierarchical member operator support
  public Tokenizer newTokenizer(String text, boolean enableComments,
      boolean enableTuples, boolean enableSets, boolean enableObjRefs)
      throws ParseError, TokenError
  {
    Reader reader = new StringReader(text);
    return newTokenizer(reader, enableComments, enableTuples, enableSets,
        enableObjRefs);
  }

  // parses the specified condition read from the reader provided and returns
  // the parsed node (or appropriate ParseError or TokenError)
  public ParsedNode parsePredicate(Reader reader, boolean enableComments,
      boolean enableTuples, boolean enableSets, boolean enableObjRefs)
      throws ParseError, TokenError
  {
    Tokenizer tokenReader = newTokenizer(reader, enableComments, enableTuples,
        enableSets, enableObjRefs);
    return parse_Condition(tokenReader);
  }

  // parses the specified calculation read from the reader provided and returns
  // the parsed node (or appropriate ParseError or TokenError)
  public ParsedNode parseCalculation(Reader reader, boolean enableComments,
      boolean enableTuples, boolean enableSets, boolean enableObjRefs)
      throws ParseError, TokenError
  {
    Tokenizer tokenReader = newTokenizer(reader, enableComments, enableTuples,
        enableSets, enableObjRefs);
    return parse_Expression(tokenReader);
  }

  // constructs a tokenizer (that reads from the specified reader provided)
  // that has the specified optional support enabled for comments, tuples, sets,
  // and hierarchical member operator support
  public Tokenizer newTokenizer(Reader reader, boolean enableComments,
      boolean enableTuples, boolean enableSets, boolean enableObjRefs)
      throws ParseError, TokenError
  {
    return new NodeLexer(reader, enableComments, enableTuples, enableSets,
        enableObjRefs);
  }

  // parses the current expression phrase from the tokenizer provided (from
  // current location to end of file)
  ParsedNode parse_Expression(Tokenizer ts)
  {
    // Anything left over after a complete expression is an error, not silently ignored. For
    // example, "a b" fails at "b".
    ParsedNode ret = parse_ExpressionPhrase(ts);
    if (!ts.isEOF()) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.Expression.HasUnparsedRemainder.fmt.txt",
          new Object[] { ts.tokenizerStatus(ts.getToken()) });
    }
    return ret;
  }

  // parses the current condition phrase from the tokenizer provided (from
  // current location to end of file)
  ParsedNode parse_Condition(Tokenizer ts)
  {
    // The condition error also includes the part that did parse, so the message can show how far
    // parsing got.
    ParsedNode ret = parse_PredicatePhrase(ts);
    if (!ts.isEOF()) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.Condition.HasUnparsedRemainder.fmt.txt",
          new Object[] { ret, ts.tokenizerStatus(ts.getToken()) });
    }
    return ret;
  }

  // parses the current condition phrase from the tokenizer provided (handles
  // <a predicate phrase> and <predicate phrase> ::= <predicate term> OR
  // <predicate term>)
  ParsedNode parse_PredicatePhrase(Tokenizer ts)
  {
    return parse_OrPredicate(ts);
  }

  // parses the current expression phrase from the tokenizer provided (handles
  // <an expression phrase>)
  ParsedNode parse_ExpressionPhrase(Tokenizer ts)
  {
    return parse_AddSub(ts);
  }

  // parses the current condition phrase from the tokenizer provided (handles
  // <predicate phrase> ::= <predicate term> OR <predicate phrase>)
  ParsedNode parse_OrPredicate(Tokenizer ts)
  {
    ParsedNode firstValue = parse_AndPredicate(ts);
    ParsedNode ret = parse_OrPredicateOpt(ts, firstValue);
    return ret;
  }

  // this method is called from parse_OrPredicate() to continue processing an
  // optional and possibly repeating "or predicate"
  ParsedNode parse_OrPredicateOpt(Tokenizer ts, ParsedNode previous)
  {
    ParsedNode ret;

    // Any of these three tokens joins two operands as an or node.
    if ((ts.getToken().getValue() == NodeLexer.OR)
        || (ts.getToken().getValue() == NodeLexer.OR2)
        || (ts.getToken().getValue() == NodeLexer.OR1)) {
      String operatorKeyword = ts.getToken().getString();
      ts.next();
      ParsedNode next = parse_AndPredicate(ts);
      ParsedNode current = _nodeFactory.newOrPredicateNode(previous,
          operatorKeyword, next);
      // Recursing with the new node as previous builds OR chains to the left: "a OR b OR c"
      // becomes ((a OR b) OR c).
      ret = parse_OrPredicateOpt(ts, current);
    }
    else {
      ret = previous;
    }
    return ret;
  }

  // parses <predicate term> ::= <predicate value> AND <predicate term>
  ParsedNode parse_AndPredicate(Tokenizer ts)
  {
    ParsedNode commentedValue = parse_NotWithComments(ts);
    ParsedNode ret = parse_AndPredicateOpt(ts, commentedValue);
    return ret;
  }

  // this method is called from parse_AndPredicate() to continue processing an
  // optional and possibly repeating "and predicate"
  ParsedNode parse_AndPredicateOpt(Tokenizer ts, ParsedNode previous)
  {
    ParsedNode ret;

    // Either of these two tokens forms an and node. Because AND is parsed below OR, "a OR b AND c"
    // becomes a OR (b AND c).
    if ((ts.getToken().getValue() == NodeLexer.AND)
        || (ts.getToken().getValue() == NodeLexer.AMPERSAND)) {
      String operatorKeyword = ts.getToken().getString();
      ts.next();
      ParsedNode next = parse_NotWithComments(ts);
      ParsedNode current = _nodeFactory.newAndPredicateNode(previous,
          operatorKeyword, next);

      // AND chains are left-associative, like OR.
      ret = parse_AndPredicateOpt(ts, current);
    }
    else {
      ret = previous;
    }
    return ret;
  }

  // parses <predicate value> ::= NOT <predicate value> as well as
  // <predicate value> ::= <comparison>, including any comments before it
  ParsedNode parse_NotWithComments(Tokenizer ts)
  {
    // Only leading comments are handled at this level. parse_NotWithPostcomments is not called
    // from here.
    ParsedNode preCommentedTermValue = parse_NotWithPrecomments(ts);
    return preCommentedTermValue;
  }

  // parses <predicate value> ::= NOT <predicate value> as well as any comments
  // possibly before the NOT keyword
  ParsedNode parse_NotWithPrecomments(Tokenizer ts)
  {
    ParsedNode ret;
    switch (ts.getToken().getValue()) {
    case NodeLexer.MARKUP_COMMENT:
      {
        // handle "<!-- COMMENT TEXT -->"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode valueFollowingComment = parse_NotWithPrecomments(ts);
        ret = _nodeFactory.newPrefixCommentNode(5, "<!--", textOfComment,
            "-->", valueFollowingComment);
      }
      break;

    case NodeLexer.COMMENT:
      {
        // handle "/* COMMENT TEXT */"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode valueFollowingComment = parse_NotWithPrecomments(ts);
        ret = _nodeFactory.newPrefixCommentNode(2, "/*", textOfComment, "*/",
            valueFollowingComment);
      }
      break;

    default:
      {
        // no precomment found, just call method to further parse the NOT (with
        // no previous value)
        ret = parse_Not(ts);
      }
    }
    return ret;
  }

  // parses any optional comments possibly appearing after the current term
  ParsedNode parse_NotWithPostcomments(Tokenizer ts, ParsedNode previous)
  {
    ParsedNode ret;
    switch (ts.getToken().getValue()) {
    case NodeLexer.MARKUP_COMMENT:
      {
        // handle "<!-- COMMENT TEXT -->"
        String textOfComment = ts.getToken().getString();
        ts.next();
        // The marker strings here are passed to the factory exactly as written.
        ParsedNode commentedPrevious = _nodeFactory.newSuffixCommentNode(6,
            previous, "/*", textOfComment, "*/");
        ret = parse_NotWithPostcomments(ts, commentedPrevious);
      }
      break;

    case NodeLexer.COMMENT:
      {
        // handle "/* COMMENT TEXT */"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode commentedPrevious = _nodeFactory.newSuffixCommentNode(3,
            previous, "/*", textOfComment, "*/");
        ret = parse_NotWithPostcomments(ts, commentedPrevious);
      }
      break;

    default:
      {
        // no more match found so return previous value parsed
        ret = previous;
      }
    }
    return ret;
  }

  // parses <predicate value> ::= NOT <predicate value> as well as
  // <predicate value> ::= <comparison> (handles the NOT keywords and/or passes
  // thru to <comparison>)
  ParsedNode parse_Not(Tokenizer ts)
  {
    ParsedNode ret;
    // Any of these three tokens negates what follows.
    if ((ts.getToken().getValue() == NodeLexer.NOT)
        || (ts.getToken().getValue() == NodeLexer.NOT1)
        || (ts.getToken().getValue() == NodeLexer.NOT2)) {
      String notKeywordText = ts.getToken().getString();
      ts.next();
      ParsedNode negatedValue = parse_NotWithComments(ts);
      ret = _nodeFactory.newSimpleLogicalNegationNode(notKeywordText,
          negatedValue);
    }
    else {
      // no NOT keyword found so no negation, just call method to parse
      // comparison
      ret = parse_SimpleCompare(ts);
    }
    return ret;
  }

  // parses <comparison> ::= <simple comparison> as well as
  // <comparison> ::= <complex comparison> (passes thru to <complex comparison>)
  ParsedNode parse_SimpleCompare(Tokenizer ts)
  {
    ParsedNode leftValue = parse_ComplexCompare(ts);
    ParsedNode ret = parse_SimpleCompareOpt(ts, leftValue);
    return ret;
  }

  // this method is called from parse_SimpleCompare() to continue processing an
  // optional and possibly repeating "simple comparison"
  ParsedNode parse_SimpleCompareOpt(Tokenizer ts, ParsedNode previous)
  {
    int type;
    String compareKeyword = ts.getToken().getString();
    switch (ts.getToken().getValue()) {
    case NodeLexer.EQ:
      type = 393217;
      break;
    case NodeLexer.NE:
      type = 393218;
      break;
    case NodeLexer.LT:
      type = 393219;
      break;
    case NodeLexer.LE:
      type = 393220;
      break;
    case NodeLexer.GT:
      type = 393221;
      break;
    case NodeLexer.GE:
      type = 393222;
      break;
    // A plain word is treated as a comparison only when it is one of the known compare words.
    // Otherwise it is left for the caller.
    case NodeLexer.WORD:
      type = getSasCompareWordsType(compareKeyword);
      // Word comparisons are padded with spaces so that rebuilding the text cannot run them into
      // neighbouring words. For example, "a eq b" keeps " eq " as the operator text.
      if (type != -1) {
        // pad words with spaces to break any possible word boundary
        compareKeyword = new StringBuffer().append(' ').append(compareKeyword)
            .append(' ').toString();
      }
      break;
    default:
      type = -1;
    }

    ParsedNode ret;

    if (type != -1) {
      ts.next();
      ParsedNode next = parse_ComplexCompare(ts);
      ParsedNode current = _nodeFactory.newSimpleTwoOperandNode(type, previous,
          compareKeyword, next);
      // Chained comparisons build to the left: "a < b < c" becomes ((a < b) < c).
      ret = parse_SimpleCompareOpt(ts, current);
    }
    else {
      ret = previous;
    }

    return ret;
  }

  private int getSasCompareWordsType(String compareKeyword)
  {
    // Matching ignores case and surrounding spaces. For example, " EQ " gives the same type as
    // "eq".
    String cmp = compareKeyword.trim().toLowerCase();
    int type;
    if (cmp.equals("eq")) {
      type = 393217;
    } // EQ
    else if (cmp.equals("ne")) {
      type = 393218;
    } // NE
    else if (cmp.equals("lt")) {
      type = 393219;
    } // LT
    else if (cmp.equals("le")) {
      type = 393220;
    } // LE
    else if (cmp.equals("gt")) {
      type = 393221;
    } // GT
    else if (cmp.equals("ge")) {
      type = 393222;
    } // GE
    else if (cmp.equals("eqt")) {
      type = 393233;
    } // EQT
    else if (cmp.equals("net")) {
      type = 393234;
    } // NET
    else if (cmp.equals("ltt")) {
      type = 393235;
    } // LTT
    else if (cmp.equals("let")) {
      type = 393236;
    } // LET
    else if (cmp.equals("gtt")) {
      type = 393237;
    } // GTT
    else if (cmp.equals("get")) {
      type = 393238;
    } // GET
    else {
      type = -1;
    } // not a handled SAS compare word keyword
    return type;
  }

  // parses <comparison> ::= <simple comparison> as well as
  // <comparison> ::= <complex comparison> (passes thru to <complex comparison>)
  ParsedNode parse_ComplexCompare(Tokenizer ts)
  {
    ParsedNode leftValue = parse_ExpressionPhrase(ts);
    ParsedNode ret = parse_ComplexCompareOpt(ts, leftValue);
    return ret;
  }

  // this method is called from parse_ComplexCompare() to continue processing an
  // optional "complex comparison"
  ParsedNode parse_ComplexCompareOpt(Tokenizer ts, ParsedNode previous)
  {
    String optNotText = null;
    boolean isNot = false;

    ParsedNode ret;

    // IS is checked before NOT, so NOT after IS is handled inside parse_IsPredicate and not here.
    if (ts.getToken().getValue() == NodeLexer.IS) {
      ret = parse_IsPredicate(ts, previous);
    }
    else {
      // A NOT consumed here must be followed by one of the keyword predicates below, or parsing
      // fails. This NOT is separate from the prefix NOT in parse_Not.
      if (ts.getToken().getValue() == NodeLexer.NOT) {
        isNot = true;
        optNotText = ts.getToken().getString();
        ts.next();
      }
      // These predicates attach to the expression just parsed, and only one may follow. "a LIKE b
      // LIKE c" leaves the second LIKE unparsed.
      switch (ts.getToken().getValue()) {
      case NodeLexer.CONTAINS:
      case NodeLexer.QUESTION:
        ret = parse_ContainsPredicate(ts, previous, isNot, optNotText);
        break;

      case NodeLexer.BETWEEN:
        ret = parse_BetweenPredicate(ts, previous, isNot, optNotText);
        break;

      case NodeLexer.IN:
        ret = parse_InPredicate(ts, previous, isNot, optNotText);
        break;

      case NodeLexer.LIKE:
        ret = parse_LikePredicate(ts, previous, isNot, optNotText);
        break;

      default:
        if (isNot) {
          if (isNot) {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.NotComparison.KeywordNotValid.fmt.txt",
                new Object[] { previous, optNotText,
                    ts.tokenizerStatus(ts.getToken()) });
          }
          else {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.Comparison.KeywordNotValid.fmt.txt",
                new Object[] { previous, ts.tokenizerStatus(ts.getToken()) });
          }
        }
        else {
          // no keywords match so just return previous
          ret = previous;
        }
      } //switch (ts.getToken().getValue()) {
    } //else

    return ret;
  }

  // parses the LIKE keyword and the pattern (and escape) expressions
  // following
  ParsedNode parse_LikePredicate(Tokenizer ts, ParsedNode previous,
      boolean negated, String notKeyword)
  {
    String likeKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode patternValue = parse_ExpressionPhrase(ts);

    ParsedNode escapeValue = null;
    String escapeKeyword = null;
    if (ts.getToken().getValue() == NodeLexer.ESCAPE) {
      escapeKeyword = ts.getToken().getString();
      ts.next();
      escapeValue = parse_ExpressionPhrase(ts);
    }

    ParsedNode ret;

    if (escapeValue == null) {
      if (negated) {
        ret = _nodeFactory.newNotLikePredicate(previous, notKeyword,
            likeKeywordText, patternValue);
      }
      else {
        ret = _nodeFactory.newLikePredicate(previous, likeKeywordText,
            patternValue);
      }
    }
    else {
      if (negated) {
        ret = _nodeFactory.newNotLikePredicate(previous, notKeyword,
            likeKeywordText, patternValue, escapeKeyword, escapeValue);
      }
      else {
        ret = _nodeFactory.newLikePredicate(previous, likeKeywordText,
            patternValue, escapeKeyword, escapeValue);
      }
    }

    return ret;
  }

  // parses the CONTAINS keyword and the subsequent value expression
  ParsedNode parse_ContainsPredicate(Tokenizer ts, ParsedNode previous,
      boolean negated, String notKeyword)
  {
    String containsKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode value = parse_ExpressionPhrase(ts);

    ParsedNode ret;
    if (negated) {
      ret = _nodeFactory.newNotContainsPredicate(previous, notKeyword,
          containsKeywordText, value);
    }
    else {
      ret = _nodeFactory.newContainsPredicate(previous, containsKeywordText,
          value);
    }

    return ret;
  }

  // parses the BETWEEN keyword and the subsequent value expressions
  ParsedNode parse_BetweenPredicate(Tokenizer ts, ParsedNode previous,
      boolean negated, String notKeyword)
  {
    // The lower bound is an expression, not a predicate. That keeps the AND token here as part of
    // BETWEEN instead of letting the AND level take it.
    String betweenKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode valueLeft = parse_ExpressionPhrase(ts);

    Token token = ts.getToken();
    // BETWEEN requires the AND token specifically. The other token that the AND level also treats
    // as AND does not qualify here.
    if (!(token.getValue() == NodeLexer.AND)) {
      if (negated) {
        throw parseerror(Messages.getBundleName(),
            "NodeParserImpl.Error.NotBetween.MissingAND.fmt.txt", new Object[] {
                previous, notKeyword, betweenKeywordText, valueLeft,
                ts.tokenizerStatus(token) });
      }
      else {
        throw parseerror(Messages.getBundleName(),
            "NodeParserImpl.Error.Between.MissingAND.fmt.txt", new Object[] {
                previous, betweenKeywordText, valueLeft,
                ts.tokenizerStatus(token) });
      }
    }

    String andKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode valueRight = parse_ExpressionPhrase(ts);

    ParsedNode ret;
    if (negated) {
      ret = _nodeFactory.newNotBetweenPredicate(previous, notKeyword,
          betweenKeywordText, valueLeft, andKeywordText, valueRight);
    }
    else {
      ret = _nodeFactory.newBetweenPredicate(previous, betweenKeywordText,
          valueLeft, andKeywordText, valueRight);
    }

    return ret;
  }

  // parses the IN keyword and the subsequent values list
  ParsedNode parse_InPredicate(Tokenizer ts, ParsedNode previous,
      boolean negated, String notKeyword)
  {
    String inKeywordText = ts.getToken().getString();
    ts.next();

    switch (ts.getToken().getValue()) {
    case NodeLexer.LPAREN:
      {
        String startParenText = ts.getToken().getString();
        ts.next();

        // IN lists allow empty items, but a list that ends up with zero parameters is rejected
        // below.
        ParsedNode valuesList = parse_CommaListWithComments(ts, NodeLexer.RPAREN, true,
            true, false);

        if (ts.getToken().getValue() != NodeLexer.RPAREN) {
          if (negated) {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.NotInList.NoCloseParen.fmt.txt",
                new Object[] { previous, notKeyword, inKeywordText, valuesList,
                    ts.tokenizerStatus(ts.getToken()) });
          }
          else {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.InList.NoCloseParen.fmt.txt",
                new Object[] { previous, inKeywordText, valuesList,
                    ts.tokenizerStatus(ts.getToken()) });
          }
        }

        String endParenText = ts.getToken().getString();

        ParsedNode ret;

        if (negated) {
          ret = _nodeFactory.newNotInValuesPredicate(previous, notKeyword,
              inKeywordText, startParenText, valuesList, endParenText);
        }
        else {
          ret = _nodeFactory.newInValuesPredicate(previous, inKeywordText,
              startParenText, valuesList, endParenText);
        }

        // The node is built first so the empty-list error can show the whole "x IN ()" text.
        int parmCount = countParms(valuesList);
        if (parmCount == 0) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.InList.EmptyList.fmt.txt", new Object[] {
                  ret, ts.tokenizerStatus(ts.getToken()) });
        }

        // The close paren is consumed only after all checks, so the error status still refers to
        // it.
        ts.next(); // skip over close paren
        return ret;
      }

    default:
      {
        if (negated) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.NotInList.NoOpenParen.fmt.txt",
              new Object[] { previous, notKeyword, inKeywordText,
                  ts.tokenizerStatus(ts.getToken()) });
        }
        else {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.InList.NoOpenParen.fmt.txt", new Object[] {
                  previous, inKeywordText, ts.tokenizerStatus(ts.getToken()) });
        }
      }
    } //switch (token.getValue()) {
  }

  // parses the IS keyword, any qualifying NOT keyword, and any right hand
  // value phrase after the IS keyword
  ParsedNode parse_IsPredicate(Tokenizer ts, ParsedNode previous)
  {
    String notKeywordText = null;
    boolean negated = false;

    String isKeywordText = ts.getToken().getString();
    ts.next();

    if (ts.getToken().getValue() == NodeLexer.NOT) {
      negated = true;
      notKeywordText = ts.getToken().getString();
      ts.next();
    }

    ParsedNode ret;

    // NULL-style words after IS are taken as words, except MISSING, which goes to the branch
    // below.
    if ((ts.getToken().getValue() == NodeLexer.NULL)
        && (!ts.getToken().getString().equalsIgnoreCase("MISSING"))) {
      // handle 'IS NULL' and 'IS NOT NULL' (but do NOT allow the
      // 'IS MISSING' or 'IS NOT MISSING' which we handle below)
      ParsedNode wordValue = _nodeFactory.newWord(ts.getToken().getString());
      ts.next();

      if (negated) {
        ret = _nodeFactory.newIsPredicate(previous, isKeywordText,
            notKeywordText, wordValue);
      }
      else {
        ret = _nodeFactory.newIsPredicate(previous, isKeywordText, wordValue);
      }
    }
    else {
      // handle 'IS MISSING' or 'IS NOT MISSING', -or- 'IS <expression>'
      if (negated) {
        // IS NOT is only valid with a word from the branch above. Any other token after IS NOT is
        // an error.
        throw parseerror(Messages.getBundleName(),
            "NodeParserImpl.Error.IsNot.MissingNULL.fmt.txt", new Object[] {
                previous, isKeywordText, notKeywordText,
                ts.tokenizerStatus(ts.getToken()) });
      }

      // "IS <expression>" is only accepted with object references enabled. Otherwise a
      // missing-NULL error is raised.
      if (ts.isObjRefsSupportEnabled() == false) {
        throw parseerror(Messages.getBundleName(),
            "NodeParserImpl.Error.Is.MissingNULL.fmt.txt", new Object[] {
                previous, isKeywordText, ts.tokenizerStatus(ts.getToken()) });

      }

      // handle 'IS <expression>'
      ParsedNode rightValue = parse_ExpressionPhrase(ts);

      ret = _nodeFactory.newIsPredicate(previous, isKeywordText, rightValue);
    }

    return ret;
  }

  // parses <expression> as well as <value expression> ::= <value expression>
  // + <term> and <value expression> ::= <value expression> - <term>
  ParsedNode parse_AddSub(Tokenizer ts)
  {
    ParsedNode leftTerm = parse_MultDivCat(ts);
    ParsedNode ret = parse_AddSubOpt(ts, leftTerm);
    return ret;
  }

  // this method is called from parse_AddSub() to continue processing an
  // optional and possibly repeating "add or subtract expression"
  ParsedNode parse_AddSubOpt(Tokenizer ts, ParsedNode previous)
  {
    int type;
    String operatorKeyword = ts.getToken().getString();

    switch (ts.getToken().getValue()) {
    case NodeLexer.PLUS:
      type = 262145;
      break;
    case NodeLexer.MINUS:
      type = 262146;
      break;
    case NodeLexer.CONCAT2:
      type = 262147;
      break;
    default:
      type = -1;
    }

    ParsedNode ret;

    // Addition-level chains build to the left: "a - b - c" becomes ((a - b) - c), keeping
    // subtraction order correct.
    if (type != -1) {
      ts.next();
      ParsedNode next = parse_MultDivCat(ts);
      ParsedNode current = _nodeFactory.newSimpleTwoOperandNode(type, previous,
          operatorKeyword, next);
      ret = parse_AddSubOpt(ts, current);
    }
    else {
      ret = previous;
    } //else

    return ret;
  }

  // parses <value expression> ::= <value expression> * <term> as well as
  // <value expression> ::= <value expression> / <term>
  ParsedNode parse_MultDivCat(Tokenizer ts)
  {
    ParsedNode leftTerm = parse_UnaryWithComments(ts);
    ParsedNode ret = parse_MultDivCatOpt(ts, leftTerm);
    return ret;
  }

  // this method is called from parse_MultDivCat() to continue processing an
  // optional and possibly repeating "multiply or divide expression"
  ParsedNode parse_MultDivCatOpt(Tokenizer ts, ParsedNode previous)
  {
    int type;
    String operatorKeyword = ts.getToken().getString();
    switch (ts.getToken().getValue()) {
    case NodeLexer.TIMES:
      type = 196609;
      break;
    case NodeLexer.DIVIDE:
      type = 196610;
      break;
    case NodeLexer.CONCAT:
      type = 196611;
      break;
    default:
      type = -1;
    }

    ParsedNode ret;

    // Multiplication-level chains build to the left: "a / b / c" becomes ((a / b) / c).
    if (type != -1) {
      ts.next();
      ParsedNode next = parse_UnaryWithComments(ts);
      ParsedNode current = _nodeFactory.newSimpleTwoOperandNode(type, previous,
          operatorKeyword, next);
      ret = parse_MultDivCatOpt(ts, current);
    }
    else {
      ret = previous;
    }

    return ret;
  }

  // parses a unary term, including any comments before and/or after it
  ParsedNode parse_UnaryWithComments(Tokenizer ts)
  {
    ParsedNode preCommentedTermValue = parse_UnaryWithPrecomments(ts);
    // Comments after a term are wrapped around it, so comments on both sides attach to the same
    // operand.
    ParsedNode postCommentedTermValue = parse_UnaryWithPostcomments(ts,
        preCommentedTermValue);
    return postCommentedTermValue;
  }

  // parses a unary term as well as any comments possibly before it
  ParsedNode parse_UnaryWithPrecomments(Tokenizer ts)
  {
    ParsedNode ret;
    switch (ts.getToken().getValue()) {
    case NodeLexer.MARKUP_COMMENT:
      {
        // handle "<!-- COMMENT TEXT -->"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode valueFollowingComment = parse_UnaryWithPrecomments(ts);
        ret = _nodeFactory.newPrefixCommentNode(5, "<!--", textOfComment,
            "-->", valueFollowingComment);
      }
      break;

    case NodeLexer.COMMENT:
      {
        // handle "/* COMMENT TEXT */"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode valueFollowingComment = parse_UnaryWithPrecomments(ts);
        ret = _nodeFactory.newPrefixCommentNode(2, "/*", textOfComment, "*/",
            valueFollowingComment);
      }
      break;

    default:
      {
        // no comment found, just call method to further parse term
        ret = parse_Unary(ts);
      }
    }
    return ret;
  }

  // parses any optional comments possibly appearing after the current term
  ParsedNode parse_UnaryWithPostcomments(Tokenizer ts, ParsedNode previous)
  {

    ParsedNode ret;
    switch (ts.getToken().getValue()) {
    case NodeLexer.MARKUP_COMMENT:
      {
        // handle "<!-- COMMENT TEXT -->"
        String textOfComment = ts.getToken().getString();
        ts.next();
        // This suffix node wraps the term seen so far, and the recursion allows several trailing
        // comments in a row.
        ParsedNode commentedPrevious = _nodeFactory.newSuffixCommentNode(6,
            previous, "<!--", textOfComment, "-->");
        ret = parse_UnaryWithPostcomments(ts, commentedPrevious);
      }
      break;

    case NodeLexer.COMMENT:
      {
        // handle "/* COMMENT TEXT */"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode commentedPrevious = _nodeFactory.newSuffixCommentNode(3,
            previous, "/*", textOfComment, "*/");
        ret = parse_UnaryWithPostcomments(ts, commentedPrevious);
      }
      break;

    default:
      {
        // no more match found so return previous value parsed
        ret = previous;
      }
    }
    return ret;
  }

  // parses an optional unary plus or minus operator before an exponent
  // expression
  ParsedNode parse_Unary(Tokenizer ts)
  {
    int type;
    String operatorText = ts.getToken().getString();

    switch (ts.getToken().getValue()) {
    case NodeLexer.MINUS:
      type = 65538;
      break;
    case NodeLexer.PLUS:
      type = 65537;
      break;
    default:
      type = -1;
    }

    ParsedNode ret;

    if (type == -1) {
      ret = parse_Exponent(ts);
    }
    else {
      ts.next();
      // Unary minus and plus apply to a whole exponent expression, so "-2 ** 2" parses as -(2 **
      // 2).
      ParsedNode operandValue = parse_Exponent(ts);

      ret = _nodeFactory.newSimplePrefixOperandNode(type, operatorText,
          operandValue);
    }

    return ret;
  }

  /*
   Handles the (EBNF) grammar for the following which have the following order
   of precedence (listed from lowest to highest):

   <value expression> ::= arithmetic operations for add and subtract
   <term> ::= arithmetic operations for multiply and divide
   <exponent operation> ::= arithmetic operation for exponent
   <unary operation> ::= unary + and unary -
   <factor> ::= <single typecast> || ...

   */
  ParsedNode parse_Exponent(Tokenizer ts)
  {
    ParsedNode leftValue = parse_TypeCast(ts);
    ParsedNode ret = parse_ExponentOpt(ts, leftValue);
    return ret;
  }

  // this method is called from parse_Exponent() to continue processing an
  // optional and possibly repeating "exponent expression"
  ParsedNode parse_ExponentOpt(Tokenizer ts, ParsedNode previous)
  {
    int type;
    String operatorKeyword = ts.getToken().getString();
    switch (ts.getToken().getValue()) {
    case NodeLexer.POWER:
      type = 131074;
      break;
    default:
      type = -1;
    }

    ParsedNode ret;

    if (type != -1) {
      ts.next();
      // The right operand goes back through the unary level, so "2 ** -1" parses. The result still
      // associates to the left: "2 ** 3 ** 2" becomes ((2 ** 3) ** 2).
      ParsedNode next = parse_UnaryWithComments(ts);
      ParsedNode current = _nodeFactory.newSimpleTwoOperandNode(type, previous,
          operatorKeyword, next);
      ret = parse_ExponentOpt(ts, current);
    }
    else {
      ret = previous;
    }

    return ret;
  }

  // parses the grammar for typecasts on values and the resource qualifiers
  ParsedNode parse_TypeCast(Tokenizer ts)
  {
    ParsedNode leftValue;
    String resourceTypeCastOperator = ts.getToken().getString();
    switch (ts.getToken().getValue()) {
    case NodeLexer.BUSINESS:
      ts.next();
      // A qualifier is a term of its own and is followed only by the typecast step below. Its type
      // is what parse_TypeCastOpt checks.
      leftValue = _nodeFactory.newResourceQualifier(327713,
          resourceTypeCastOperator);
      break;
    case NodeLexer.PHYSICAL:
      ts.next();
      leftValue = _nodeFactory.newResourceQualifier(327714,
          resourceTypeCastOperator);
      break;
    default:
      // Without a qualifier, comments before the term are handled here, below the unary level.
      leftValue = parse_CommentBeforeTerm(ts);
    }

    ParsedNode ret = parse_TypeCastOpt(ts, leftValue);
    return ret;
  }

  // this method is called from parse_TypeCast() to continue processing an
  // optional and possibly repeating "typecast expression"
  ParsedNode parse_TypeCastOpt(Tokenizer ts, ParsedNode previous)
  {

    ParsedNode ret;

    String operatorText = ts.getToken().getString();
    switch (ts.getToken().getValue()) {
    case NodeLexer.TYPECAST:
      {
        ts.next();
        if (ts.getToken().getValue() == NodeLexer.RESOURCE) {
          ParsedNode resourceName = parse_ResourceName(ts);

          // Only the two resource qualifier types created in parse_TypeCast may be followed by a
          // resource name. For any other left value, this token followed by a resource name is an
          // error.
          int typeModifier = previous.getType();
          if ((typeModifier == 327714) || (typeModifier == 327713)) {
            ParsedNode resource = _nodeFactory.newQualifiedResource(previous,
                operatorText, resourceName);
            // Member operations bind to the qualified resource before the loop, so a following
            // typecast operator applies to the whole member chain.
            ParsedNode withMemberOperations = parse_MemberOpt(ts, resource);
            // The recursion lets more typecast operators follow, each applied to the result so
            // far.
            ret = parse_TypeCastOpt(ts, withMemberOperations);
          }
          else {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.TypeCast.ResourceQualifierMissing.fmt.txt",
                new Object[] { previous, resourceName,
                    ts.tokenizerStatus(ts.getToken()) });

          }
        }
        else {
          // The data type is parsed in full so the error message can show the whole cast
          // expression. This branch always throws, and current is only used for that message.
          ParsedNode dataType = parse_DataTypeLiteral(ts);
          ParsedNode current = _nodeFactory.newTypeCastOperator(previous,
              operatorText, dataType);

          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.TypeCast.UnsupportedResourceQualifier.fmt.txt",
              new Object[] { current, ts.tokenizerStatus(ts.getToken()) });
        }
      }
      break;
    default:
      {
        // no typecast found, just set return value to previous 
        ret = previous;
      } //default: 
    } //switch (ts.getToken().getValue()) {
    return ret;
  }

  private ParsedNode parse_MemberOpt(Tokenizer ts, ParsedNode previous)
  {
    ParsedNode ret;
    // Member references are accepted only when the tokenizer has object references enabled.
    // Otherwise the token is left unconsumed for the caller.
    if ((ts.isObjRefsSupportEnabled())
        && (ts.getToken().getValue() == NodeLexer.DOT)) {
      String operationText = ts.getToken().getString();

      ts.next();

      ParsedNode resourceProp;
      Token token = ts.getToken();
      switch (token.getValue()) {
      case NodeLexer.WORD:
        resourceProp = _nodeFactory.newWord(ts.getToken().getString());
        ts.next();

        ret = _nodeFactory.newMemberOperation(previous, operationText,
            resourceProp);
        break;

      case NodeLexer.FUNCTION:
        resourceProp = parse_FunctionName(ts);
        ret = _nodeFactory.newMemberOperation(previous, operationText,
            resourceProp);
        break;

      default:
        {
          // After the member token only a plain word or a function call is valid.
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Resource.InvalidMemberReference.fmt.txt",
              new Object[] { token, ts.tokenizerStatus(token) });
        }
      } //switch (token.getValue()) {

      // Chained members such as a.b.c() are handled by recursing on the node built so far. The
      // chain is left-associative: (a.b).c().
      if (ts.getToken().getValue() == NodeLexer.DOT) {
        ret = parse_MemberOpt(ts, ret);
      }
    }
    else {
      ret = previous;
    }
    return ret;
  }

  // parses the grammar for any terms that may be preceded by comments (beginning
  // with the '/*' slash-star or '<!--' comment markers)
  ParsedNode parse_CommentBeforeTerm(Tokenizer ts)
  {
    ParsedNode ret;
    switch (ts.getToken().getValue()) {
    case NodeLexer.MARKUP_COMMENT:
      {
        // handle "<!-- COMMENT TEXT -->"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode valueFollowingComment = parse_CommentBeforeTerm(ts);
        ret = _nodeFactory.newPrefixCommentNode(5, "<!--", textOfComment,
            "-->", valueFollowingComment);
      }
      break;

    case NodeLexer.COMMENT:
      {
        // handle "/* COMMENT TEXT */"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode valueFollowingComment = parse_CommentBeforeTerm(ts);
        ret = _nodeFactory.newPrefixCommentNode(2, "/*", textOfComment, "*/",
            valueFollowingComment);
      }
      break;

    default:
      {
        // no comment match so just call method to further parse the term
        ret = parse_Term(ts);
      }
    }
    return ret;
  }

  // parses the grammar for the lowest order terms that follow all operators
  // (such as numbers, text, words, functions alphanumerics, and parenthesized
  // lists)
  ParsedNode parse_Term(Tokenizer ts)
  {
    ParsedNode ret;

    switch (ts.getToken().getValue()) {
    case NodeLexer.LPAREN:
      ret = parse_MemberOpt(ts, parse_NestedExpression(ts));
      break;

    case NodeLexer.RESOURCE:
      ret = parse_MemberOpt(ts, parse_ResourceName(ts));
      break;

    case NodeLexer.LBRACE:
      // Curly-brace sets are parsed only when the tokenizer enables sets. Otherwise the brace is
      // reported as a missing term.
      if (ts.isSetsSupportEnabled()) {
        ret = parse_MemberOpt(ts, parse_SetOfExpressions(ts));
      }
      else {
        throw parseerror(Messages.getBundleName(),
            "NodeParserImpl.Error.MissingExpressionTerm.fmt.txt",
            new Object[] { ts.tokenizerStatus(ts.getToken()) });
      }
      break;

    // Tuple names are not passed through parse_MemberOpt here. Dotted parts after a tuple are
    // handled in parse_TupleNameList.
    case NodeLexer.TUPLE:
      ret = parse_TupleNameList(ts);
      break;

    case NodeLexer.NUMBER:
      {
        Number number = ts.getToken().getNumber();
        ret = _nodeFactory.newNumber(number);
        ts.next();
      }
      break;

    case NodeLexer.WORD:

      // first see whether we are supposed to parse this as a number
      ret = parse_NumericWord(ts, false);
      if (ret == null) {
        // word -- could be an unquoted Name string!
        ParsedNode startReferenceName = _nodeFactory.newReferenceName(ts
            .getToken().getString());
        ts.next();

        ret = parse_ReferenceNameList(ts, startReferenceName);
      }
      break;

    case NodeLexer.FUNCTION:
      ret = parse_MemberOpt(ts, parse_FunctionName(ts));
      break;

    case NodeLexer.TIMES:
      ret = _nodeFactory.newAllColumn(ts.getToken().getString());
      ts.next();
      break;

    case NodeLexer.NULL:
      ret = _nodeFactory.newWord(ts.getToken().getString());
      ts.next();
      break;

    case NodeLexer.CASE:
      ret = parse_CaseExpression(ts);
      break;

    case NodeLexer.CAST:
      ret = parse_MemberOpt(ts, parse_CastFunction(ts));
      break;

    case NodeLexer.PUT:
      ret = parse_PutFunction(ts);
      break;

    case NodeLexer.INPUT:
      ret = parse_InputFunction(ts);
      break;

    case NodeLexer.DQ_STRING:
      {
        // we allow double quoted strings to contain multiple quoted strings
        // (separated by pairs of internal quotes that we remove in coalescing)
        // to support double quote escape sequences
        StringBuffer dqText = new StringBuffer(ts.getToken().getString());
        ts.next();
        // Adjacent double-quoted tokens are joined with a doubled quote between them. For example,
        // the tokens "ab" and "cd" become the text ab""cd, one quoted node.
        while (ts.getToken().getValue() == NodeLexer.DQ_STRING) {
          dqText.append("\"\"").append(ts.getToken().getString());
          ts.next();
        }
        ParsedNode doubleQuoteNode = _nodeFactory.newQuotedText(NodeFactoryImpl.DOUBLE_QUOTED_TEXT, "\"",
            dqText.toString());

        // After quoted text, an n, t, d or dt suffix word turns it into a literal. Otherwise the
        // plain quoted node is returned.
        ret = parse_Literal(ts, doubleQuoteNode);
      }
      break;

    case NodeLexer.SQ_STRING:
      {
        // we allow single quoted strings to contain multiple quoted strings
        // (separated by pairs of internal quotes that we remove in coalescing)
        // to support single quote escape sequences
        StringBuffer sqText = new StringBuffer(ts.getToken().getString());
        ts.next();
        // Adjacent single-quoted tokens are joined the same way. For example, 'it' 's' becomes
        // it''s.
        while (ts.getToken().getValue() == NodeLexer.SQ_STRING) {
          sqText.append("''").append(ts.getToken().getString());
          ts.next();
        }
        ParsedNode singleQuoteNode = _nodeFactory.newQuotedText(NodeFactoryImpl.SINGLE_QUOTED_TEXT, "'",
            sqText.toString());

        ret = parse_Literal(ts, singleQuoteNode);
      }
      break;

    // This keyword token is always rejected here with its own message, before the general
    // missing-term error.
    case NodeLexer.EXISTS:
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.Exists.NotSupported.fmt.txt", new Object[] { ts
              .tokenizerStatus(ts.getToken()) });

    default:
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.MissingExpressionTerm.fmt.txt", new Object[] { ts
              .tokenizerStatus(ts.getToken()) });
    }

    return ret;
  }

  // parses a resource name with text in double angle brackets
  ParsedNode parse_ResourceName(Tokenizer ts)
  {
    ParsedNode ret;
    String resourceText = ts.getToken().getString();
    ts.next();
    ret = _nodeFactory.newResource("<<", resourceText, ">>");
    return ret;
  }

  // parses a literal expression from the single or double quoted expression
  // already processed
  ParsedNode parse_Literal(Tokenizer ts, ParsedNode quoteNode)
  {
    ParsedNode ret;
    String literalTypeKeywordText = ts.getToken().getString();
    if ((ts.getToken().getValue() == NodeLexer.WORD)
        && (literalTypeKeywordText.equalsIgnoreCase("n"))) {
      // A name literal can start a dotted reference, as in 'my col'n.sub. The following dotted
      // parts go through parse_ReferenceNameList.
      ParsedNode nameLiteral = parse_NameLiteral(ts, quoteNode);

      ret = parse_ReferenceNameList(ts, nameLiteral);
    }
    else {
      // any T, D, or DT literal
      ret = parse_QuotedLiteral(ts, quoteNode);
    }
    return ret;
  }

  // parses a 'name' literal (quoted text followed by the 'n' suffix) from the
  // single or double quoted expression already processed
  ParsedNode parse_NameLiteral(Tokenizer ts, ParsedNode quoteNode)
  {
    ParsedNode ret;
    String literalTypeKeywordText = ts.getToken().getString();
    // The suffix check is repeated because parse_ReferenceNameList also calls this method directly
    // for quoted parts after a dot. There a missing n is an error.
    if ((ts.getToken().getValue() == NodeLexer.WORD)
        && (literalTypeKeywordText.equalsIgnoreCase("n"))) {
      // handle '<named_string>'n syntax for data item
      ts.next();
      ret = _nodeFactory.newQuotedLiteral(327696, literalTypeKeywordText,
          quoteNode);
    }
    else {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.NamedLiteral.MissingLiteral.fmt.txt",
          new Object[] { quoteNode, literalTypeKeywordText,
              ts.tokenizerStatus(ts.getToken()) });
    }
    return ret;
  }

  // parses the reference name list (following the quoted literal or name
  // literal) as a result of parsing the qualified reference
  ParsedNode parse_ReferenceNameList(Tokenizer ts, ParsedNode previous)
  {
    List referenceNameList = new ArrayList();
    referenceNameList.add(previous);

    Token token = ts.getToken();
    boolean starTerminated = false;

    // now parse off any '.' <name> elements
    while ((token.getValue() == NodeLexer.DOT) && !starTerminated) {
      ts.next();
      ParsedNode nextTerm;
      token = ts.getToken();
      switch (token.getValue()) {
      case NodeLexer.WORD:
        nextTerm = _nodeFactory.newReferenceName(ts.getToken().getString());
        ts.next();
        break;

      case NodeLexer.SQ_STRING:
        {
          // we allow single quoted strings to contain multiple quoted strings
          // (separated by pairs of internal quotes that we remove in
          // coalescing) to support single quote escape sequences
          StringBuffer sqText = new StringBuffer(ts.getToken().getString());
          ts.next();
          while (ts.getToken().getValue() == NodeLexer.SQ_STRING) {
            sqText.append("''").append(ts.getToken().getString());
            ts.next();
          }
          ParsedNode singleQuoteNode = _nodeFactory.newQuotedText(NodeFactoryImpl.SINGLE_QUOTED_TEXT, "'",
              sqText.toString());

          nextTerm = parse_NameLiteral(ts, singleQuoteNode);
        }
        break;

      case NodeLexer.DQ_STRING:
        {
          // we allow double quoted strings to contain multiple quoted strings
          // (separated by pairs of internal quotes that we remove in
          // coalescing) to support double quote escape sequences
          StringBuffer dqText = new StringBuffer(ts.getToken().getString());
          ts.next();
          while (ts.getToken().getValue() == NodeLexer.DQ_STRING) {
            dqText.append("\"\"").append(ts.getToken().getString());
            ts.next();
          }
          ParsedNode doubleQuoteNode = _nodeFactory.newQuotedText(NodeFactoryImpl.DOUBLE_QUOTED_TEXT, "\"",
              dqText.toString());

          nextTerm = parse_NameLiteral(ts, doubleQuoteNode);
        }
        break;

      case NodeLexer.TIMES:
        nextTerm = _nodeFactory.newAllColumn(ts.getToken().getString());
        ts.next();
        starTerminated = true;
        break;

      default:
        {
          // the period is not followed by a valid qualifier
          ParsedNode bad = _nodeFactory.newListNode(".", referenceNameList);
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Reference.InvalidSyntax.fmt.txt",
              new Object[] { bad, token, ts.tokenizerStatus(token) });
        }
      } //switch (token.getValue()) {

      referenceNameList.add(nextTerm);
      token = ts.getToken();
    }

    ParsedNode referenceNameListNode = _nodeFactory.newListNode(".",
        referenceNameList);

    ParsedNode ret;

    ret = _nodeFactory.newQualifiedReference(referenceNameListNode);
    return ret;
  }

  // creates a word node from the current token (does not advance the
  // tokenizer)
  private ParsedNode parse_Word(Tokenizer ts)
  {
    String string = ts.getToken().getString();
    ParsedNode ret = _nodeFactory.newWord(string);
    return ret;
  }

  // parses the word token as a number; returns null if it is not a number and
  // failIfNotNumber is false, otherwise throws a ParseError using the string
  // for the number
  ParsedNode parse_NumericWord(Tokenizer ts, boolean failIfNotNumber)
  {
    ParsedNode ret = null;
    String string = ts.getToken().getString();
    try {
      // The token's text is converted with BigDecimal, so only a string BigDecimal accepts becomes
      // a number. A string BigDecimal rejects gives null here when failIfNotNumber is false.
      BigDecimal number = new BigDecimal(string); // try converting
      ret = _nodeFactory.newNumber(number);
    }
    catch (NumberFormatException nfe) {
      if (failIfNotNumber) {
        ParseError e = parseerror(Messages.getBundleName(),
            "NodeParserImpl.Error.Number.CouldNotParse.fmt.txt", new Object[] {
                string, ts.tokenizerStatus(ts.getToken()) });
        e.initCause(nfe);
        throw e;
      }
    }
    // The token is consumed only on success. On null the caller can still read the same word.
    if (ret != null) {
      ts.next(); // gobble token if it is really a number
    }
    return ret;
  }

  private void printShortStackTrace(Exception marker)
  {
    // keep only the leading stack frames that belong to this product
    StackTraceElement[] source = marker.getStackTrace();
    List dest = new ArrayList();

    // Once a frame outside the package is seen, copying stops for good. Later product frames after
    // it are dropped as well.
    boolean copy = true;
    for (int i = 0; i < source.length; i++) {
      StackTraceElement element = source[i];
      String where = element.getClassName();
      if (!where.startsWith("com.ralnoro.iquery")) {
        copy = false;
      }
      if (copy) {
        dest.add(element);
      }
    } //for (i)

    // The trimmed trace replaces the marker's own trace, so the exception itself is changed.
    marker.setStackTrace((StackTraceElement[]) dest
        .toArray(new StackTraceElement[dest.size()]));
    marker.printStackTrace();
  }

  // parses a literal expression from the single or double quoted expression
  // already processed
  ParsedNode parse_QuotedLiteral(Tokenizer ts, ParsedNode quoteNode)
  {
    ParsedNode ret;
    String literalTypeKeywordText = ts.getToken().getString();
    switch (ts.getToken().getValue()) {
    case NodeLexer.WORD:
      if (literalTypeKeywordText.equalsIgnoreCase("t")) {
        ts.next();
        ret = _nodeFactory.newQuotedLiteral(327697, literalTypeKeywordText,
            quoteNode);
      }
      else if (literalTypeKeywordText.equalsIgnoreCase("d")) {
        ts.next();
        ret = _nodeFactory.newQuotedLiteral(327698, literalTypeKeywordText,
            quoteNode);
      }
      else if (literalTypeKeywordText.equalsIgnoreCase("dt")) {
        ts.next();
        ret = _nodeFactory.newQuotedLiteral(327699, literalTypeKeywordText,
            quoteNode);
      }
      else {
        // could be in sas compare words (EQ,GE,etc.) ...
        int type = getSasCompareWordsType(literalTypeKeywordText);
        // A compare word right after quoted text is not a suffix. The quote node is returned and
        // the word is left unconsumed, so 'x' eq 'y' still parses as a comparison.
        if (type == -1) { // ... but has a bad keyword (typo?)
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.QuotedLiteral.MissingLiteral.fmt.txt",
              new Object[] { quoteNode, literalTypeKeywordText,
                  ts.tokenizerStatus(ts.getToken()) });
        } // else ret = quoteNode -- it is followed by a comparison operator
        ret = quoteNode;
      }
      break;  

    // Any token other than a word leaves the quoted text as plain text and is not consumed.
    default: // literal not followed by N, T, D, or DT suffix -- NOT a literal
      ret = quoteNode;
    }
    return ret;
  }

  // parses a nested term (expression) in parentheses as the remainder of
  // parentheses processed
  ParsedNode parse_NestedExpression(Tokenizer ts)
  {
    String nestingBeginText = ts.getToken().getString();
    ts.next();
    // Parentheses hold a full predicate, so "(a > 1)" is accepted inside an arithmetic expression.
    // Type checking is not done by this parser.
    ParsedNode value = parse_PredicatePhrase(ts);
    String nestingEndText = ts.getToken().getString();
    if (ts.getToken().getValue() != NodeLexer.RPAREN) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.Nesting.MissingCloseParen.fmt.txt", new Object[] {
              nestingBeginText, value, ts.tokenizerStatus(ts.getToken()) });
    }
    ts.next();

    ParsedNode ret = _nodeFactory.newNestedTerm(nestingBeginText, value,
        nestingEndText);
    return ret;
  }

  // parses a set of expressions in curly braces (check for end curly, comma,
  // etc., as the remainder of the curly braces processed)
  ParsedNode parse_SetOfExpressions(Tokenizer ts)
  {
    String setBeginText = ts.getToken().getString();
    ts.next();
    // Sets allow an empty set, empty items and ranges. For example, "{1 : 5, , 7}" parses.
    ParsedNode values = parse_CommaListWithComments(ts, NodeLexer.RBRACE, true, true, true);
    String setEndText = ts.getToken().getString();
    if (ts.getToken().getValue() != NodeLexer.RBRACE) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.ExpressionSet.MissingCloseCurlyBrace.fmt.txt",
          new Object[] { setBeginText, values, ts.tokenizerStatus(ts.getToken()) });
    }
    ts.next();

    ParsedNode ret = _nodeFactory.newSetOfExpressions(setBeginText, values,
        setEndText);
    return ret;
  }

  // parses a CAST function (function typecasts are not supported, so a
  // ParseError is always thrown)
  ParsedNode parse_CastFunction(Tokenizer ts)
  {
    String castFunc = ts.getToken().getString();

    ts.next();
    switch (ts.getToken().getValue()) {
    case NodeLexer.LPAREN:
      {
        ts.next();
        ParsedNode eValue = parse_ExpressionPhrase(ts);
        if (ts.getToken().getValue() != NodeLexer.AS) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.TypeCast.MissingAS.fmt.txt", new Object[] {
                  castFunc, eValue, ts.tokenizerStatus(ts.getToken()) });
        }
        String asText = ts.getToken().getString();
        ts.next();

        ParsedNode dataType = parse_DataTypeLiteral(ts);
        ParsedNode ret = _nodeFactory.newTypeCastFunction(castFunc, eValue,
            asText, dataType);

        if (ts.getToken().getValue() != NodeLexer.RPAREN) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.TypeCast.MissingCloseParen.fmt.txt",
              new Object[] { castFunc, eValue, ts.tokenizerStatus(ts.getToken()) });
        }

        ts.next();
        // The whole CAST(... AS type) form is checked for syntax first, and then this error is
        // always thrown. The close paren is consumed so the status points after it.
        throw parseerror(Messages.getBundleName(),
            "NodeParserImpl.Error.TypeCast.UnsupportedFunctionTypeCast.fmt.txt",
            new Object[] { ret, ts.tokenizerStatus(ts.getToken()) });
      }

    default:
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.TypeCast.MissingOpenParen.fmt.txt",
          new Object[] { castFunc, ts.tokenizerStatus(ts.getToken()) });
    }
  }

  // parses a data type specification as the remainder of the data type keyword
  // processed
  ParsedNode parse_DataTypeLiteral(Tokenizer ts)
  {
    ParsedNode ret;
    String dataType = ts.getToken().getString();
    switch (ts.getToken().getValue()) {

    case NodeLexer.WORD:
      //e.g., 'varchar' or 'float'
      ts.next();
      ret = _nodeFactory.newDataType(dataType);
      break;

    case NodeLexer.FUNCTION:
      {
        //e.g., type(param) or type(param,param)
        ts.next();
        if (ts.getToken().getValue() != NodeLexer.LPAREN) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.DataType.MissingOpenParen.fmt.txt",
              new Object[] { dataType, ts.tokenizerStatus(ts.getToken()) });
        }
        ts.next();

        String value1 = ts.getToken().getString();
        // Both type parameters must be number tokens. For example, "decimal(10,2)" gives
        // length/precision 10 and scale 2, while "decimal(n)" fails.
        if (ts.getToken().getValue() != NodeLexer.NUMBER) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.DataType.MissingParameter1.fmt.txt",
              new Object[] { dataType, value1, ts.tokenizerStatus(ts.getToken()) });
        }
        Number number1 = ts.getToken().getNumber();
        ParsedNode lengthOrPercisionValue = _nodeFactory.newNumber(number1);
        ts.next();

        //e.g., type(length) or type(percision, scale)
        if (ts.getToken().getValue() == NodeLexer.COMMA) {
          // type(percision, 
          ts.next();
          String value2 = ts.getToken().getString();
          if (ts.getToken().getValue() != NodeLexer.NUMBER) {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.DataType.MissingParameter2.fmt.txt",
                new Object[] { dataType, lengthOrPercisionValue, value2,
                    ts.tokenizerStatus(ts.getToken()) });
          }			
          Number number2 = ts.getToken().getNumber();
          ParsedNode scaleValue = _nodeFactory.newNumber(number2);
          ts.next();
          
          // type(percision, scale)
          if (ts.getToken().getValue() != NodeLexer.RPAREN) {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.DataType.MissingCloseParenAfterComma.fmt.txt",
                new Object[] { dataType, lengthOrPercisionValue, scaleValue,
                    ts.tokenizerStatus(ts.getToken()) });
          }
          ret = _nodeFactory.newDataType(dataType, lengthOrPercisionValue,
              scaleValue);
        } // if Token == COMMA
        else {
          // type(length)
          if (ts.getToken().getValue() != NodeLexer.RPAREN) {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.MissingCloseParenBeforeComma.fmt.txt",
                new Object[] { dataType, lengthOrPercisionValue,
                    ts.tokenizerStatus(ts.getToken()) });
          }
          ret = _nodeFactory.newDataType(dataType, lengthOrPercisionValue);
        } // else not a COMMA
        
        // Both branches above stop on the close paren without consuming it, so it is skipped once
        // here.
        ts.next(); // skip the close paren
      }
      break;
      
    default:
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.DataType.MissingLiteral.fmt.txt", new Object[] { ts
              .tokenizerStatus(ts.getToken()) });
    } //switch (ts.getToken().getValue()) {
    return ret;
  }

  // parses a PUT function as the remainder of the PUT keyword processed
  ParsedNode parse_PutFunction(Tokenizer ts)
  {
    String putFunc = ts.getToken().getString();

    ts.next();
    switch (ts.getToken().getValue()) {
    case NodeLexer.LPAREN:
      {
        ts.next();
        ParsedNode eValue = parse_ExpressionPhrase(ts);
        if (ts.getToken().getValue() != NodeLexer.COMMA) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Put.MissingComma.fmt.txt", new Object[] {
                  putFunc, eValue, ts.tokenizerStatus(ts.getToken()) });
        }
        ts.next();

        ParsedNode ret;
        // PUT accepts at most one question-mark token before the format, unlike INPUT.
        if (ts.getToken().getValue() == NodeLexer.QUESTION) {
          String qmarkText = ts.getToken().getString();

          ts.next();
          ParsedNode format = parse_FormatLiteral(ts);

          ret = _nodeFactory.newPutQFunction(putFunc, eValue, qmarkText, format);
        }
        else {
          ParsedNode format = parse_FormatLiteral(ts);
          ret = _nodeFactory.newPutFunction(putFunc, eValue, format);
        }

        if (ts.getToken().getValue() != NodeLexer.RPAREN) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Put.MissingCloseParen.fmt.txt", new Object[] {
                  ret, ts.tokenizerStatus(ts.getToken()) });
        }

        ts.next();
        return ret;
      }

    default:
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.Put.MissingOpenParen.fmt.txt", new Object[] { putFunc,
              ts.tokenizerStatus(ts.getToken()) });

    }
  }

  // parses an INPUT function as the remainder of the INPUT keyword processed
  ParsedNode parse_InputFunction(Tokenizer ts)
  {
    String inputFunc = ts.getToken().getString();

    ts.next();
    switch (ts.getToken().getValue()) {
    case NodeLexer.LPAREN:
      {
        ts.next();
        ParsedNode eValue = parse_ExpressionPhrase(ts);
        if (ts.getToken().getValue() != NodeLexer.COMMA) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Input.MissingComma.fmt.txt", new Object[] {
                  inputFunc, eValue, ts.tokenizerStatus(ts.getToken()) });
        }
        ts.next();

        ParsedNode ret;
        if (ts.getToken().getValue() == NodeLexer.QUESTION) {
          String qmarkText = ts.getToken().getString();

          ts.next();
          // Two question-mark tokens in a row are merged into one text, "??". A third is not
          // accepted here and goes on to be parsed as the format.
          if (ts.getToken().getValue() == NodeLexer.QUESTION) {
            String qmarkText2 = ts.getToken().getString();
            ts.next();
            qmarkText = new StringBuffer().append(qmarkText).append(qmarkText2)
                .toString();
          }

          ParsedNode format = parse_FormatLiteral(ts);

          ret = _nodeFactory.newInputQFunction(inputFunc, eValue, qmarkText,
              format);
        }
        else {
          ParsedNode format = parse_FormatLiteral(ts);
          ret = _nodeFactory.newInputFunction(inputFunc, eValue, format);
        }

        if (ts.getToken().getValue() != NodeLexer.RPAREN) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Input.MissingCloseParen.fmt.txt", new Object[] {
                  ret, ts.tokenizerStatus(ts.getToken()) });
        }

        ts.next();
        return ret;
      }

    default:
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.Input.MissingOpenParen.fmt.txt", new Object[] {
              inputFunc, ts.tokenizerStatus(ts.getToken()) });

    }
  }

  // parses the syntax '<word>.[digits]' -or- '<whole number>'
  ParsedNode parse_FormatLiteral(Tokenizer ts)
  {
    StringBuffer format = new StringBuffer(ts.getToken().getString());
    int value = ts.getToken().getValue();

    if (value == NodeLexer.WORD) {
      //assume dotword with suffix
      ts.next();
      String formatDW = ts.getToken().getString();
      // After the format word, a dot token is added on its own as in "best." Otherwise the next
      // token must be a number whose text begins with a dot followed only by digits. For example,
      // "best" followed by ".12" gives "best.12".
      if (ts.getToken().getValue() == NodeLexer.DOT) {
        // <word> .
        format.append(ts.getToken().getString());
      }
      else {
        // <word> [.] whole-number
        if ((ts.getToken().getValue() != NodeLexer.NUMBER)
            || (formatDW.length() <= 0) || (formatDW.charAt(0) != '.')) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Format.MissingDot.fmt.txt", new Object[] {
                  format, ts.tokenizerStatus(ts.getToken()) });
        }
        // This starts at index 1 because index 0 was already confirmed to be the dot.
        for (int i = 1; i < formatDW.length(); i++) { //skip dot at position 0
          if (!Character.isDigit(formatDW.charAt(i))) {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.Format.InvalidDecimalWidth.fmt.txt",
                new Object[] { format, ts.tokenizerStatus(ts.getToken()) });
          }
        }
        format.append(formatDW);
      }

      ts.next();
    }
    else if (value == NodeLexer.NUMBER) {
      // A bare number format keeps the number's own text as the format string.
      ts.next(); //assume ended with a whole number
    }
    else {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.Format.MissingLiteral.fmt.txt", new Object[] {
              format, ts.tokenizerStatus(ts.getToken()) });
    }

    ParsedNode ret = _nodeFactory.newFormat(format.toString());
    return ret;
  }

  // parses a CASE function as the remainder of the CASE keyword processed,
  // either as a 'simple' or as a 'searched' case expression
  ParsedNode parse_CaseExpression(Tokenizer ts)
  {
    // handle <case expression> ::= CASE <expression> WHEN <value> THEN <expr> ...
    // -or- <case expression> ::= CASE WHEN <predicate> THEN <expr> ...

    String caseKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode ret;
    // When WHEN follows CASE directly, this is a searched CASE. Otherwise the next tokens are
    // taken as the compare value of a simple CASE.
    if (ts.getToken().getValue() != NodeLexer.WHEN) { //simple case
      ret = parse_CaseSimple(ts, caseKeywordText);
    }
    else { //case searched
      ret = parse_CaseSearch(ts, caseKeywordText);
    }

    return ret;
  }

  // parses the remainder of a simple CASE function as the remainder of the CASE
  // keyword processed
  ParsedNode parse_CaseSimple(Tokenizer ts, String caseKeywordText)
  {
    ParsedNode compareToValue = parse_ExpressionPhrase(ts); // compare value

    if (ts.getToken().getValue() != NodeLexer.WHEN) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.CaseSimple.MissingWHEN.fmt.txt", new Object[] {
              caseKeywordText, compareToValue, ts.tokenizerStatus(ts.getToken()) });
    }
    ParsedNode whenElseNodes = parse_CaseList(ts, true);

    if (ts.getToken().getValue() != NodeLexer.END) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.CaseSimple.MissingEND.fmt.txt", new Object[] {
              caseKeywordText, compareToValue, whenElseNodes,
              ts.tokenizerStatus(ts.getToken()) });
    }
    String endKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode ret = _nodeFactory.newSimpleCaseExpression(caseKeywordText,
        compareToValue, whenElseNodes, endKeywordText);
    return ret;
  }

  // parses a searched CASE function as the remainder of the CASE keyword
  // processed
  ParsedNode parse_CaseSearch(Tokenizer ts, String caseKeywordText)
  {
    ParsedNode whenElseNodes = parse_CaseList(ts, false);

    if (ts.getToken().getValue() != NodeLexer.END) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.CaseSearch.MissingEND.fmt.txt", new Object[] {
              caseKeywordText, whenElseNodes, ts.tokenizerStatus(ts.getToken()) });
    }
    String endKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode ret = _nodeFactory.newSearchCaseExpression(caseKeywordText,
        whenElseNodes, endKeywordText);
    return ret;
  }

  // parses the list of CASE ... WHEN/THEN clauses followed by an optional ELSE
  // clause
  ParsedNode parse_CaseList(Tokenizer ts, boolean isSimple)
  {
    List nodes = new ArrayList();

    ParsedNode caseWhenValue;
    // At least one WHEN clause is parsed unconditionally. Both callers have already confirmed that
    // the current token is WHEN.
    caseWhenValue = isSimple ? parse_CaseWhenSimple(ts) : parse_CaseWhenSearch(ts);
    nodes.add(caseWhenValue);
    while (ts.getToken().getValue() == NodeLexer.WHEN) {
      caseWhenValue = isSimple ? parse_CaseWhenSimple(ts) : parse_CaseWhenSearch(ts);
      nodes.add(caseWhenValue);
    }
    // ELSE is optional and may appear only once, after all WHEN clauses. A WHEN after ELSE is left
    // for the END check, which fails.
    if (ts.getToken().getValue() == NodeLexer.ELSE)
    {
      ParsedNode caseElseValue = parse_CaseElse(ts);
      nodes.add(caseElseValue);
    }

    ParsedNode ret = _nodeFactory.newListNode(" ", nodes);
    return ret;
  }

  // parses a WHEN clause for a simple CASE with the WHEN keyword as the first
  // keyword processed
  ParsedNode parse_CaseWhenSimple(Tokenizer ts)
  {
    String whenKeywordText = ts.getToken().getString();
    ts.next();

    // A simple CASE compares against expressions only, while the searched form parses full
    // predicates in its WHEN clause.
    ParsedNode whenEqualsValue = parse_ExpressionPhrase(ts);
    if (ts.getToken().getValue() != NodeLexer.THEN) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.CaseSimple.MissingTHEN.fmt.txt", new Object[] {
              whenKeywordText, whenEqualsValue, ts.tokenizerStatus(ts.getToken()) });

    }
    ParsedNode thenReturnValue = parse_CaseThen(ts);

    ParsedNode ret = _nodeFactory.newSimpleCaseWhenClause(whenKeywordText,
        whenEqualsValue, thenReturnValue);

    return ret;
  }

  // parses a WHEN clause for a searched CASE with the WHEN keyword as the first
  // keyword processed
  ParsedNode parse_CaseWhenSearch(Tokenizer ts)
  {
    String whenKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode whenPredicateValue = parse_PredicatePhrase(ts);
    if (ts.getToken().getValue() != NodeLexer.THEN) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.CaseSearch.MissingTHEN.fmt.txt", new Object[] {
              whenKeywordText, whenPredicateValue,
              ts.tokenizerStatus(ts.getToken()) });
    }
    ParsedNode thenReturnValue = parse_CaseThen(ts);

    ParsedNode ret = _nodeFactory.newSearchCaseWhenClause(whenKeywordText,
        whenPredicateValue, thenReturnValue);

    return ret;
  }

  // parses a THEN clause for a CASE with the THEN keyword as the first keyword
  // processed
  ParsedNode parse_CaseThen(Tokenizer ts)
  {
    String thenKeywordText = ts.getToken().getString();
    ts.next();

    // THEN and ELSE results are expressions, not predicates. A bare comparison there ends the
    // expression and fails the next keyword check.
    ParsedNode thenReturnValue = parse_ExpressionPhrase(ts);

    ParsedNode ret = _nodeFactory.newCaseThenClause(thenKeywordText,
        thenReturnValue);

    return ret;
  }

  // parses a ELSE clause for a CASE with the ELSE keyword as the first keyword
  // processed
  ParsedNode parse_CaseElse(Tokenizer ts)
  {
    String elseKeywordText = ts.getToken().getString();
    ts.next();

    ParsedNode elseReturnValue = parse_ExpressionPhrase(ts);

    ParsedNode ret = _nodeFactory.newElseReturnClause(elseKeywordText,
        elseReturnValue);

    return ret;
  }

  // parses a tuple named reference starting at the current tuple name token
  ParsedNode parse_TupleNameList(Tokenizer ts)
  {
    List tupleNamesInList = new ArrayList();
    ParsedNode nextTerm;
    Token token = ts.getToken();
    String tupleNameText = token.getString();
    nextTerm = _nodeFactory.newTupleName("[", tupleNameText, "]");
    tupleNamesInList.add(nextTerm);

    // now parse off optional '.' <tuple name> elements
    ts.next();
    token = ts.getToken();
    // A tuple chain continues while dots follow. Plain words and function calls after a dot are
    // allowed only when object references are enabled.
    while (token.getValue() == NodeLexer.DOT) {
      ts.next();
      token = ts.getToken();
      switch (token.getValue()) {
      case NodeLexer.TUPLE:
        //e.g. '[dept]'
        tupleNameText = token.getString();
        nextTerm = _nodeFactory.newTupleName("[", tupleNameText, "]");
        ts.next();
        break;

      case NodeLexer.WORD:
        if (ts.isObjRefsSupportEnabled()) {
          //e.g., '.man1'
          nextTerm = _nodeFactory.newWord(ts.getToken().getString());
          ts.next();
        }
        else {
          ParsedNode bad = _nodeFactory.newListNode(".", tupleNamesInList);
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Tuple.InvalidSyntax.fmt.txt", new Object[] {
                  bad, token, ts.tokenizerStatus(token) });
        }
        break;

      case NodeLexer.FUNCTION:
        if (ts.isObjRefsSupportEnabled()) {
          //e.g., '.man1()'
          nextTerm = parse_FunctionName(ts);
        }
        else {
          ParsedNode bad = _nodeFactory.newListNode(".", tupleNamesInList);
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Tuple.InvalidSyntax.fmt.txt", new Object[] {
                  bad, token, ts.tokenizerStatus(token) });
        }
        break;

      default:
        {
          ParsedNode bad = _nodeFactory.newListNode(".", tupleNamesInList);
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Tuple.MissingElement.fmt.txt", new Object[] {
                  bad, token, ts.tokenizerStatus(token) });
        }
      } //switch (token.getValue()) {

      //add the nextTerm to list
      tupleNamesInList.add(nextTerm);
      token = ts.getToken();
    }

    ParsedNode tupleListNode = _nodeFactory.newListNode(".", tupleNamesInList);

    ParsedNode ret;

    ret = _nodeFactory.newQualifiedTuple(tupleListNode);
    return ret;
  }

  // parses a function name followed by its parenthesized arguments (with an
  // optional ALL or DISTINCT aggregation modifier)
  ParsedNode parse_FunctionName(Tokenizer ts)
  {
    String funcName = ts.getToken().getString();
    ts.next();
    switch (ts.getToken().getValue()) {
    case NodeLexer.LPAREN:
      {
        ts.next();
        // we begin the list with the comments before the all/distinct
        ParsedNode prefixComments = parse_CommaListPrecomments(ts);

        ParsedNode allValue = null;
        ParsedNode distinctValue = null;
        boolean isAgg = false;
        if (ts.getToken().getValue() == NodeLexer.ALL) { //all		
          isAgg = true;
          ParsedNode value = _nodeFactory.newAllAggregationModifier(ts
              .getToken().getString());

          // comments before ALL belong to the modifier
          allValue = addPrefixComments(prefixComments, value);

          ts.next();
          prefixComments = parse_CommaListPrecomments(ts);
        }
        else if ((ts.getToken().getValue() == NodeLexer.DISTINCT)
            || (ts.getToken().getValue() == NodeLexer.UNIQUE)) {

          isAgg = true;

          //create an aggregation modifier
          ParsedNode value = _nodeFactory.newDistinctAggregationModifier(ts
              .getToken().getString());

          // comments before DISTINCT belong to the modifier
          distinctValue = addPrefixComments(prefixComments, value);

          ts.next();
          prefixComments = parse_CommaListPrecomments(ts);
        }

        // Empty lists and empty items are accepted here, so "f()" and "f(a,,b)" both parse. Range
        // operations are not accepted.
        ParsedNode argList = parse_CommaListWithComments(ts, NodeLexer.RPAREN, true, true,
            false);
        if (ts.getToken().getValue() != NodeLexer.RPAREN) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.Function.MissingCloseParen.fmt.txt",
              new Object[] { funcName, argList, ts.tokenizerStatus(ts.getToken()) });
        }

        AggregateDefinition foundAggDef = null; // set when the function matches an aggregate definition
        List aggDefs = getAggregateDefinitions();

        int parmCount = countParms(argList);
        // The labelled block lets the no-modifier branch leave as soon as the first matching
        // definition is found. List order therefore decides which of two definitions with the same
        // name wins.
        findAggregate: {
          // ALL or DISTINCT forces the function to be treated as an aggregate even when no
          // definition matches. In that case foundAggDef stays null and is still passed to the
          // factory.
          if ((distinctValue != null) || (allValue != null)) {
            //must be one parm
            if (parmCount != 1) {
              throw parseerror(Messages.getBundleName(),
                  "NodeParserImpl.Error.Function.AggWithKeywordHasOnlyOneParm.fmt.txt",
                  new Object[] { funcName,
                      distinctValue != null ? distinctValue : allValue,
                      argList, ts.tokenizerStatus(ts.getToken()) });
            }
            ParsedNode firstChild = argList.getChildren()[0];
            // A modifier may not apply to the ALL_COLUMN node type. For example, "COUNT(DISTINCT *)"
            // is rejected when "*" produces that type.
            if (firstChild.getType() == NodeFactoryImpl.ALL_COLUMN) {
              throw parseerror(Messages.getBundleName(),
                  "NodeParserImpl.Error.Function.AggWithKeywordExcludesAllColumn.fmt.txt",
                  new Object[] { funcName,
                      distinctValue != null ? distinctValue : allValue,
                      argList, ts.tokenizerStatus(ts.getToken()) });
            }

            // look up the matching aggregate definition
            Iterator iter = aggDefs.iterator();
            while (iter.hasNext()) {
              AggregateDefinition aggDef = (AggregateDefinition) iter.next();
              // The second argument is always null here. Matching depends only on the name, the
              // parameter count, the argument list and this parser's tokenizer.
              if (aggDef.matches(funcName, null, parmCount, argList, this, ts)) {
                foundAggDef = aggDef;
                break;
              }
            }
          } //if((distinctValue != null) || (allValue != null)) {
          else {
            //check for valid agg
            Iterator iter = aggDefs.iterator();
            AggregateDefinition aggDef;
            while (iter.hasNext()) {
              aggDef = (AggregateDefinition) iter.next();
              if (aggDef.matches(funcName, null, parmCount, argList, this, ts)) {
                // Without a modifier, a function becomes an aggregate only when some definition
                // matches. For example, "SUM(x)" matches the SUM entry, while "SUM(x, y)" matches
                // nothing in the default list and stays a plain function.
                isAgg = true;
                foundAggDef = aggDef;
                break findAggregate;
              }
            }
          }
        } //label findAggregate:

        // attach any comments following the modifier to the first argument
        if (prefixComments != null) {
          // no parms? then let's send in a 'nothing' term to hold the
          // comments
          if ((argList == null) || (argList.getChildren() == null)
              || (argList.getChildren().length == 0)) {

            // make an empty 'nothing' parm
            argList = _nodeFactory.newListNode(",", Arrays
                .asList(new ParsedNode[] { _nodeFactory.newNothingNode() }));
          }

          // change the first element with comments
          ParsedNode[] zChildren = argList.getChildren();
          ParsedNode firstChild = zChildren[0];
          firstChild = addPrefixComments(prefixComments, firstChild);
          // The first child is replaced inside the array returned by getChildren.
          zChildren[0] = firstChild;
        }

        ParsedNode ret;

        if (allValue != null) {
          ret = _nodeFactory.newAllFunction(funcName, allValue, argList,
              foundAggDef);
        }
        else if (distinctValue != null) {
          ret = _nodeFactory.newDistinctFunction(funcName, distinctValue,
              argList, foundAggDef);
        }
        else if (isAgg) { //agg
          ret = _nodeFactory.newAggFunction(funcName, argList, foundAggDef);
        }
        else {
          //function
          ret = _nodeFactory.newFunction(funcName, argList);
        }

        // The close paren is consumed only after the node is built, so error messages above still
        // point at it.
        ts.next();
        return ret;
      }

    default:
      // Any token after the function name other than an open paren ends up here.
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.Function.MissingCloseParen.fmt.txt", new Object[] {
              funcName, ts.tokenizerStatus(ts.getToken()) });
    } //switch (ts.getToken().getValue()) {
  }

  // counts the parameters of a list node; a single parameter that is only
  // comments around a 'nothing' term counts as no parameter
  private int countParms(ParsedNode value)
  {
    int count = 0;
    // A null list, which parse_CommaListWithComments returns for "()", counts as 0 parameters.
    if (value != null) {
      ParsedNode[] children = value.getChildren();
      if (children != null) {
        count = children.length;
        // Only a single-element list is unwrapped. With two or more children the raw length is
        // returned, even when every element is an empty item such as in "f(,)".
        if (count == 1) {
          ParsedNode walk = children[0];
          while (walk != null) {
            int type = walk.getType();
            if (type == 2 || type == 5) {
              walk = walk.getChildren()[1];
            }
            else if (type == 3) {
              walk = walk.getChildren()[0];
            }
            else if (type == 0) {
              count = 0;
              break;
            }
            else {
              break;
            }
          } //while(walk != null) {
        } //if (count == 1) {
      } //if (children != null) {
    } //if(value != null) {
    return count;
  }

  // parses a comma separated list of possibly empty items (up through but not
  // including the specified closing token); whether an empty list, empty
  // items, or a range operation inside the list are accepted depends on the
  // flags provided
  ParsedNode parse_CommaListWithComments(Tokenizer ts, int listEndToken,
      boolean emptyListAllowed, boolean emptyItemsAllowed,
      boolean rangeOperationAllowed)
  {
    List nodes = new ArrayList();
    // An end token right at the start is an empty list. For example, "()" with emptyListAllowed
    // gives no items and a null result.
    boolean done = (ts.getToken().getValue() == listEndToken);
    if (done && !emptyListAllowed) {
      throw parseerror(Messages.getBundleName(),
          "NodeParserImpl.Error.CommaList.EmptyList1.fmt.txt",
          new Object[] { ts.tokenizerStatus(ts.getToken()) });
    }

    while (!done) {
      ParsedNode prefixComments = parse_CommaListPrecomments(ts);

      ParsedNode current = null;
      // Reaching the end token at the top of the loop only happens after a trailing comma, as in
      // "a," or when comments come before the close. That position becomes a nothing item.
      if (ts.getToken().getValue() == listEndToken) {
        // item is empty because we found the ending close token
        if ((nodes.size() == 0) && !emptyListAllowed) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.CommaList.EmptyItemInList1.fmt.txt",
              new Object[] { ts.tokenizerStatus(ts.getToken()) });
        }
        if (!emptyItemsAllowed) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.CommaList.EmptyItemAtEndOfList.fmt.txt",
              new Object[] { ts.tokenizerStatus(ts.getToken()) });
        }

        current = null;
        done = true;
      }
      else if (ts.getToken().getValue() == NodeLexer.COMMA) {
        // item is empty because we found a comma
        if (!emptyItemsAllowed) {
          throw parseerror(Messages.getBundleName(),
              "NodeParserImpl.Error.CommaList.EmptyItemInList2.fmt.txt",
              new Object[] { ts.tokenizerStatus(ts.getToken()) });
        }

        ts.next();

        current = null;
        done = false;
      }
      else {
        // Items are parsed as full predicates, so list elements may contain comparisons and AND/OR
        // as well as plain expressions.
        current = parse_PredicatePhrase(ts);

        // A range is only one step long: "a : b" becomes a single range node. The right side is
        // again a full predicate.
        if (rangeOperationAllowed == true
            && (ts.getToken().getValue() == NodeLexer.COLON)) {
          // parse a range operation
          String opText = ts.getToken().getString();
          ts.next();

          ParsedNode next = parse_PredicatePhrase(ts);

          current = _nodeFactory.newSetRangeOperation(current, opText, next);
        }

        // After an item, only the end token or a comma may follow. The end token itself is left
        // for the caller to check and consume.
        done = ts.getToken().getValue() == listEndToken;
        if (!done) {
          if (ts.getToken().getValue() != NodeLexer.COMMA) {
            throw parseerror(Messages.getBundleName(),
                "NodeParserImpl.Error.CommaList.ExpectedCommaOrEndOfList.fmt.txt",
                new Object[] { ts.tokenizerStatus(ts.getToken()) });
          }
          ts.next();
        }
      }

      // Empty positions hold a nothing node, not null, so later code can attach comments and count
      // children.
      if (current == null) {
        current = _nodeFactory.newNothingNode();
      }

      // attach any preceding comments to the item
      current = addPrefixComments(prefixComments, current);

      nodes.add(current);
    }

    ParsedNode ret;
    if (nodes.size() > 0) {
      ret = _nodeFactory.newListNode(",", nodes);
    }
    else {
      if (!emptyListAllowed) {
        throw parseerror(Messages.getBundleName(),
            "NodeParserImpl.Error.CommaList.EmptyList2.fmt.txt",
            new Object[] { ts.tokenizerStatus(ts.getToken()) });
      }

      // Only an empty allowed list returns null. Callers must handle a null list.
      ret = null;
    }
    return ret;
  }

  private ParsedNode addPrefixComments(ParsedNode comments, ParsedNode current)
  {
    ParsedNode tmp = comments;
    // The chain is linked through child 1 of each comment node. The first comment whose child 1 is
    // still null is the open end that current is written into.
    while (tmp != null) {
      ParsedNode[] children = tmp.getChildren();
      // A comment node with no children ends the walk without attaching current, and current is
      // then returned unwrapped.
      if (children != null && children.length > 0) {
        ParsedNode test = children[1];
        if (test == null) {
          // This writes into the array returned by getChildren, so the comment node is changed in
          // place and is not copied.
          children[1] = current;
          current = tmp;
          tmp = null;
        }
        else {
          tmp = test;
        }
      }
      else {
        tmp = null;
      }
    }
    // When comments is null, current comes back unchanged. That lets callers pass the result of
    // parse_CommaListPrecomments without checking it first.
    return current;
  }

  // parses any comments preceding the current comma list item
  ParsedNode parse_CommaListPrecomments(Tokenizer ts)
  {
    // This returns null when no comment is present. Comments are nested so that the first comment
    // wraps the next one through child 1.
    ParsedNode ret;
    switch (ts.getToken().getValue()) {
    case NodeLexer.MARKUP_COMMENT:
      {
        // handle "<!-- COMMENT TEXT -->"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode valueFollowingComment = parse_CommaListPrecomments(ts);
        ret = _nodeFactory.newPrefixCommentNode(5, "<!--", textOfComment,
            "-->", valueFollowingComment);
      }
      break;

    case NodeLexer.COMMENT:
      {
        // handle "/* COMMENT TEXT */"
        String textOfComment = ts.getToken().getString();
        ts.next();
        ParsedNode valueFollowingComment = parse_CommaListPrecomments(ts);
        ret = _nodeFactory.newPrefixCommentNode(2, "/*", textOfComment, "*/",
            valueFollowingComment);
      }
      break;

    default:
      {
        // no comment found
        ret = null;
      }
    }
    return ret;
  }

}
