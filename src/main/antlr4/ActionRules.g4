/*
 * Action rules: "SWITCH-ON <deviceId>.<key>", "SWITCH-OFF <deviceId>.<key>",
 * "SET <level> TO <deviceId>.<key>".
 *
 * Kept at the antlr4 source root with the package in @header: for grammars in sub-folders the
 * 4.0 maven plugin adds -package, which would repeat the package line.
 */
grammar ActionRules;

@header { package com.jalbenix.app.quarkifihome.service.rulesvc.actions; }

prog    : OP=('SWITCH-ON' | 'SWITCH-OFF') Id EOF                # SwitchAction
        | 'SET' Number 'TO' Id EOF                              # SetAction
        ;

// Listed before Id, so a plain level such as "3" is a Number.
Number  : [0-9]+ ;

Id      : [a-zA-Z0-9_.\-]+ ;

WS      : [ \t\r\n]+ -> skip ;
