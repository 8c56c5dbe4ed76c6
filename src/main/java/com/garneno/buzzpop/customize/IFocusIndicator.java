/*
 * Callbacks a focus indicator implements to show focusing, success, failure or clearing.
 */
package com.garneno.buzzpop.customize;

public interface IFocusIndicator
{
	void showStart();
	void showSuccess();
	void showFail();
	void clear();
}
