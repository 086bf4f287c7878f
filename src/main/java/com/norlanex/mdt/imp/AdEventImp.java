/*
 * Implements the AdEvent entry points by forwarding to classes supplied by DexClassProviderCore.
 * Banner, native, interstitial and video requests each fetch an instance from one shared class
 * through its static no-argument method. They then call a factory method on that instance and cast
 * its result to the requested event interface. The two activity events are new objects built with
 * a no-argument constructor. init optionally sets up AdMob first. Reflective errors are unwrapped
 * to the underlying cause and rethrown unchecked.
 */
package com.norlanex.mdt.imp;

import android.content.Context;
import android.view.ViewGroup;

import com.norlanex.mdt.core.dex.DexClassProviderCore;
import com.norlanex.mdt.sdk.ad.bannerad.BannerAdListener;
import com.norlanex.mdt.sdk.ad.bannerad.IBannerEvent;
import com.norlanex.mdt.sdk.ad.interstitialAd.IInterstitialActivityEvent;
import com.norlanex.mdt.sdk.ad.interstitialAd.IInterstitialEvent;
import com.norlanex.mdt.sdk.ad.interstitialAd.InterstitialAdListener;
import com.norlanex.mdt.sdk.ad.nativead.INativeEvent;
import com.norlanex.mdt.sdk.ad.nativead.NativeAdListener;
import com.norlanex.mdt.sdk.ad.videoad.VideoAdListener;
import com.norlanex.mdt.sdk.ad.videoad.event.IVideoActivityEvent;
import com.norlanex.mdt.sdk.ad.videoad.event.IVideoEvent;
import com.norlanex.mdt.sdk.bean.ShellConfig;
import com.norlanex.mdt.sdk.core.AdEvent;
import com.norlanex.mdt.sdk.shell.AdConfigHelper;
import com.norlanex.mdt.sdk.util.ADLogger;

public class AdEventImp implements AdEvent {
	/**
	 * 获取版本号
	 *
	 * @return version
	 */
	@Override
	public int getVersion() {
		return version;
	}

	/**
	 * 初始化统一接口
	 *
	 * @param ctx 上下文
	 */
	@Override
	public void init(Context ctx) {
		try {
			ADLogger.d("invoke CoreImp init");
			// Without a shell config, init only logs.
			ShellConfig sc = AdConfigHelper.getShellConfig(ctx);
			if (sc != null) {
				// AdMob setup runs only when the config lists an admob entry and the Google ads
				// AdView class can be loaded.
				if (sc.getMapps().containsKey("admob") && checkClass("admob")) {
					AdmobUtil.setupAdmob(ctx, sc);
				}
				String result;
				try {
					// Calls a static no-argument method whose String result is only logged.
					result = (String) ((Class<?>)DexClassProviderCore.provideClass(25, 1628, '\0')).getMethod("ˊ").invoke(null);
				} catch (Throwable e) {
					throw unwrap(e);
				}
				ADLogger.d("dex method invoke ", result);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 获取Banner广告事件接口
	 *
	 * @param container             Banner容器控件
	 * @param pId                   广告位id
	 * @param bannerAdListener 广告事件回调接口
	 */
	@Override
	public IBannerEvent getBannerEvent(ViewGroup container, String pId, BannerAdListener bannerAdListener) {
		try {
			ADLogger.d("invoke getBannerEvent");
			Object instance;
			try {
				// The same class and instance source serve banner, native, interstitial and video.
				// The class is requested from the provider again for each call.
				instance = ((Class<?>)DexClassProviderCore.provideClass(25, 0, '\ue612')).getMethod("ˋ").invoke(null);
			} catch (Throwable e) {
				throw unwrap(e);
			}
			try {
				// Banner and native both use the method name ˋ. The parameter lists, ViewGroup
				// first versus Context first, select the overload.
				return (IBannerEvent) ((Class<?>)DexClassProviderCore.provideClass(25, 0, '\ue612')).getMethod("ˋ", new Class[]{ViewGroup.class, String.class, BannerAdListener.class}).invoke(instance, container, pId, bannerAdListener);
			} catch (Throwable e) {
				throw unwrap(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 获取Native广告事件接口
	 *
	 * @param ctx            上下文
	 * @param pId                   广告位id
	 * @param nativeAdListener 广告事件回调接口
	 */
	@Override
	public INativeEvent getNativeEvent(Context ctx, String pId, NativeAdListener nativeAdListener) {
		try {
			ADLogger.d("invoke getNativeEvent");
			Object instance;
			try {
				instance = ((Class<?>)DexClassProviderCore.provideClass(25, 0, '\ue612')).getMethod("ˋ").invoke(null);
			} catch (Throwable e) {
				throw unwrap(e);
			}
			try {
				return (INativeEvent) ((Class<?>)DexClassProviderCore.provideClass(25, 0, '\ue612')).getMethod("ˋ", new Class[]{Context.class, String.class, NativeAdListener.class}).invoke(instance, ctx, pId, nativeAdListener);
			} catch (Throwable e) {
				throw unwrap(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public IInterstitialEvent getInterstitialEvent(Context activity, String placementId, InterstitialAdListener listener) {
		try {
			ADLogger.d("invoke getInterstitialEvent");
			Object instance;
			try {
				instance = ((Class<?>)DexClassProviderCore.provideClass(25, 0, '\ue612')).getMethod("ˋ").invoke(null);
			} catch (Throwable e) {
				throw unwrap(e);
			}
			try {
				// Interstitial uses a different method name on the same instance.
				return (IInterstitialEvent) ((Class<?>)DexClassProviderCore.provideClass(25, 0, '\ue612')).getMethod("ˊ", new Class[]{Context.class, String.class, InterstitialAdListener.class}).invoke(instance, activity, placementId, listener);
			} catch (Throwable e) {
				throw unwrap(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 获取Interstitial事件接口
	 *
	 * @param ctx 上下文
	 */
	@Override
	public IInterstitialActivityEvent getInterstitialActivityEvent(Context ctx) {
		try {
			ADLogger.d("invoke getInterstitialActivityEvent");
			try {
				// Passing a null Object[] to newInstance means no constructor arguments. A new
				// event object is created on every call.
				return (IInterstitialActivityEvent) ((Class<?>)DexClassProviderCore.provideClass(25, 418, '\0')).getDeclaredConstructor().newInstance((Object[])null);
			} catch (Throwable e) {
				throw unwrap(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public IVideoEvent getVideoEvent(Context context, String placementId, VideoAdListener videoAdListener) {
		try {
			ADLogger.d("invoke getVideoEvent");
			Object instance;
			try {
				instance = ((Class<?>)DexClassProviderCore.provideClass(25, 0, '\ue612')).getMethod("ˋ").invoke(null);
			} catch (Throwable e) {
				throw unwrap(e);
			}
			try {
				// Video requests use a third method name with the same Context, String and
				// listener shape.
				return (IVideoEvent) ((Class<?>)DexClassProviderCore.provideClass(25, 0, '\ue612')).getMethod("ॱ", new Class[]{Context.class, String.class, VideoAdListener.class}).invoke(instance, context, placementId, videoAdListener);
			} catch (Throwable e) {
				throw unwrap(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public IVideoActivityEvent getVideoActivityEvent(Context ctx) {
		try {
			ADLogger.d("invoke getVideoActivityEvent");
			try {
				return (IVideoActivityEvent) ((Class<?>)DexClassProviderCore.provideClass(25, 913, '\0')).getDeclaredConstructor().newInstance((Object[])null);
			} catch (Throwable e) {
				throw unwrap(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Probes for an ad network's SDK by loading a marker class. It returns true only when the name
	 * is one of the five listed and its class is on the classpath. An unlisted name falls to
	 * default and, like a missing class, is logged and returns false. A null name throws
	 * NullPointerException from the string switch, which the catch does not handle.
	 */
	public static boolean checkClass(String name) {
		try {
			switch (name) {
				case "admob":
					// Class.forName also runs the class's static initializer.
					Class.forName("com.google.android.gms.ads.AdView");
					return true;
				case "facebook":
					Class.forName("com.facebook.ads.AdView");
					return true;
				case "gaid":
					Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					return true;
				case "vungle":
					Class.forName("com.vungle.publisher.VunglePub");
					return true;
				case "unityads":
					Class.forName("com.unity3d.ads.UnityAds");
					return true;
				default:
					break;
			}
		} catch (ClassNotFoundException ignored) {
		}
		ADLogger.d(String.format("name : %s not found", name));
		return false;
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

	public static final int version = 116;
}
