/*
 * Event rules: "WHEN <events> TRIGGER <action ids>".
 * Examples: "WHEN SWITCH-ON d1.k1 TRIGGER d2-k1-ON",
 *           "WHEN d2.motion TOGGLE-HIGH TRIGGER d1-k1-ON AND SET-3-TO-d1.dimmer1",
 *           "WHEN d3.temp RAISE-TO 30 TRIGGER d1-k2-OFF".
 *
 * Kept at the antlr4 source root with the package in @header: for grammars in sub-folders the
 * 4.0 maven plugin adds -package, which would repeat the package line.
 */
grammar EventRules;

@header { package com.jalbenix.app.quarkifihome.service.rulesvc.eventrules; }

prog    : 'WHEN' events 'TRIGGER' actions EOF                   # OnEvent
        ;

events  : event (LogicalOp event)*
        ;

event   : OP=('SWITCH-ON' | 'SWITCH-OFF') Id                    # OnSwitchEvent
        | Id OP=('TOGGLE-HIGH' | 'TOGGLE-LOW')                  # OnToggleValueSensorEvent
        | Id OP=('RAISE-TO' | 'DROP-TO') Number                 # OnAbsoluteValueSensorEvent
        ;

actions : Id (LogicalOp Id)*
        ;

LogicalOp : 'AND' | 'OR' ;

// Listed before Id, so a plain number such as "30" or "28.5" is a Number.
Number  : [0-9]+ ('.' [0-9]+)? ;

// Sub-device ids "<deviceId>.<key>" and action ids such as "d1-k1-ON" or "SET-3-TO-d1.dimmer1".
Id      : [a-zA-Z0-9_.\-]+ ;

WS      : [ \t\r\n]+ -> skip ;
