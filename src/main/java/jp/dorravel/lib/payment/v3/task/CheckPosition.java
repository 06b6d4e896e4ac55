/*
 * Tags the owned-purchase check for the step log; the shown steps pass only before_payment.
 */
package jp.dorravel.lib.payment.v3.task;

/**
 * Where in a task the owned purchases are checked: before the purchase flow or after it.
 */
public enum CheckPosition {
	before_payment,
	after_payment,
}
