/*
 * Parses rule texts with the generated ANTLR lexers and parsers for event rules and action rules.
 * Each parser's default listeners are swapped for the app's listener, and its syntax error flag is
 * read after the prog start rule. Every valid text must leave the flag false and every malformed
 * one must set it.
 */
package com.jalbenix.app.quarkifihome.rules;

import static org.junit.Assert.assertEquals;

import com.jalbenix.app.quarkifihome.service.rulesvc.actions.ActionRulesLexer;
import com.jalbenix.app.quarkifihome.service.rulesvc.actions.ActionRulesParseErrorListener;
import com.jalbenix.app.quarkifihome.service.rulesvc.actions.ActionRulesParser;
import com.jalbenix.app.quarkifihome.service.rulesvc.eventrules.EventRulesLexer;
import com.jalbenix.app.quarkifihome.service.rulesvc.eventrules.EventRulesParseErrorListener;
import com.jalbenix.app.quarkifihome.service.rulesvc.eventrules.EventRulesParser;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.Test;

/**
 * The two grammars under the app's own error listeners, which count an ambiguity or a
 * full-context retry as an error: every rule text the app writes passes, malformed ones do not.
 */
public class RuleGrammarTest {

    @Test
    public void textsTheAppWritesParseAndMalformedOnesAreRefused() {
        // Each text has the form WHEN, then conditions, then TRIGGER, then actions, and both sides
        // may be joined by AND or OR. The third text has a doubled space, which must not break
        // parsing.
        String[] events = {
                "WHEN SWITCH-ON 100001.switch_2 TRIGGER 100001-switch_1-ON",
                "WHEN 100002.motion TOGGLE-HIGH TRIGGER 100001-switch_1-ON",
                "WHEN SWITCH-OFF 100001.switch_2 TRIGGER 100001-switch_1-OFF AND  SET-3-TO-100003.dimmer_1",
                "WHEN 100004.temperature RAISE-TO 28.5 AND 100002.motion TOGGLE-LOW TRIGGER 100001-switch_1-ON OR 100001-switch_2-OFF"};
        for (String text : events) {
            // The text is the assertion message, so a failure names the rule that broke.
            assertEquals(text, false, eventRuleRefused(text));
        }
        for (String text : new String[]{"SWITCH-ON 100001.switch_1", "SWITCH-OFF 100001.switch_1", "SET 3 TO 100003.dimmer_1"}) {
            assertEquals(text, false, actionRuleRefused(text));
        }
        // In order these have a TRIGGER with no action, no TRIGGER keyword, a RAISE-TO with no
        // number, and a dangling AND.
        String[] badEvents = {
                "WHEN SWITCH-ON 100001.switch_2 TRIGGER",
                "WHEN SWITCH-ON 100001.switch_2 100001-switch_1-ON",
                "WHEN 100002.motion RAISE-TO TRIGGER 100001-switch_1-ON",
                "WHEN SWITCH-ON 100001.switch_2 TRIGGER 100001-switch_1-ON AND"};
        for (String text : badEvents) {
            assertEquals(text, true, eventRuleRefused(text));
        }
        // In order these have a SWITCH-ON with no target, a word where SET needs a number, and two
        // targets after one SWITCH-ON.
        for (String text : new String[]{"SWITCH-ON", "SET high TO 100003.dimmer_1", "SWITCH-ON 100001.switch_1 100001.switch_2"}) {
            assertEquals(text, true, actionRuleRefused(text));
        }
    }

    private static boolean eventRuleRefused(String text) {
        EventRulesParser parser = new EventRulesParser(new CommonTokenStream(new EventRulesLexer(new ANTLRInputStream(text))));
        EventRulesParseErrorListener listener = new EventRulesParseErrorListener();
        // Removing the defaults keeps ANTLR's console listener from also reporting, so the app's
        // listener alone decides the result.
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        // ANTLR's default error strategy reports errors to the listeners and recovers instead of
        // throwing, so the flag is read once prog returns.
        parser.prog();
        return listener.IsSyntaxError();
    }

    private static boolean actionRuleRefused(String text) {
        ActionRulesParser parser = new ActionRulesParser(new CommonTokenStream(new ActionRulesLexer(new ANTLRInputStream(text))));
        ActionRulesParseErrorListener listener = new ActionRulesParseErrorListener();
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        parser.prog();
        return listener.IsSyntaxError();
    }
}
