// Stand-in for the WeChat SDK (not served under this package): the base of every request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
