/*
 * Writes messages through the shared GlobalData.log. Any level number other than INFO or ERROR,
 * not only DEBUG, is logged at FINE.
 */
package com.quatetix.util;

import com.quatetix.hsm.global.GlobalData;

import java.util.logging.Level;

/**
 * 调试输出，写入SDK日志：DEBUG为FINE级，INFO为INFO级，ERROR为SEVERE级
 */
public class Debug {

	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int ERROR = 2;

	public static void println(int level, String msg) {
		Level l = Level.FINE;
		if (level == INFO) {
			l = Level.INFO;
		} else if (level == ERROR) {
			l = Level.SEVERE;
		}
		GlobalData.log.log(l, msg);
	}
}
