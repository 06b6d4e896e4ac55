/*
 * Records the class simple name, method and line of one stack frame when constructed;
 * getConsoleLogFormat renders them as a suffix for log messages.
 */
package jp.dorravel.lib.payment.common;

/**
 * Where a log line comes from, read from the current thread's stack. stackLevel 0 is the method
 * that creates the SourceInfo, 1 its caller, and so on.
 */
public class SourceInfo {
	private String mClassName;
	private String mMethodName;
	private int mLineNumber;

	/**
	 * A stackLevel deeper than the current stack makes the array access throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public SourceInfo(int stackLevel) {
		// [0] getStackTrace, [1] this constructor, [2] the creating method.
		StackTraceElement el = Thread.currentThread().getStackTrace()[stackLevel + 2];
		String c = el.getClassName();
		// Drops the package: "a.b.Foo$1" becomes "Foo$1", and a name without dots stays whole.
		mClassName = c.substring(c.lastIndexOf('.') + 1);
		mMethodName = el.getMethodName();
		// Negative when the frame carries no line information.
		mLineNumber = el.getLineNumber();
	}

	/**
	 * " --- [Class.method:line]", appended to log lines.
	 */
	public String getConsoleLogFormat() {
		StringBuilder ret = new StringBuilder();
		ret.append(" --- [").append(mClassName).append(".").append(mMethodName).append(":").append(mLineNumber).append("]");
		return ret.toString();
	}
}
