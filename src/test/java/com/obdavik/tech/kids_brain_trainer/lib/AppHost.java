package com.obdavik.tech.kids_brain_trainer.lib;

import com.obdavik.tech.monetization.AdsMediator;
import com.obdavik.tech.monetization.KidozServices;
import com.obdavik.tech.monetization.VungleServices;

import java.lang.reflect.Field;

/**
 * What the tests share as the app's host: each test starts a fresh process, so the app-wide
 * singletons that keep the first Activity are dropped.
 */
public final class AppHost {

    public static void startFreshProcess() {
        clear(CApplicationController.class, "m_instance");
        clear(AdsMediator.class, "s_instance");
        clear(KidozServices.class, "m_instance");
        clear(VungleServices.class, "m_instance");
    }

    private static void clear(Class<?> owner, String field) {
        try {
            Field singleton = owner.getDeclaredField(field);
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
