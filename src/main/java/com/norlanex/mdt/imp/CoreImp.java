/*
 * Static helpers over the shell config. They look up a placement by id, choose one third-party
 * network for a placement by weight, and forward a campaign event to a class from
 * DexClassProviderCore. The weighted choice returns null rather than throwing on any exception,
 * while the campaign call rethrows failures unchecked.
 */
package com.norlanex.mdt.imp;

import android.content.Context;

import com.norlanex.mdt.core.dex.DexClassProviderCore;
import com.norlanex.mdt.sdk.bean.MPlacement;
import com.norlanex.mdt.sdk.bean.Placement;
import com.norlanex.mdt.sdk.bean.ShellConfig;
import com.norlanex.mdt.sdk.shell.AdConfigHelper;
import com.norlanex.mdt.sdk.util.ADLogger;
import com.norlanex.mdt.sdk.util.CheckApkExist;
import com.norlanex.mdt.sdk.util.ParamsUtil;

import java.util.HashMap;
import java.util.Map;

public class CoreImp {

    /**
     * Returns null when no shell config is available.
     */
    public static Placement getPlacementById(Context ctx, String pid) {
        ShellConfig sc = AdConfigHelper.getShellConfig(ctx);
        if (sc == null) {
            return null;
        }
        return sc.getPlacement(pid);
    }

    /**
     * 根据权重返回第三方广告平台
     * @param ctx 上下文
     * @param placement placement
     * @return MPlacement
     */
    @SuppressWarnings("unchecked")
    public static MPlacement getMPByWeight(Context ctx , Placement placement){
        MPlacement mp = null;
        try {
            ADLogger.d(String.format("run placement weight :%s",placement.toString()));
            // The null key stands for no network and carries the placement's own weight, and
            // networks with weight 0 are left out. For a placement weight of 20, admob 50 and
            // facebook 30, the map holds {null:20, admob:50, facebook:30}. HashMap accepts the
            // null key.
            Map map = new HashMap<>();
            map.put(null, placement.getWeights());
            for (MPlacement p : placement.getMplacements().values()) {
                if (p.getWeights() != 0) {
                    map.put(p, p.getWeights());
                }
            }
            Object picked = ParamsUtil.randomByWeight(map);
            if (picked ==null){
                return null;
            }
            mp = (MPlacement) picked;
            // A facebook pick is dropped when the Facebook app check fails, so the result is null
            // rather than another network.
            if (mp.getName().equals("facebook") && !CheckApkExist.checkFacebookExist(ctx)){
                ADLogger.d("facebook not found");
                mp = null;
            }
        }catch (Exception e){
            mp = null;
            ADLogger.d("getMPByWeight error" , e);
        }
        return mp;
    }

    /**
     * object is passed where the invoked method expects the second provided class, so it must be
     * an instance of that class or the call fails.
     */
    public static void callCampainList(Context ctx, Object object , String eventName,String campaignIds){
        try {
            ADLogger.d("key : "+eventName+" status : "+campaignIds);
            Object instance;
            try {
                instance = ((Class<?>)DexClassProviderCore.provideClass(25, 1389, '\u3591')).getMethod("ˋ").invoke(null);
            } catch (Throwable e) {
                throw unwrap(e);
            }
            try {
                ((Class<?>)DexClassProviderCore.provideClass(25, 1389, '\u3591')).getMethod("ॱ", Context.class, (Class<?>) DexClassProviderCore.provideClass(25, 1204, '\0'), String.class, String.class).invoke(instance, ctx,object,eventName,campaignIds);
            } catch (Throwable e) {
                throw unwrap(e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // surfaces the invoked method's own exception instead of the reflection wrapper
    private static Throwable unwrap(Throwable e) {
        Throwable cause = e.getCause();
        return cause != null ? cause : e;
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
