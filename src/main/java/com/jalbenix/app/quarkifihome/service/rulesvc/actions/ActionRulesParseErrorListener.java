/*
 * Collects every report from the ActionRules parser into one flag, which ActionHandler reads after
 * parsing to accept or reject a rule.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.actions;

import java.util.BitSet;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;

public class ActionRulesParseErrorListener implements ANTLRErrorListener  {
	/**
	 * This flag is only ever set, never cleared, so one listener serves one parse. Any of the four
	 * callbacks sets it, so ambiguity, full-context and context-sensitivity reports reject a rule
	 * just as a syntax error does.
	 */
	boolean syntaxErrorFound = false;
	public ActionRulesParseErrorListener() {
		
	}
	
	public boolean IsSyntaxError() {
		return syntaxErrorFound;
	}
	
	@Override
	public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
			BitSet ambigAlts, ATNConfigSet configs) {
		syntaxErrorFound = true;
	}

	@Override
	public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex,
			int stopIndex, ATNConfigSet configs) {
		syntaxErrorFound = true;		
	}

	@Override
	public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex,
			int stopIndex, ATNConfigSet configs) {
	 	syntaxErrorFound = true;
	}

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
			int charPositionInLine, String msg, RecognitionException e) {
		syntaxErrorFound = true;
	}
}
