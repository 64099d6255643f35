// Stand-in for Tencent GDT ads' AdSize (ad service).
package com.qq.e.ads;

public enum AdSize {
	BANNER
}
