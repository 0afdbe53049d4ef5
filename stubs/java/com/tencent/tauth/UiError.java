// Stand-in for Tencent's QQ sign-in SDK (not served by any registry): a login error.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
}
