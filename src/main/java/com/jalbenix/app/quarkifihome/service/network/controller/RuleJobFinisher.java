/*
 * Two no-argument callbacks, done and fail, that report how a rule job ended.
 */
package com.jalbenix.app.quarkifihome.service.network.controller;

public interface RuleJobFinisher {

    public void done();
    public void fail();
}
