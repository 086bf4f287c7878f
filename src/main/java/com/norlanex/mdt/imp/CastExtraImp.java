/*
 * Initializes the cast extra module through classes supplied by DexClassProviderCast. It sends a
 * debug flag to one class, takes an instance from a second class's static method, and passes that
 * instance the context and event callback. It then logs success through the first class. No shell
 * config is checked, so every call runs all steps unless one of them throws.
 */
package com.norlanex.mdt.imp;

import android.content.Context;

import com.norlanex.mdt.cast.dex.DexClassProviderCast;
import com.norlanex.mdt.sdk.extra.IEvent;
import com.norlanex.mdt.sdk.extra.IExtra;

import java.io.File;

public class CastExtraImp implements IExtra {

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
	 * 初始化
	 *
	 * @param ctx 上下文
	 * @param evt 事件接口
	 */
	@Override
	public void init(Context ctx, IEvent evt) {
		try {
			// The debug flag is true only when log.txt exists in the app's files directory.
			boolean isDebug = false;
			File logFile = new File(ctx.getFilesDir(), "log.txt");
			if (logFile.exists()) {
				isDebug = true;
			}
			try {
				((Class<?>)DexClassProviderCast.provideClass(25, 50, '\u780d')).getMethod("ˎ", boolean.class).invoke(null, isDebug);
			} catch (Throwable e) {
				throw unwrap(e);
			}

			Object instance;
			try {
				instance = ((Class<?>)DexClassProviderCast.provideClass(25, 0, '\0')).getMethod("ˏ").invoke(null);
			} catch (Throwable e) {
				throw unwrap(e);
			}
			try {
				((Class<?>)DexClassProviderCast.provideClass(25, 0, '\0')).getMethod("ˋ", Context.class, IEvent.class).invoke(instance, ctx, evt);
			} catch (Throwable e) {
				throw unwrap(e);
			}
			try {
				((Class<?>)DexClassProviderCast.provideClass(25, 50, '\u780d')).getMethod("ˊ", String.class).invoke(null, "cast extra event imp init success");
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

	public static final int version = 117;
}
