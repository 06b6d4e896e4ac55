/*
 * An empty class with no fields or methods.
 */
package jp.dorravel.common.jni;

public class NativeController {
}
