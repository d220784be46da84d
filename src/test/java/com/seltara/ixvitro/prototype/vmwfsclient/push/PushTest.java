package com.seltara.ixvitro.prototype.vmwfsclient.push;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.helpshift.Core;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final List<String> registeredTokens = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void recordHelpshiftCalls() {
        // Helpshift's own entry point: every Core call goes to the installed provider.
        Core.init((Core.ApiProvider) Proxy.newProxyInstance(Core.ApiProvider.class.getClassLoader(),
                new Class<?>[]{Core.ApiProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("_registerDeviceToken")) {
                        registeredTokens.add((String) args[1]);
                    }
                    return null;
                }));
    }

    private void refreshToken() {
        Robolectric.buildService(InstanceIdService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT))
                .create().startCommand(0, 1);
    }

    @Test
    public void refreshedTokenReachesHelpshiftOnlyWhenEnabled() throws InterruptedException {
        refreshToken();
        AppStorage.setHelpshiftEnabled(context, true);
        refreshToken();
        // Helpshift hands the call to its own worker thread.
        for (int i = 0; i < 100 && registeredTokens.isEmpty(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals(1, registeredTokens.size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registeredTokens.get(0));
    }
}
