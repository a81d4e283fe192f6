/*
 * Declares an empty public class that holds no fields or methods.
 */
package cn.com.welvinor.phonemonitor.library;

public class IRSeniorMonitor {
}
