/*
 * Initializes an extra module through classes that ReflectiveBootstrap resolves at run time. It
 * first passes a debug flag to one class. When a shell config exists, it obtains an instance from
 * a second class, hands that instance the context and event callback, then logs success through
 * the first class. Every reflective failure is unwrapped to its cause and rethrown unchecked.
 */
package com.norlanex.mdt.imp;

import android.content.Context;

import com.norlanex.mdt.dex.ReflectiveBootstrap;
import com.norlanex.mdt.sdk.bean.ShellConfig;
import com.norlanex.mdt.sdk.extra.IEvent;
import com.norlanex.mdt.sdk.extra.IExtra;
import com.norlanex.mdt.sdk.shell.AdConfigHelper;

import java.io.File;

public class ATExtraImp implements IExtra {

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
			// Debug mode is on only when a log.txt file exists in the app's files directory.
			boolean isDebug = false;
			File logFile = new File(ctx.getFilesDir(), "log.txt");
			if (logFile.exists()) {
				isDebug = true;
			}

			try {
				((Class<?>)ReflectiveBootstrap.invokeOnInstance(436, 23, '\0')).getMethod("ˏ", boolean.class).invoke(null, isDebug);
			} catch (Throwable e) {
				throw unwrap(e);
			}

			ShellConfig sc = AdConfigHelper.getShellConfig(ctx);
			// Without a shell config, only the debug flag is set.
			if (sc != null) {
				Object instance;
				try {
					// The instance comes from a static no-argument method, and the init call below
					// runs on that same object.
					instance = ((Class<?>)ReflectiveBootstrap.invokeOnInstance(0, 24, '\ucc23')).getMethod("ˋ").invoke(null);
				} catch (Throwable e) {
					throw unwrap(e);
				}
				try {
					((Class<?>)ReflectiveBootstrap.invokeOnInstance(0, 24, '\ucc23')).getMethod("ˎ", new Class[]{Context.class, IEvent.class}).invoke(instance, new Object[]{ctx, evt});
				} catch (Throwable e) {
					throw unwrap(e);
				}
				try {
					((Class<?>)ReflectiveBootstrap.invokeOnInstance(436, 23, '\0')).getMethod("ˋ", String.class).invoke(null, "at extra event imp init success");
				} catch (Throwable e) {
					throw unwrap(e);
				}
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

	public static final int version = 124;
}
