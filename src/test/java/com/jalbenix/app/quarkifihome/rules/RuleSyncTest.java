/*
 * Signs a user in through the Google and Firebase sign-in calls, then checks that rules stay in
 * step with the cloud server that RulesHost.start(true) points the app at. A rule put straight
 * into the user's cloud store must show up in the phone's event rule storage. A follow rule and a
 * time rule added through the rule manager must show up in the cloud's maps under ids built from
 * the device and switch, and removing them must take them out again. The rule that came from the
 * cloud must stay. Every read or write of the cloud's maps locks RulesHost.cloud.
 */
package com.jalbenix.app.quarkifihome.rules;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import cloud.CloudStandIn;

/**
 * Job (f): with a signed-in user, follow and timer rules set on the phone reach the cloud
 * stand-in, a rule the cloud holds comes down, and rules deleted on the phone leave the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleSyncTest {

    @After
    public void stop() {
        RulesHost.stop();
    }

    @Test
    public void rulesSetAndDeletedOnThePhoneFollowInTheCloud() throws Exception {
        // True gives the app the cloud server's real port, so rule changes are synced there.
        DeviceGateway gateway = RulesHost.start(true);
        String id = RulesHost.ID;
        // The user signs in with Google; the app fetches the user's token
        Context app = RuntimeEnvironment.getApplication();
        GoogleSignInApi.setAccountForRun("g-42", "user@home.example", "User");
        Auth.GoogleSignInApi.getSignInIntent(new GoogleApiClient.Builder(app)
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleLoginHandler.getInstance().getGoogleOptions(app)).build());
        // The id token of the signed-in Google account becomes the Firebase credential.
        GoogleSignInAccount account = Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent()).getSignInAccount();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
        GoogleLoginHandler.getInstance().refreshToken(false);
        // The token arrives asynchronously, and the user id read next keys the cloud store, so the
        // test waits for the token first.
        AppHost.waitFor(() -> GoogleLoginHandler.getInstance().getToken() != null, 10000);
        String user = GoogleLoginHandler.getInstance().getUserId();

        // A rule another phone of the user put in the cloud
        String propertyId = gateway.getPropertyStorage().getProperty("myhome").getPropertyId();
        CloudStandIn.UserStore store = RulesHost.cloud.store(user);
        // The maps are shared with the cloud server's request handling. This access and each one
        // in held lock the same RulesHost.cloud object.
        synchronized (RulesHost.cloud) {
            // The rule is stored as inactive; the test checks only that its id reaches the phone.
            store.eventRules.put("other", new JSONObject().put("propertyId", propertyId).put("ruleId", "other")
                    .put("ruleName", "other").put("active", false)
                    .put("rule", "WHEN SWITCH-ON " + id + ".switch_3 TRIGGER " + id + "-switch_4-ON"));
        }

        // In the cloud a follow rule shows up as two event rules, swrule-100001-switch_1-ON and
        // swrule-100001-switch_1-OFF, and the wait below checks both.
        gateway.getRuleManager().addSwitchFollowRule(id, "switch_1", id + ".switch_2");
        // This time rule shows up in the cloud's timed rules as trule-100001-switch_1-ON.
        gateway.getRuleManager().addTimeRule(id, "switch_1", 7, 5, 30);
        AppHost.waitFor(() -> held(store.eventRules, "swrule-" + id + "-switch_1-ON")
                && held(store.eventRules, "swrule-" + id + "-switch_1-OFF")
                && held(store.timedRules, "trule-" + id + "-switch_1-ON"), 20000);
        // The loop ORs one test per stored rule, so cameDown is true if any rule has the id other,
        // and false for an empty list.
        boolean cameDown = false;
        for (EventRule rule : gateway.getEventRuleStorage().getEventRules(propertyId)) {
            cameDown |= rule.getRuleId().equals("other");
        }
        assertTrue(cameDown);

        // Both removals are checked by a single wait, which ends only when all three cloud ids are
        // gone.
        gateway.getRuleManager().removeSpecificActionRules(id, "switch_1");
        gateway.getRuleManager().removeTimedRules(id, "switch_1");
        AppHost.waitFor(() -> !held(store.eventRules, "swrule-" + id + "-switch_1-ON")
                && !held(store.eventRules, "swrule-" + id + "-switch_1-OFF")
                && !held(store.timedRules, "trule-" + id + "-switch_1-ON"), 20000);
        assertTrue(held(store.eventRules, "other"));
    }

    /**
     * Gives whether the map holds the rule id, read under the cloud lock so the read does not race
     * the server's writes.
     */
    private static boolean held(Map<String, JSONObject> rules, String ruleId) {
        synchronized (RulesHost.cloud) {
            return rules.containsKey(ruleId);
        }
    }
}
