package com.quararex.a.a;

/**
 * Error codes of the tasks.
 */
public final class ErrorCodes {
	private ErrorCodes() {
	}

	/** The text shown for a task's error code. */
	public static String getMessage(Integer nErrCode) {
		// A null code falls to the default branch and is shown with "null" after the prefix.
		switch (nErrCode == null ? 0 : nErrCode.intValue()) {
		case 104:
			return "存储卡不可用";
		case 105:
			return "网络连接异常，请稍后重试";
		case 106:
			return "数据解析失败";
		case 107:
			return "文件不存在";
		case 109:
			return "存储空间不足";
		case 202:
			return "服务器错误，请稍后重试";
		default:
			return "未知错误：" + nErrCode;
		}
	}
}
